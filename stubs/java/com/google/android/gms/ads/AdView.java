/*
 * Stand-in for AdView of the Google Mobile Ads SDK (play-services-ads), which can't be had here.
 * An empty view that layouts can inflate; loadAd keeps the request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdRequest lastRequest;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void loadAd(AdRequest adRequest) {
		lastRequest = adRequest;
	}
}
