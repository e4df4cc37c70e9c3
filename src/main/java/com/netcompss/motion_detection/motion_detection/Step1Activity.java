/*
 * Lets the user choose between the detector and viewer roles with two radio buttons. Each click
 * sets isRadioSelectedFlag and, when the button is checked, passes true or false to P.setDetector.
 * If the wizard is already done, callLastAct runs before the layout is set.
 */
package com.netcompss.motion_detection.motion_detection;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

public class Step1Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (P.getIsWizardDone(getApplicationContext())) {
			Log.i("motion_detect", "wizard is done calling last act (Step1)");
			callLastAct();
		}
		
        setContentView(R.layout.step1_activity);		
		initNavButtons();
		
		RadioButton mDetectorRadio = (RadioButton) findViewById(R.id.detector_radio);
		mDetectorRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				boolean checked = ((RadioButton) v).isChecked();

				// The flag is set on any click, before the checked state is tested.
				isRadioSelectedFlag = true;
				if (checked) {
					P.setDetector(getApplicationContext(), true);
					Log.d("motion_detect", "Detector selected");
				}				
			}
		});
		
		
		RadioButton mViewerRadio = (RadioButton) findViewById(R.id.viewer_radio);
		mViewerRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				boolean checked = ((RadioButton) v).isChecked();

				isRadioSelectedFlag = true;
				if (checked) {
					P.setDetector(getApplicationContext(), false);
					Log.d("motion_detect", "Viewer selected");	
				}			
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showInterstitialAdIfTimer();
	}
	
}
