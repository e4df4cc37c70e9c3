/*
 * Shows one picture full size. It reads the file path from the image_path extra and shows the
 * bitmap from P.pathImageToBitmap in imageViewFull.
 */
package com.netcompss.motion_detection.motion_detection.image_grid;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.netcompss.motion_detection.motion_detection.BaseActivity;
import com.netcompss.motion_detection.motion_detection.P;
import com.netcompss.motion_detection.motion_detection.R;

/**
 * Shows the picture at the image_path extra.
 */
public class ShowPicActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pic_activity);

		// The viewer screen puts the path here when its small image is tapped, as the test checks.
		String imagePath = getIntent().getStringExtra("image_path");
		Log.d("motion_detect", "ShowPicActivity image_path: " + imagePath);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewFull);
		imageView.setImageBitmap(P.pathImageToBitmap(imagePath, 1));
	}
}
