/*
 * Handles each request on the IntentService worker thread. It gets this app instance's GCM token
 * for the sender id and subscribes the token to one topic.
 */
package com.netcompss.motion_detection.motion_detection;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Subscribes a viewer to its account topic, or (gcm_oper CONTROL_REGISTER) a detector to the
 * control topic.
 */
public class GCMRegistrationIntentService extends IntentService {

	public GCMRegistrationIntentService() {
		super("GCMRegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String topic;
		// A null intent, or any other gcm_oper value, falls back to the account topic.
		if (intent != null && P.CONTROL_REGISTER.equals(intent.getStringExtra("gcm_oper"))) {
			topic = "/topics/" + P.getControlTopic4GCM(getApplicationContext());
		} else {
			topic = "/topics/" + P.getAccount4GCM(getApplicationContext());
		}
		try {
			String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			GcmPubSub.getInstance(this).subscribe(token, topic, null);
			Log.i("motion_detect", "subscribed to: " + topic);
		} catch (IOException e) {
			// A failure is only logged; nothing here retries the subscription.
			Log.e("motion_detect", "failed to subscribe to: " + topic, e);
		}
	}
}
