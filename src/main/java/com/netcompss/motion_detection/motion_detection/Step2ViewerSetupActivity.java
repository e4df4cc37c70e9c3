/*
 * Settings step for the viewer role: a toggle turns the word-list feature on or off, and Next acts
 * on it. With the toggle on, Next validates the comma-separated words in the text field, passes
 * the array to P.setWordsForIntelli and calls onNextClicked. With it off, or on devices before
 * Honeycomb, Next proceeds without checking the words. The back button calls callNextAct(false),
 * and the system back key finishes the activity and then opens the home screen.
 */
package com.netcompss.motion_detection.motion_detection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Pattern;

public class Step2ViewerSetupActivity extends BaseActivity {

	// check whether a string is pure ascii
	static CharsetEncoder asciiEncoder =
		    Charset.forName("US-ASCII").newEncoder();

	/**
	 * Reports whether every character fits US-ASCII, so "cafe" gives true and "café" gives false.
	 */
	public static boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}
	
	
	
	private String[] getWordsArrAndValidate() {
		
		String wordsStrTrim;
		String[] wordsArray = null;
		final EditText editText = (EditText)findViewById(R.id.editTextIntelli);
		// The listener is attached on each validation; tapping the field restores black text after
		// a red error.
		editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText)v).setTextColor(Color.BLACK);
			}
		});
		
		String wordsStr = editText.getText().toString();
		// Only letters, commas and whitespace pass, and a field of only commas and whitespace is
		// rejected. Spaces after commas are kept: "cat, dog" gives {"cat", " dog"}.
		if (Pattern.matches("[a-zA-Z,\\s]*", wordsStr) && (wordsStr != null)  && !wordsStr.replace(",", " ").trim().equals("")) {
			wordsStrTrim = wordsStr.trim();
			Log.d("motion_detect", wordsStrTrim);
			wordsArray = wordsStrTrim.split(",");
		} 
		else {
			Log.d("motion_detect", "invalid string in editTextIntelli");
			if ((wordsStr == null)  || (wordsStr.equals(""))) {
				// An empty field is set to a single space; validation still rejects it because the
				// trimmed text is empty.
				editText.setText(" ");
			}
			editText.requestFocus();
			//setRed
			editText.setTextColor(Color.RED);
			Animation shake  = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);  
			TextView textView = (TextView)findViewById(R.id.step2_viewer_text4);
			textView.startAnimation(shake);    
		}
		
		// Null signals a rejected entry, and the caller then stays on this step.
		return wordsArray;
		
	}
	
	@Override
	protected void initNavButtons() {
		
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {
		        // Before Honeycomb the toggle and the word check are skipped entirely.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)  {
		        	onNextClicked();
		        }
		        else {
			        // check whether the intelli switch is on
			        CompoundButton toggleButton = (CompoundButton)findViewById(R.id.toggleButtonInteli);
			        if (toggleButton.isChecked()) {
			        	// The enabled flag is stored before validation, so it stays true even if
			        	// the words are rejected.
			        	P.setIntelliEnabled(getApplicationContext(), true);
			        }
			        else { // we don't want to bother user with string input if the switch is off (activation/deactivation).
			        	P.setIntelliEnabled(getApplicationContext(), false);
			        	onNextClicked();
			        	return;
			        }
			        
			        
			        // API level 11 and up (honeycomb)
			        String[] wordsArray = getWordsArrAndValidate();
			    	if (wordsArray != null) {
			    		// persist
			        	P.setWordsForIntelli(getApplicationContext(), wordsArray);
			        	// activate next
			    		onNextClicked();
			    	}
			    	
		        }
		        
		        
		    }
		});
		
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {
		        Log.i("motion_detect", "backButton clicked");
		        callNextAct(false);
		    }
		});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.step2_viewer_setup_activity);		
		initNavButtons();

		
		final TextView switchText = (TextView)findViewById(R.id.switchTextIntelli);
		final EditText wordsForIntelliEditText = (EditText)findViewById(R.id.editTextIntelli);
		
		
		// we check if Build is less than Honeycomb - we will simply deactivate and give a clue
        final CompoundButton toggleButton = (CompoundButton)findViewById(R.id.toggleButtonInteli);
        // Keeps the text field's enabled state, the stored flag and the switch label in step with
        // the toggle. Unchecking before Honeycomb calls the listener again with false, which
        // disables the field.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		 
	              @Override
	              public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
	                    if(checked)
	                    {
	                  	  // check build version
	                  	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
	                  	  {
	                          Toast.makeText(getApplicationContext(), getString(R.string.your_device_is_not_supported)  , Toast.LENGTH_LONG).show();
	                          buttonView.setChecked(false);
	                          return;
	                      }
	                      wordsForIntelliEditText.setEnabled(true);
	 
	                      P.setIntelliEnabled(getApplicationContext(), true);
	                      // The layout may lack this label, so a null view is tolerated.
	                      if (switchText != null) {
			                  switchText.setText(getString(R.string.viewer_step2_text));
	                      } else {
	                    	  Log.d("motion_detect", "not using switch, old android version");
	                      }

	                      
	                    } else
	                    {
	                    	wordsForIntelliEditText.setEnabled(false);

	                    	P.setIntelliEnabled(getApplicationContext(), false);
		                    if (switchText != null) {
		                        switchText.setText(getString(R.string.viewer_step2_text_off));
		                    } else {
		                      	  Log.d("motion_detect", "not using switch, old android version.");
		                    }
	           	
	                    }
	              }
        };
        
        toggleButton.setOnCheckedChangeListener(listener);
	          
	    // The listener was attached after the layout set the toggle's initial state, so that state
	    // is checked here. Forcing it off on old devices fires the listener and disables the
	    // field.
	    if (toggleButton.isChecked())
	    {
	    	// not supported before API level 11
	  	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
	  	  {
              Toast.makeText(getApplicationContext(), getString(R.string.your_device_is_not_supported)  , Toast.LENGTH_LONG).show();
              toggleButton.setChecked(false);
          }
	          
	    }
	    
	}
	
	
	@Override
	public void onBackPressed() {
	  // The superclass call finishes this activity, and the home intent then sends the user to the
	  // home screen rather than to an earlier step.
	  super.onBackPressed();
	  Intent startMain = new Intent(Intent.ACTION_MAIN);
	  startMain.addCategory(Intent.CATEGORY_HOME);
	  startMain.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	  startActivity(startMain);
	}
	
	
}
