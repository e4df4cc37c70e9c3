/*
 * Shows a thumbnail of the latest image and keeps it current from broadcasts. onCreate loads the
 * last stored path from P, registers br for P.IMAGE_FILE_READY_UI_BROADCAST and wires two clicks.
 * The controller button opens ControllerActivity, and the thumbnail opens ShowPicActivity with
 * currentImagePath. Whenever a ready broadcast carries extras, br replaces both currentImagePath
 * and the thumbnail, so a later tap opens the newest image. Each resume starts
 * GCMRegistrationIntentService and marks the wizard done.
 */
package com.netcompss.motion_detection.motion_detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.netcompss.motion_detection.motion_detection.image_grid.ShowPicActivity;

public class Step3ViewerSetupActivity extends BaseActivity {
	
	private ImageView imageViewSmall = null;
	/**
	 * Starts as P.getLastImagePath in onCreate and is replaced by each image-ready broadcast. It
	 * may be null, which the thumbnail click listener checks.
	 */
	private String currentImagePath;
	@Override
	protected void onResume() {
		super.onResume();
		showInterstitialAdIfTimer();
		registerToGCM();
		P.setWizardDone(getApplicationContext(), true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(startMain);
	}

	/**
	 * Sends the start with no gcm_oper extra, unlike Step3DetectionActivity, which adds
	 * P.CONTROL_REGISTER.
	 */
	private void registerToGCM() {
		Log.i("motion_detect", "Registering to GCM");
		Intent gcmIntent = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);		
		startService(gcmIntent);
	}


	BroadcastReceiver br = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			Log.i("motion_detect", "====Got Broadcast: " + action);			
			if (action.equals(P.IMAGE_FILE_READY_UI_BROADCAST)) {
				if (intent.getExtras() != null) {
					// The field is updated as well as the view, so the next thumbnail tap opens
					// this image.
					currentImagePath = intent.getExtras().getString("imageFilePath");
					Log.i("motion_detect", "====Got Broadcast extra: " + currentImagePath);
					Bitmap b = P.pathImageToBitmap(currentImagePath, 2);
					imageViewSmall.setImageBitmap(b);
				}
				
			} else {
				Log.e("motion_detect", "Broadcast action not valid");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.step3_viewer_setup_activity);
		
		currentImagePath = P.getLastImagePath(getApplicationContext());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(P.IMAGE_FILE_READY_UI_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Paired with unregisterReceiver in onDestroy, so the thumbnail updates for as long as the
		// activity exists, paused or not.
		registerReceiver(br, filter);
		
		Button controllerButton = (Button) findViewById(R.id.controller_button);
		controllerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ControllerActivity.class);
				startActivity(intent);					
			}
		});
		

		
		imageViewSmall = (ImageView)findViewById(R.id.imageViewSmall);
		
		imageViewSmall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (currentImagePath != null) {
					Intent intent = new Intent(getApplicationContext(), ShowPicActivity.class);
					intent.putExtra("image_path", currentImagePath);
					startActivity(intent);					
				} else {
					Log.w("motion_detect", "currentImagePath is null");
				}
			}
		});
		
		// Fills the thumbnail from the stored path before any broadcast arrives. With no stored
		// path, the view keeps its layout content until br sets one.
		if (currentImagePath != null) {
			Bitmap bitmap = P.pathImageToBitmap(currentImagePath, 2);
			imageViewSmall.setImageBitmap(bitmap);
		}
		
        initBannerAd();
		
	}
	
	

}
