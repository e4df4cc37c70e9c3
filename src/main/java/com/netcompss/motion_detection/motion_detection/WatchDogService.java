/*
 * On each alarm start, checks whether CameraService is running and restarts it through P if not,
 * then stops itself.
 */
package com.netcompss.motion_detection.motion_detection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by the watchdog alarm: brings CameraService back when it is not running.
 */
public class WatchDogService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (P.isCameraServiceRunning(getApplicationContext())) {
			Log.d("motion_detect", "WatchDogService: CameraService is running");
		} else {
			Log.w("motion_detect", "WatchDogService: CameraService is not running, starting it");
			P.startCameraServiceAndWatchDog(getApplicationContext(), -1);
		}
		// Stopping with the start id leaves the service running if a newer start has arrived.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
