/*
 * Shows a grid of the newest captured images from the local detected folder and opens whichever
 * one is tapped. onCreate sizes the grid, wires the click and button listeners, then starts
 * ListFilesAsync. That task rebuilds bitmapList off the UI thread from the folder's jpeg files,
 * newest first. When it ends, FILE_LISTING_FINISHED reaches the main-thread handler, which gives
 * the list to a new ImageAdapter. A grid click reads the same list by position, and the refresh
 * button repeats the whole load.
 */
package com.netcompss.motion_detection.motion_detection.image_grid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.netcompss.motion_detection.motion_detection.BaseActivity;
import com.netcompss.motion_detection.motion_detection.P;
import com.netcompss.motion_detection.motion_detection.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * ItemClick - on item click, goes to ShowPicActivity, or plays the video
 * for a video thumb.
 * 
 * 
 */
public class ImageGridActivity extends BaseActivity {


	/**
	 * Replaced by a new list on each ListFilesAsync run; grid positions index straight into it, so
	 * its order is the on-screen order.
	 */
	private ArrayList<BitmapEx> bitmapList;
	private GridView imageGrid;
	/**
	 * Given to each new ImageAdapter as its cell size.
	 */
	private int imageSize = 215; // small look
	private static final int FILE_LISTING_FINISHED = 233;

	/**
	 * Bound to the main looper, so setAdapter runs on the UI thread and only after the background
	 * listing has filled bitmapList.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i("motion_detect", "Handler got message");
			if (msg.what == FILE_LISTING_FINISHED) {
				Log.i("motion_detect","FILE_LISTING_FINISHED");
				imageGrid.setAdapter(new ImageAdapter(getApplicationContext(), bitmapList, imageSize));
			}
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		
		showInterstitialAdIfTimer();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_view);

		imageGrid = (GridView) findViewById(R.id.gridview);
		int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// Four columns less a margin each; a 1080-pixel-wide screen gives 1080/4 - 13 = 257.
		int columnWidth = (screenWidth/4) - 13;
		Log.d("motion_detect", "Screen width = " + screenWidth + " columnWidth: " + columnWidth);
		imageGrid.setColumnWidth(columnWidth);
		imageGrid.setHorizontalSpacing(10);
		imageGrid.setVerticalSpacing(10);

		imageGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// position is the grid index and matches the bitmapList index; BitmapEx.position
				// is the index in the sorted file array and differs once mp4 files or undecodable
				// images are skipped.
				String path = bitmapList.get(position).path;
				boolean isVidThumb = bitmapList.get(position).isVideoThumb;
				Log.d("motion_detect", "path: " + path);
				Log.d("motion_detect", "isVidThumb: " + isVidThumb);
				Log.d("motion_detect", "position: " + position);
				Log.d("motion_detect", "bitmap position: " + bitmapList.get(position).position);
				
				Intent i;
				
				if (isVidThumb) {
					if (P.getUseExternalVidPlayer(getApplicationContext()) == false) {
						i = new Intent(ImageGridActivity.this, ShowVidActivity.class);
						// path = thumb file path
						// need to convert to video path
						String vidPath = P.getVideoPathFromThumbPath(path);
						i.putExtra("vid_path", vidPath);
					} else {// external vid player
						i = new Intent(Intent.ACTION_VIEW);
						String vidPath = P.getVideoPathFromThumbPath(path);
						String downloadFilePath = "file://" + vidPath;
				        Uri uri = Uri.parse(downloadFilePath);

				        Log.d("motion_detect", "external video view uri: " + uri);
				        i.setDataAndType(uri, "video/mp4");
					}
					
				} else {
					i = new Intent(ImageGridActivity.this, ShowPicActivity.class);
					i.putExtra("image_path", path);
				}
				
				
				startActivity(i);
			}
		});

		Button refreshButton = (Button) findViewById(R.id.refresh_pics_button);
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ListFilesAsync().execute();
				
			}
			
		});
		
		Button driveButton = (Button) findViewById(R.id.drive_button);
		driveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// get the shared link to the detected folder
				// and open it in a browser
				String url = P.getDetectedFolderLink(getApplicationContext());
				// With no stored link the user gets a toast instead of a browser.
				if (url != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					
					i.setData(Uri.parse(url));
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_drive_link_toast),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
		new ListFilesAsync().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// setShowAsAction exists only from Honeycomb on, so older versions add the home item with
		// just its icon.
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
	
	private class ListFilesAsync extends AsyncTask<String, Integer, String> {

		private ProgressDialog progressDialog ; 
		
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ImageGridActivity.this);
			progressDialog.setMessage(getString(R.string.please_wait) + " " + getString(R.string.app_name) + " "+  getString(R.string.step0_init_dialog2));
			// Not cancelable, so the grid stays blocked until onPostExecute dismisses the dialog.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			// A new list is assigned rather than cleared, so a refresh never appends to earlier
			// results.
			bitmapList = new ArrayList<BitmapEx>();
			
			try {
				File dir = P.createLocalDetectedFolderIfNeeded();
				
				File[] files = dir.listFiles();
				// newest files first
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File o1, File o2) {

						if (o1.lastModified() > o2.lastModified()) {
							return -1;
						} else if (o1.lastModified() < o2.lastModified()) {
							return +1;
						} else {
							return 0;
						}

					}

				});
				int maxToAdd = 100;
				// i runs from 0 through 100, so at most 101 files are examined, counting mp4 files
				// that are then skipped.
				for (int i=0; i<=maxToAdd && i<files.length; i++) {
					String path = files[i].getAbsolutePath();
					Log.d("motion_detect", "local image path: " + path + " last modified: " + files[i].lastModified());
					
					// skip video files
					if (path.endsWith("jpeg")) {
						
						Bitmap bitmap = P.pathImageToBitmap(path, 6);
 
						BitmapEx bitmapEx = new BitmapEx();
						bitmapEx.bitmap = bitmap;
						bitmapEx.path = path;
						bitmapEx.position = i;
						if (bitmap != null) {
							bitmapList.add(bitmapEx);
						} else {
							Log.w("motion_detect", "bitmap for: " + path + " is null, can't add");
						}
						// 35348_IMG-20140302-00026_thumb.jpeg
						if (path.endsWith("_thumb.jpeg")) {							
							bitmapEx.isVideoThumb = true;
							Log.w("motion_detect", "isVideoThumb true");
						}
					} else {
						Log.d("motion_detect", "not adding mp4");
					}
				}
				
				
				
			} catch (Exception e) {
				// Any exception, such as sorting a null array from listFiles, ends the scan;
				// entries already added stay in bitmapList and are still shown.
				Log.i("motion_detect", e.getMessage(), e);
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Queues the message, so setAdapter runs on a later turn of the main loop.
			handler.sendEmptyMessage(FILE_LISTING_FINISHED);
		}
	}

	
	/**
	 * Opens a connection to the URL and decodes the response stream into a bitmap; connection or
	 * read errors reach the caller, and a stream BitmapFactory cannot decode gives null.
	 */
	private Bitmap urlImageToBitmap(String imageUrl) throws Exception {
		URL myFileUrl = null;
		Bitmap originalBitmap = null;
		myFileUrl = new URL(imageUrl);
		if (myFileUrl != null) {
			InputStream iStream = myFileUrl.openConnection().getInputStream();
			originalBitmap = BitmapFactory.decodeStream(iStream);
			BitmapFactory.decodeFile(imageUrl);
		}
		return originalBitmap;
	}
	
	
}
