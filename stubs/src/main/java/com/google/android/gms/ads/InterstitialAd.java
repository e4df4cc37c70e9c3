/*
 * Stand-in for the mobile ads SDK (play-services-ads is not served): a full-screen ad
 * shown as a plain dialog that the user closes. No network, no keys.
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {

	private final Context context;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton("Close", null).show();
			loaded = false;
		}
	}
}
