/*
 * Backs a GridView with the given list of BitmapEx, drawing each item's bitmap into a square,
 * center-cropped ImageView of imageSize pixels.
 */
package com.netcompss.motion_detection.motion_detection.image_grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A grid cell per BitmapEx, showing its bitmap in a square of imageSize pixels.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, so getCount and getView follow any change the caller makes to the list.
	 */
	private ArrayList<BitmapEx> bitmapList;
	private int imageSize;

	public ImageAdapter(Context context, ArrayList<BitmapEx> bitmapList, int imageSize) {
		mContext = context;
		this.bitmapList = bitmapList;
		this.imageSize = imageSize;
	}

	@Override
	public int getCount() {
		return bitmapList.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmapList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Size and scale type are set only on new views; a recycled view already has them.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new GridView.LayoutParams(imageSize, imageSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageBitmap(bitmapList.get(position).bitmap);
		return imageView;
	}
}
