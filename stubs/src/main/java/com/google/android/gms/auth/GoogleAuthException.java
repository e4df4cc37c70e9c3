/*
 * Stand-in for Google Play services' sign-in (play-services-auth is not served):
 * the exception that google-api-client-android catches around GoogleAuthUtil.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
