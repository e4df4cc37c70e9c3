/*
 * Screen where the user switches detection on or off, picks an image quality and toggles a beep,
 * with these controls kept in step with broadcasts. onCreate binds the views into the
 * serviceOnOffButton and imageQualitySpinner fields and registers the receiver br, which onDestroy
 * unregisters. onResume, br and the listeners all read those fields, so they rely on onCreate
 * having run first. onResume asks GCMRegistrationIntentService for the control registration and
 * then makes the P service calls match the switch's current state. When br flips the switch, the
 * switch's own listener runs too, so a start or stop broadcast also repeats the matching P calls.
 */
package com.netcompss.motion_detection.motion_detection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class Step3DetectionActivity extends BaseActivity {
	
	/**
	 * Set in onCreate; onResume, br and the toggle listener read its checked state, which decides
	 * whether the P start or stop calls run.
	 */
	CompoundButton serviceOnOffButton = null;
	/**
	 * Set in onCreate. The spinner listener resets it to position 0 for a non-pro pick of position
	 * 2, and br moves it on a quality-change broadcast.
	 */
	Spinner imageQualitySpinner = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, before the service checks, so each visit to this screen records
		// the wizard as done.
		P.setWizardDone(getApplicationContext(), true);
		Log.i("motion_detect", "setWizardDone true");
		// Register to control messages
		Log.i("motion_detect", "Registering to control GCM");
		Intent gcmIntent = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);
		// Unlike the viewer screen, which starts the same service with no extra, this request
		// carries gcm_oper set to P.CONTROL_REGISTER.
		gcmIntent.putExtra("gcm_oper", P.CONTROL_REGISTER);
		startService(gcmIntent);
		Intent startServiceIntent = new Intent(getApplicationContext(), CameraService.class);
		// Resuming reconciles the services with the switch: when on, only what P reports as not
		// running is started; when off, both are stopped.
		if (serviceOnOffButton.isChecked()) {
			// Make sure the CameraService is up
			if (P.isCameraServiceRunning(getApplicationContext())) {
				Log.i("motion_detect", "Step3Detection onResume() checking service status, Camera Service Running doing nothing");
			} else {
				// Passes 1000 here, while the toggle listener passes -1 to the same call.
				P.startCameraServiceAndWatchDog(getApplicationContext(), 1000);
			}
			// Make sure the cleaning service is up
			if (P.isCleaningServiceRunning(getApplicationContext())) {
				// Doing nothing
				Log.i("motion_detect", "Step3Detection onResume() checking service status, Cleaning Service Running doing nothing");
			} else {
				Log.i("motion_detect", "Step3Detection onResume() Cleaning Service not Running statring delayed (min): " + P.CLEANING_SERVICE_DELAY_TIME_MINS);
				P.startCleaningServiceIfNeeded(getApplicationContext(), P.CLEANING_SERVICE_DELAY_TIME_MINS);			
			}
		} else {
			// Stop is called without first checking whether the services run, and with 500 where
			// the toggle listener passes -1.
			P.stopCameraServiceAndWatchDog(getApplicationContext(), 500);
			P.stopCleaningService(getApplicationContext());
		}
		
		showInterstitialAdIfTimer();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.step3_detection_activity);
		
		imageQualitySpinner = (Spinner)findViewById(R.id.image_quality_spinner);
		// Restores the stored quality by finding its text in the pic_quality array and selecting
		// that index. This happens before the listener below is attached.
		imageQualitySpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.pic_quality)).indexOf(P.getPicQuality(getApplicationContext())));
		imageQualitySpinner.setOnItemSelectedListener(new ImageQualitySpinListener());
		
		// Listen to service broadcasts to change the UI
		IntentFilter filter = new IntentFilter();
		filter.addAction(P.START_SERVICE_UI_BROADCAST);
		filter.addAction(P.STOP_SERVICE_UI_BROADCAST);
		filter.addAction(P.CHANGE_IMAGE_QUALITY_SERVICE_UI_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered for the life of the activity, not only while resumed, so br also updates the
		// views while the screen is paused.
		registerReceiver(br, filter);
		
		// Checkbox to enable/disable beep
		CheckBox checkBoxBeep = (CheckBox) findViewById(R.id.checkBoxBeep);
		// The listener is attached before setChecked restores the stored value. Restoring a value
		// that differs from the layout default therefore fires it, and it writes the same value
		// back to P.
		checkBoxBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					P.setDetectionBeep(getApplicationContext(), true);
				}else{
					P.setDetectionBeep(getApplicationContext(), false);
				}
			    
			}
		});
		checkBoxBeep.setChecked(P.getIsDetectionBeep(getApplicationContext()));

				
		
		final TextView switchText = (TextView) findViewById(R.id.switchText);
		// on/off 
		serviceOnOffButton = (CompoundButton) findViewById(R.id.toggleButton);
		// Fires both for user taps and for setChecked calls made by br, so both paths run the P
		// start or stop calls below. switchText is null when the layout has no such view, and then
		// only the log runs.
		serviceOnOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isChecked is true if the switch is in the On position
				if (isChecked) {
					if (switchText != null) {
						switchText.setText(getString(R.string.motion_detection_toggle_text_on));
					} else {
						Log.d("motion_detect", "not using switch, old android version");
					}
					// start camera service
					
					P.startCameraServiceAndWatchDog(getApplicationContext(), -1);
					
					// start cleaning service
					P.startCleaningServiceIfNeeded(getApplicationContext(), P.CLEANING_SERVICE_DELAY_TIME_MINS);
														
				} else {
					
					// stop camera service
					P.stopCameraServiceAndWatchDog(getApplicationContext(), -1);
					P.stopCleaningService(getApplicationContext());
					
					if (switchText != null) {
						switchText.setText(getString(R.string.motion_detection_toggle_text_off));
					} else {
						Log.d("motion_detect", "not using switch, old android version.");
					}
				}
			}
		});
				
		
	}
	
	/**
	 * Schedules a repeating alarm that starts the service named by intentAction, unless a matching
	 * PendingIntent already exists. With FLAG_NO_CREATE, getService returns null when no such
	 * PendingIntent exists, so a non-null result means an earlier call already created it and
	 * nothing more is done.
	 */
	protected void startDriveFolderDetectionServiceIfNeeded() {
		Log.d("motion_detect", "startDriveFolderDetectionServiceIfNeeded");
		String intentAction = "com.netcompss.motion_detection.motion_detection.test.DriveFolderDetectionService";
		boolean alarmUp = (PendingIntent.getService(getApplicationContext(), 0, new Intent(intentAction), PendingIntent.FLAG_NO_CREATE) != null);
		
		if (alarmUp)
		{
		    Log.d("motion_detect", "DriveFolderDetectionService Alarm is already active doing nothing");
		} else {
			PendingIntent mAlarmSender = PendingIntent.getService(this, 0, new Intent(intentAction), 0);
		    
			long firstTime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			
			// schedule repeating every minute
			int alarmTime = P.FOLDER_DETECTION_ALARM_TIME_MINS;
			
			Log.d("motion_detect", "Starting Repeating (DriveFolderDetectionService), Service alarm time (Min): " + alarmTime);
			// The interval converts minutes to milliseconds; for example, an alarm time of 5 gives
			// 5 * 60 * 1000 = 300000 ms. The first trigger is now on the elapsed-realtime clock,
			// which keeps counting during sleep, and the WAKEUP type wakes the device.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			        firstTime, alarmTime * 60 * 1000, mAlarmSender);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Default back handling runs first, then the home launcher is brought up, so leaving this
		// screen lands on the home screen.
		super.onBackPressed();
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(startMain);
	}


	/**
	 * The checked-state guards make sure setChecked, and with it the toggle listener, runs only
	 * when the switch actually changes.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.i("motion_detect", "====Got Broadcast: " + action);
			if (action.equals(P.STOP_SERVICE_UI_BROADCAST)) {
				// Change the switch UI to off
				if (serviceOnOffButton.isChecked()) {
					serviceOnOffButton.setChecked(false);
					// Looked up again here because the switchText in onCreate was only a local
					// variable.
					TextView switchText = (TextView) findViewById(R.id.switchText);
					if (switchText != null) {
						switchText.setText(getString(R.string.motion_detection_toggle_text_off));
					} else {
						Log.d("motion_detect", "not using switch, old android version");
					}
				} else {
					Log.i("motion_detect", "Doing nothing serviceOnOffButton is already off");
				}
				
			} else if (action.equals(P.START_SERVICE_UI_BROADCAST)) {
				// Change the switch UI to on
				if (! serviceOnOffButton.isChecked()) {
					serviceOnOffButton.setChecked(true);
					TextView switchText = (TextView) findViewById(R.id.switchText);
					if (switchText != null) {
						switchText.setText(getString(R.string.motion_detection_toggle_text_on));
					} else {
						Log.d("motion_detect", "not using switch, old android version");
					}
				} else {
					Log.i("motion_detect", "Doing nothing serviceOnOffButton is already on");
				}
			} else if (action.equals(P.CHANGE_IMAGE_QUALITY_SERVICE_UI_BROADCAST)) {
				Log.d("motion_detect", "Got broadcast CHANGE_IMAGE_QUALITY_SERVICE_UI_BROADCAST");
				if (intent.getExtras() != null) {
					// The position arrives as a string and is parsed to an int; for example, "1"
					// selects position 1. That selection change then reaches
					// ImageQualitySpinListener, which stores the quality through P.
					String picQualityPos = intent.getExtras().getString("picQualityPos");
					if (picQualityPos != null) {
						Log.d("motion_detect", "setting picQualityPos to spinner: " + picQualityPos);
						imageQualitySpinner.setSelection(Integer.parseInt(picQualityPos));
					}
				} else {
					Log.w("motion_detect", "No extras in Intent can't find picQualityPos");
				}
			} else {
				Log.e("motion_detect", "Broadcast action not valid");
			}
			

		}
	};
	
	
	/**
	 * Stores the chosen quality through P, but a non-pro pick at position 2 is reverted to
	 * position 0 and a toast is shown. Example: a non-pro pick at 2 calls setSelection(0), which
	 * fires this listener again with pos 0, and that second call stores the item at position 0.
	 */
	public class ImageQualitySpinListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Note: onItemSelected is also called at the creation of the screen		
			if (P.getIsPro(getApplicationContext()) == false && pos == 2) {
				Log.i("motion_detect", "High quality pic, not pro");
				imageQualitySpinner.setSelection(0);
				Toast.makeText(getApplicationContext(), getString(R.string.high_quality_pro_toast), Toast.LENGTH_LONG).show();
			} else {
				// The stored value is the item's text, the same text onCreate looks up in
				// pic_quality to restore the selection.
				String quality = parent.getItemAtPosition(pos).toString();
				Log.d("motion_detect", "selected quality: " + quality);
				P.setPicQuality(getApplicationContext(), quality);
			}
			
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}


}
