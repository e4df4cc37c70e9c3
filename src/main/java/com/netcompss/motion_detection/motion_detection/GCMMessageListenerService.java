/*
 * Handles incoming GCM messages by the topic they came from. The control topic carries controller
 * commands that start or stop detection and change stored settings. The account topic carries a
 * detected picture's Drive id and name: the picture is downloaded into the local detected folder
 * and announced to the screens. Messages from any other topic match neither branch and are
 * ignored.
 */
package com.netcompss.motion_detection.motion_detection;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;
import java.io.IOException;

/**
 * Turns GCM messages into the app's actions: the controller's commands on the control topic,
 * and detected pictures on the account topic.
 */
public class GCMMessageListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		Log.i("motion_detect", "GCM message from: " + from);
		// Both topics are rebuilt from stored values on each message, so a changed account applies
		// to the next message.
		if (("/topics/" + P.getControlTopic4GCM(getApplicationContext())).equals(from)) {
			onCommand(data.getString("command"), data.getString("value"));
		} else if (("/topics/" + P.getAccount4GCM(getApplicationContext())).equals(from)) {
			onPictureDetected(data.getString("fileId"), data.getString("fileName"));
		}
	}

	private void onCommand(String command, String value) {
		Log.i("motion_detect", "command: " + command + " value: " + value);
		if (P.START_DETECTORS_COMMAND.equals(command)) {
			// Starting also starts the cleaning service and notifies the UI, mirroring the stop
			// branch below.
			P.startCameraServiceAndWatchDog(getApplicationContext(), -1);
			P.startCleaningServiceIfNeeded(getApplicationContext(), 10);
			sendBroadcast(new Intent(P.START_SERVICE_UI_BROADCAST));
		} else if (P.STOP_DETECTORS_COMMAND.equals(command)) {
			P.stopCameraServiceAndWatchDog(getApplicationContext(), -1);
			P.stopCleaningService(getApplicationContext());
			sendBroadcast(new Intent(P.STOP_SERVICE_UI_BROADCAST));
		} else if (P.PIC_QUALITY_DETECTORS_COMMAND.equals(command)) {
			// The value is the spinner position sent by ControllerActivity. A null or non-numeric
			// value makes parseInt throw.
			int pos = Integer.parseInt(value);
			// the same rule as step 3's spinner: High only for pro
			if (P.getIsPro(getApplicationContext()) == false && pos == 2) {
				Log.i("motion_detect", "High quality pic, not pro");
			} else {
				P.setPicQuality(getApplicationContext(), getResources().getStringArray(R.array.pic_quality)[pos]);
			}
			// The broadcast carries the requested position even when High was refused.
			Intent intent = new Intent(P.CHANGE_IMAGE_QUALITY_SERVICE_UI_BROADCAST);
			intent.putExtra("picQualityPos", value);
			sendBroadcast(intent);
		} else if (P.MODE_DETECTORS_COMMAND.equals(command)) {
			// Mode and video quality are stored as the raw strings received.
			P.setDetectorRecordingMode(getApplicationContext(), value);
		} else if (P.VID_QUALITY_DETECTORS_COMMAND.equals(command)) {
			P.setVideoRecordingQuality(getApplicationContext(), value);
		}
	}

	private void onPictureDetected(String fileId, String fileName) {
		// The file keeps the detector's name, so when detector and viewer share a folder, the
		// download lands on the same path.
		String localPath = new File(P.createLocalDetectedFolderIfNeeded(), fileName).getAbsolutePath();
		try {
			DriveHelper dh = new DriveHelper(getApplicationContext(), P.getAccount(getApplicationContext()));
			DriveHelper.init(false);
			dh.downloadFile(fileId, localPath);
		} catch (IOException e) {
			Log.e("motion_detect", "download failed: " + fileId, e);
			// On failure, the last image path and the screens are left unchanged.
			return;
		}
		P.setLastImagePath(getApplicationContext(), localPath);
		Intent intent = new Intent(P.IMAGE_FILE_READY_UI_BROADCAST);
		intent.putExtra("imageFilePath", localPath);
		sendBroadcast(intent);
	}
}
