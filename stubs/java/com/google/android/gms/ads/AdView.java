/*
 * Stand-in for AdView of the Google Mobile Ads SDK (play-services-ads), which can't be had here.
 * An empty view that layouts can inflate; loadAd shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here, whereas the SDK's AdView requests an ad and shows it.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
