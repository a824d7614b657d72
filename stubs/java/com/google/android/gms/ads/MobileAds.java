/*
 * Stand-in for MobileAds of the Google Mobile Ads SDK (play-services-ads), which can't be had here.
 * Only the member the app calls. It contacts no ad server.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
	}
}
