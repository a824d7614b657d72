/*
 * Takes a podcast feed address typed by the user and passes it to the podcast info screen. Add
 * strips spaces, tabs and newlines and stores the result as PodcastManager's current feed URL. It
 * goes on only if the address is non-empty, parses as a URL and is not found inside any listed
 * podcast's album. The ready flag then copies the checkbox, and IndivitualPodcastInfoActivity
 * starts. A writable database is opened in onCreate, and its helper is closed in onStop.
 */
package com.dorretra.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dorretra.IndivitualPodcastInfoActivity;
import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.model.RadioItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class AddPodcastDialog extends Dialog {
	
	private List<RadioItem> podcasts = null;
	
	private EditText edittext;
	private OnDismissListener dismissListener;
	private int selectedType = 0;
	Context context;
	private Intent intent = null;
	public PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private ContentValues values = null;
	private Cursor cursor = null;
	private boolean isHttp = false;
	private CheckBox checkbox = null;

	public AddPodcastDialog(Context context, List<RadioItem> podcasts) {
		super(context);
		this.context = context;
		this.podcasts = podcasts;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_podcast_add_dialog);
		setTitle(context.getString(R.string.user_rss_add));

		checkbox = (CheckBox) findViewById(R.id.checkbox);

		edittext = (EditText) findViewById(R.id.edittext);
		edittext.setText("http://");

		dbHelper = new PodcastDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();

		((Button) findViewById(R.id.btn_add)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = edittext.getText() + "";
						url = url.replaceAll(" ", "");
						url = url.replaceAll("\t", "");
						url = url.replaceAll("\n", "");

						PodcastManager.getInstance().setCurrentFeedUrl(url);
						// Ready is cleared first and set again only after every check passes, so
						// it ends true only when the address is accepted and the checkbox is
						// ticked.
						PodcastManager.getInstance().setReady(false);

						// An empty address does nothing: no toast, no dismiss.
						if (!PodcastManager.getInstance().getCurrentFeedUrl()
								.equals("")) {
							try {
								isHttp = true;
								// only checks that the address parses as a URL
								new URL(PodcastManager
										.getInstance().getCurrentFeedUrl());
							} catch (MalformedURLException e) {
								isHttp = false;
								e.printStackTrace();
							}

							// With no podcast list to compare against, the dialog just closes.
							if (podcasts == null) {
								dismiss();
							} else {
								if (isHttp) {
									for (int i = 0; podcasts.size() > i; i++) {
										if (podcasts.get(i).getAlbum()
												.indexOf(url) != -1) {
											Toast.makeText(
													context,
													context.getText(R.string.err_existed),
													Toast.LENGTH_SHORT).show();
											return;
										}
									}
									if (checkbox.isChecked()) {
										PodcastManager.getInstance().setReady(
												true);
									} else {
										PodcastManager.getInstance().setReady(
												false);
									}
									// The dialog stays open while the activity starts.
									Intent intent = new Intent(context,
											IndivitualPodcastInfoActivity.class);
									context.startActivity(intent);
								} else {
									PodcastManager.getInstance().setReady(false);
									Toast.makeText(context,
											context.getText(R.string.err_nothttp),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});

		((Button) findViewById(R.id.cancel_btn)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddPodcastDialog.this.dismiss();
					}
				});
	}

	/**
	 * Closing the helper closes the database opened in onCreate.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
	}

}
