/*
 * Stand-in for Google Cloud Messaging's sender (play-services-gcm is not served).
 * A message sent to a topic that this process subscribed to (GcmPubSub) is handed to the
 * app's listener service, found through its manifest intent filter, as GCM does it: a
 * service start carrying the data and the topic as "from". Nothing goes over a network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
		synchronized (GcmPubSub.subscribedTopics) {
			if (!GcmPubSub.subscribedTopics.contains(to)) {
				return;
			}
		}
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services.isEmpty()) {
			throw new IOException("No listener service for " + ACTION_RECEIVE);
		}
		intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
		intent.putExtras(data);
		intent.putExtra("from", to);
		intent.putExtra("google.message_id", msgId);
		context.startService(intent);
	}
}
