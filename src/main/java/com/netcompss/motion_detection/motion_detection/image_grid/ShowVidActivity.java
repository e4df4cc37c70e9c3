/*
 * Plays one local video whose path arrives in the "vid_path" intent extra, with pause, play and
 * replay buttons. onCreate reads the path and starts playback, and onResume plays again, first
 * taking any new path that onNewIntent stored. Play resumes from the position saved by pause,
 * while replay restarts the file through playVideo.
 */
package com.netcompss.motion_detection.motion_detection.image_grid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.netcompss.motion_detection.motion_detection.BaseActivity;
import com.netcompss.motion_detection.motion_detection.R;

public class ShowVidActivity extends BaseActivity {

	private String vidPath = "";
	protected VideoView mVideoView;
	/**
	 * Milliseconds; stays 0 until the first pause, so play before any pause seeks to the start.
	 */
	private int pausePosition;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// setShowAsAction needs Honeycomb or later; earlier versions get the home item with only
		// its icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		mMenu
	        .add(0, MENU_HOME, Menu.NONE, getString(R.string.home)) 
	        .setIcon(R.mipmap.ic_home) 
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			mMenu
	        .add(0, MENU_HOME, Menu.NONE, getString(R.string.home)) 
	        .setIcon(R.mipmap.ic_home);
		}

		return true;
	}

	/**
	 * Stores the new intent; onResume, which runs after this,
	 * picks up the video path from it.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d("motion_detect", "ShowVidActivity onNewIntent");
		super.onNewIntent(intent);
	    setIntent(intent);
	}


	@Override
	protected void onResume() {
		super.onResume();

		showInterstitialAdIfTimer();

		Log.d("motion_detect", "ShowVidActivity onResume()");
		// need to play new video that is in Intent
		if (getIntent().getExtras() != null) {
			String currentVidPath = getIntent().getExtras().getString("vid_path");
			// Both branches play; only a changed path updates vidPath first.
			if (currentVidPath.equals(vidPath) == false) {
				vidPath = currentVidPath;
				Log.d("motion_detect", "Setting new vid path to player: " + vidPath);
				playVideo();
			} else {
				Log.d("motion_detect", "vid path not changed");
				playVideo();
			}
		} else {
			Log.i("motion_detect", "ShowVidActivity no extras on resume");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("motion_detect", "ShowVidActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_vid_activity);

		mVideoView = (VideoView) findViewById(R.id.videoView1);      

		Button pauseButton = (Button) findViewById(R.id.player_button_pause);
		pauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mVideoView.pause();
				// Read after pausing so the saved value is where playback stopped, e.g. 4200 ms.
				pausePosition = mVideoView.getCurrentPosition();
			}
		});
		
		Button playButton = (Button) findViewById(R.id.player_button_play);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("motion_detect", "player_button_play clicked");
				// Seeking to the saved position first makes play continue after a pause, e.g. from
				// 4200 ms.
				mVideoView.seekTo(pausePosition);
				mVideoView.start();	
			}
		});
		
		
		Button replayButton = (Button) findViewById(R.id.player_button_replay);
		replayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks already arrive on the UI thread, so this runs at once; playVideo sets the
				// path again, restarting the video from its beginning.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playVideo();
					}
				});
			}
		});
		
		if (getIntent().getExtras() != null) {
			vidPath = getIntent().getExtras().getString("vid_path");
		}

		// Called on the UI thread, so this plays before onResume runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playVideo();
			}
		});
	}
	
	
	/**
	 * Loads vidPath into the view and starts it; a null or empty path shows a toast instead, and
	 * any exception is logged and stops playback.
	 */
	protected void playVideo() {
		try {
			Log.d("motion_detect", "video path: " + vidPath);
			
		if (vidPath != null && vidPath.length()!=0){
            mVideoView.setVideoPath(vidPath);
            mVideoView.start();
            mVideoView.requestFocus();
          } else {
              //Tell the user to provide a media file URL.
              Toast.makeText(ShowVidActivity.this, 
                      "File URL/path is empty",
                      Toast.LENGTH_LONG).show();
              
          }
		} catch(Exception e) {
            //Stop the playback
           Log.e("motion_detect","error: " + e.getMessage(), e);
            if (mVideoView != null)
				mVideoView.stopPlayback();
            
		}
	}

}
