/*
 * Stand-in for Google Cloud Messaging's topic subscriptions (play-services-gcm is not served):
 * the topics that this process subscribed to, kept in memory. No network is used.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

	private static GcmPubSub instance;

	static final Set<String> subscribedTopics = new HashSet<String>();

	public static synchronized GcmPubSub getInstance(Context context) {
		if (instance == null) {
			instance = new GcmPubSub();
		}
		return instance;
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		if (registrationToken == null || registrationToken.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		if (topic == null || !topic.startsWith("/topics/")) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		synchronized (subscribedTopics) {
			subscribedTopics.add(topic);
		}
	}
}
