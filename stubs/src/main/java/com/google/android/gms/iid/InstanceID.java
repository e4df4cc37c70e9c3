/*
 * Stand-in for Google Cloud Messaging's InstanceID (play-services-gcm is not served):
 * one identity per app, whose token is made here. No network is used.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

	private static InstanceID instance;

	private final String id = UUID.randomUUID().toString();

	private InstanceID() {
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID();
		}
		return instance;
	}

	/** The registration token that this app instance holds for the given sender and scope. */
	public String getToken(String authorizedEntity, String scope, Bundle extras) {
		return id + ":" + authorizedEntity + ":" + scope;
	}
}
