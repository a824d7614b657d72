/*
 * Stand-in for AdRequest of the Google Mobile Ads SDK (play-services-ads), which can't be had here.
 * Only the members the app calls; the request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			// The id is dropped here, whereas the SDK's builder records it as a test device.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
