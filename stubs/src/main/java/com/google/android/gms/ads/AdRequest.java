/*
 * Stand-in for the mobile ads SDK (play-services-ads is not served): an ad request.
 * Nothing is fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
