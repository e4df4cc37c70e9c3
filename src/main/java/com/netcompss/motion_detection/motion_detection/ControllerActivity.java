/*
 * Sends commands from this screen to the detectors. The start and stop buttons and three spinners
 * all call sendCommand, which puts a command and a value in a bundle and sends it upstream to the
 * control topic. On each detector, GCMMessageListenerService reads them from there.
 */
package com.netcompss.motion_detection.motion_detection;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Remote control of the detectors: each button or spinner sends its command on the control
 * topic.
 */
public class ControllerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_activity);

		Button startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				sendCommand(P.START_DETECTORS_COMMAND, null);
			}
		});
		Button stopButton = (Button) findViewById(R.id.stop_button);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				sendCommand(P.STOP_DETECTORS_COMMAND, null);
			}
		});
		((Spinner) findViewById(R.id.pic_quality_spinner)).setOnItemSelectedListener(new CommandSpinListener(P.PIC_QUALITY_DETECTORS_COMMAND));
		((Spinner) findViewById(R.id.detector_mode_spinner)).setOnItemSelectedListener(new CommandSpinListener(P.MODE_DETECTORS_COMMAND));
		((Spinner) findViewById(R.id.vid_quality_spinner)).setOnItemSelectedListener(new CommandSpinListener(P.VID_QUALITY_DETECTORS_COMMAND));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen; showInterstitialAdIfTimer decides whether an ad is
		// due.
		showInterstitialAdIfTimer();
	}

	private void sendCommand(String command, String value) {
		Bundle data = new Bundle();
		data.putString("command", command);
		// Start and stop send a null value.
		data.putString("value", value);
		try {
			// The current time in milliseconds serves as the message id, so sends in different
			// milliseconds get different ids.
			GoogleCloudMessaging.getInstance(getApplicationContext()).send(
					"/topics/" + P.getControlTopic4GCM(getApplicationContext()), String.valueOf(System.currentTimeMillis()), data);
			Log.i("motion_detect", "sent command: " + command + " value: " + value);
		} catch (IOException e) {
			// A failed send is only logged; the screen shows nothing.
			Log.e("motion_detect", "failed to send: " + command, e);
		}
	}

	/**
	 * Sends the chosen position (the stored value of each array) once it differs from the one
	 * shown; the selection made when the screen is laid out is not a choice.
	 */
	public class CommandSpinListener implements AdapterView.OnItemSelectedListener {
		private final String command;
		/**
		 * Starts at 0, so the position-0 selection made at layout sends nothing. Picking 0 after
		 * another position does send.
		 */
		private int shownPos = 0;

		CommandSpinListener(String command) {
			this.command = command;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (pos != shownPos) {
				shownPos = pos;
				// The position is sent as a string; the receiver parses it back with
				// Integer.parseInt.
				sendCommand(command, String.valueOf(pos));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
