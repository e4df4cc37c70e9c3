/*
 * Camera step for the detector role: two radio buttons choose the back (0) or front (1) camera,
 * and a live preview is shown in a SurfaceView. The camera is opened in surfaceCreated and
 * configured and started in surfaceChanged. It is released through closeCamera in
 * surfaceDestroyed, onStop and onDestroy. Changing the camera stores the choice through
 * P.setSecondaryCam, closes the camera and restarts the activity, so a new surface opens the new
 * camera.
 */
package com.netcompss.motion_detection.motion_detection;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.IOException;

public class Step2DetectorSetupActivity extends BaseActivity implements SurfaceHolder.Callback {
	
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Passed directly to Camera.open as the camera index; onCreate overwrites it from the stored
	 * choice.
	 */
	private int cameraType = 0; // default back cam
	RadioButton mBackCamRadio = null;
	RadioButton mFrontCamRadio = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("motion_detect", "Step2 Detector onCreate");
		
		if (P.getIsWizardDone(getApplicationContext())) {

			Log.i("motion_detect", "wizard is done calling last act (Step2 Detector)");
			callLastAct();
		}
		
		
		
		setContentView(R.layout.step2_detector_activity);		
		initNavButtons();
		initRadioButtons();
		
		if (P.getIsSecondaryCam(getApplicationContext())) {
			cameraType = 1;
		} else {
			cameraType = 0;
		}
		
		surfaceView = (SurfaceView) findViewById(R.id.cam_priv_surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Devices before Honeycomb need push buffers for a camera preview surface; later versions
		// set this on their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showInterstitialAdIfTimer();
	}
		
	private void initRadioButtons() {
		
		mFrontCamRadio = (RadioButton) findViewById(R.id.front_cam_radio);
		if (P.getIsSecondaryCam(getApplicationContext())) {
			mFrontCamRadio.setChecked(true);
		}
		mFrontCamRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				boolean checked = ((RadioButton) v).isChecked();

				surfaceView.invalidate();
				if (checked) {
					P.setSecondaryCam(getApplicationContext(), true);
					cameraType = 1;
					Log.d("motion_detect", "FrontCam selected");
					closeCamera();
					// restart this act
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}			
			}
		});
		
		
		mBackCamRadio = (RadioButton) findViewById(R.id.back_cam_radio);
		if (!P.getIsSecondaryCam(getApplicationContext())) {
			mBackCamRadio.setChecked(true);
		}
		mBackCamRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				boolean checked = ((RadioButton) v).isChecked();

				if (checked) {
					P.setSecondaryCam(getApplicationContext(), false);
					cameraType = 0;
					Log.d("motion_detect", "Back cam selected");	
					closeCamera();
					// restart this act
					Intent intent = getIntent();
			    	finish();
			    	startActivity(intent);
				}			
			}
		});
		

	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// close any open camera before opening the selected one
		
		closeCamera();
		
		Log.i("motion_detect", "Opening camera: " + cameraType);	
		try {
			camera = Camera.open(cameraType);
		} catch (Exception e) {
			Log.e("motion_detect", e.getMessage());
			// One fallback attempt: a failed back camera switches to the front one and vice versa,
			// and the switch is stored and shown on the radio buttons before the retry below.
			if (cameraType == 0) { // camera back is gone, offer front
				Toast.makeText(getApplicationContext(), getString(R.string.back_cam_fail) , Toast.LENGTH_LONG).show();
				mFrontCamRadio.setChecked(true);
				P.setSecondaryCam(getApplicationContext(), true);
				cameraType = 1;	
			}
			else if (cameraType == 1) { // front cam is gone, fall back to back cam
				Toast.makeText(getApplicationContext(), getString(R.string.front_cam_fail) , Toast.LENGTH_LONG).show();
				cameraType = 0;
				mBackCamRadio.setChecked(true);
				P.setSecondaryCam(getApplicationContext(), false);
			}
			
			try {
				camera = Camera.open(cameraType);
			}
			catch(Exception ex) {
				Log.e("motion_detect", "Can't open camera");
				Toast.makeText(getApplicationContext(), getString(R.string.back_cam_fail) , Toast.LENGTH_LONG).show();
				// If neither camera opens, the wizard is restarted and the camera field is left as
				// it was.
				restartWiz();
			}
		
		}
	}
	
	@Override
    protected void onStop() {
            super.onStop();
            Log.d("motion_detect", "Step2DetectorSetupActivity onStop called");
            closeCamera();
    }
	 
    @Override
    protected void onDestroy() {
            super.onDestroy();
            Log.d("motion_detect", "Step2DetectorSetupActivity onDestroy called");
            closeCamera();
    }	
	
    
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d("motion_detect", "surfaceDestroyed");
		closeCamera();	
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		
		// The preview must be stopped before its parameters are changed.
		if (previewRunning) {
			camera.stopPreview();
			previewRunning = false;
		}
		
		// The camera is null when both open attempts failed, so no preview is configured.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			
			// A fixed 640x480 preview, rotated 90 degrees so it fits a portrait screen.
			parameters.setPreviewSize(640, 480);
			camera.setParameters(parameters);
			camera.setDisplayOrientation(90); // portrait
			
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewRunning = true;


			} catch (IOException e) {
				Log.e("motion_detect", e.getMessage(), e);
			}
		}	
	}
	

}
