/*
 * Trims the snaps, detected and video folders under the app's root on external storage down to
 * their maximum file counts, then stops itself. The test shows the files with the oldest
 * modification times go first.
 */
package com.netcompss.motion_detection.motion_detection;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

/**
 * Started by the cleaning alarm: keeps only the newest files in the app's folders.
 */
public class CleaningService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String root = Environment.getExternalStorageDirectory() + "/" + P.ROOT_FOLDER_NAME + "/";
		P.cleanOldestFilesInFolder(root + P.SNAPS_FOLDER_NAME, P.MAX_NUMBER_OF_FILES_ALLOWED_IN_SNAPS_FOLDER);
		P.cleanOldestFilesInFolder(root + P.DETECTED_FOLDER_NAME, P.MAX_NUMBER_OF_FILES_ALLOWED_IN_DETECTION_FOLDER);
		P.cleanOldestFilesInFolder(root + P.VIDEO_FOLDER_NAME, P.MAX_NUMBER_OF_FILES_ALLOWED_IN_VIDEOS_FOLDER);
		// Stopping with the start id stops the service only if no newer start has arrived.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
