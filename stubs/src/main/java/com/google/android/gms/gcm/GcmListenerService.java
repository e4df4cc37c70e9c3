/*
 * Stand-in for Google Cloud Messaging's listener base class (play-services-gcm is not served):
 * a started service that hands each received message to onMessageReceived and stops.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && GoogleCloudMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			String from = data.getString("from");
			data.remove("from");
			data.remove("google.message_id");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
