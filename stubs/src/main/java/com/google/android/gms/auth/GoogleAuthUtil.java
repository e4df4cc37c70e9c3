/*
 * Stand-in for Google Play services' sign-in (play-services-auth is not served).
 * getToken answers with an OAuth2 access token for an account that the device holds
 * (AccountManager); the token is made here and kept until cleared. No network is used.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws GoogleAuthException {
		boolean held = false;
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			held |= account.name.equals(accountName);
		}
		if (!held) {
			throw new GoogleAuthException("BadUsername: " + accountName);
		}
		String key = accountName + " " + scope;
		String token = tokens.get(key);
		if (token == null) {
			token = UUID.randomUUID().toString();
			tokens.put(key, token);
		}
		return token;
	}

	public static synchronized void clearToken(Context context, String token) {
		tokens.values().remove(token);
	}
}
