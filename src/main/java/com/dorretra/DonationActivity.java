package com.dorretra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Activity for displaying donation options to the user.
 * It provides buttons for donation and continuing to the next activity.
 */
public class DonationActivity extends Activity {

	// Button to navigate to the donation page
	Button donationButton = null;

	// Button to continue to the next activity (PodCastList)
	Button continueButton = null;

	@Override
	public void finish() {
		super.finish();
		// Custom transition animation when finishing the activity
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donationactivity);

		// Initialize the donation button and set its click listener
		donationButton = (Button) findViewById(R.id.donation_btn);
		donationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the Play Store page for the donation app with an intent
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.addCategory(Intent.CATEGORY_DEFAULT);
				marketIntent.setData(Uri.parse("market://details?id=com.example.donateapp"));
				// Start the intent to open the Play Store
				startActivity(marketIntent);
				// Finish the current activity and apply custom transition
				DonationActivity.this.finish();
				// Called after finish, so this forward slide replaces the slide-out set by
				// finish().
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
			}
		});

		// Initialize the continue button and set its click listener
		continueButton = (Button) findViewById(R.id.continue_btn);
		// Both buttons finish this screen, so Back from the next screen does not return here.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the next activity (PodCastList) with an intent
				Intent listIntent = new Intent(DonationActivity.this, PodCastList.class);
				startActivity(listIntent);
				// Finish the current activity and apply custom transition
				DonationActivity.this.finish();
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
			}
		});
	}
}
