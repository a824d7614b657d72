/*
 * Shows the about layout and, when the screen closes, replaces the default exit animation with the
 * rightout/rightin slide.
 */
package com.dorretra;

import android.app.Activity;
import android.os.Bundle;

/**
 * The "about" screen opened from the drawer of PodCastList.
 */
public class AboutActivity extends Activity {

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
