package com.netcompss.motion_detection.motion_detection.image_grid;

import android.graphics.Bitmap;

/**
 * Keeps both the bitmap and the path
 * 
 */
public class BitmapEx {

	public Bitmap bitmap;
	public String path;
	/**
	 * Index of the file in the sorted directory listing, not the grid position.
	 */
	public int position;
	// if video thumb.jpeg then 'true'
	public boolean isVideoThumb = false;

	
}
