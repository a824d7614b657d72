/*
 * Lets the user turn a search word or a YouTube user name into a feed entry in the RSSLIST table.
 * A click on the add button opens the database, builds a feed address from the URL-encoded text
 * and a title from the cleaned text, and checks whether that title exists. It then either shows a
 * toast or inserts a row, closes the database and dismisses the dialog. Cancel and onStop close
 * whatever database helper or cursor is still open.
 */
package com.dorretra.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AddRssDialog extends Dialog {

    private Context context = null;

	private EditText urlInput = null;

	@SuppressWarnings("unused")
	private int count = 0;

	private Intent intent = null;
	public PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private ContentValues values = null;
	private Cursor cursor = null;

	private RadioGroup radioGroup = null;
	private RadioButton wordRadio = null;
	private RadioButton channelRadio = null;

	private DialogInterface.OnDismissListener dismissListener;

	public AddRssDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_rss_dialog);
		setTitle(context.getString(R.string.add_youtube_desc));

		urlInput = (EditText) findViewById(R.id.edittext);
		((Button) findViewById(R.id.add_youtube_btn)).setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Each add click opens a new helper and writable database. When the input is empty
				// they stay open until cancel or onStop closes them.
				dbHelper = new PodcastDatabaseHelper(context);
				database = dbHelper.getWritableDatabase();
				String url_string = "";
				String channelName = "";
				String url = "";
				channelName = channelName + urlInput.getText();
				if (channelName == null || channelName.equals(""))
					;
				else {
					try {
						// The encoding uses the raw input while the title is cleaned below, so
						// "cat videos" gives "cat+videos" in the address but "catvideos" in the
						// title.
						url_string = URLEncoder.encode(channelName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Spaces, tabs, newlines and single quotes are stripped so the title can sit
					// inside the quoted literal of the query below.
					channelName = channelName.replaceAll(" ", "")
							.replaceAll("\t", "").replaceAll("\n", "")
							.replaceAll("'", "");
                    channelName = PodcastManager.getInstance().sanitizeFileName(channelName);
					String videoType = "";
					// The word option stores type "2" with a search feed ordered by publish date.
					// Otherwise the input is taken as a user name, with type "5" and that user's
					// uploads feed.
					if (wordRadio.isChecked()) {
						videoType = "2";
						url = "http://gdata.youtube.com/feeds/base/videos/-/"
								+ url_string
								+ "?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2";
					} else {
						videoType = "5";
						url = "http://gdata.youtube.com/feeds/base/users/"
								+ url_string + "/uploads";
					}

					cursor = database
							.rawQuery("select rsstitle from RSSLIST where rsstitle ='YouTube:"
									+ channelName + "'", null);
					// Any row already titled "YouTube:"+channelName counts as a duplicate, so
					// nothing is inserted.
					if (cursor.getCount() >= 1) {
						cursor.moveToNext();
						Toast.makeText(context,
								context.getText(R.string.rssexisted),
								Toast.LENGTH_SHORT).show();
					} else {
						values = new ContentValues();
						values.put("rsstitle", "YouTube:"+channelName);
						values.put("rsssubtitle", "                     ");
						values.put("addr", url);
						values.put("typerss", "UT");
						values.put("videotype", videoType);
						database.insert("RSSLIST", null, values);
						Toast.makeText(context,
								context.getText(R.string.added),
								Toast.LENGTH_SHORT).show();
					}
					cursor.close();
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
					// The dialog closes only on this non-empty path; empty input leaves it open
					// with no message.
					dismiss();
				}
			}
		});

		((Button) findViewById(R.id.cancel_btn)).setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Closes handles left open by an earlier add click on empty input.
				if (database != null)
					database.close();
				if (dbHelper != null)
					dbHelper.close();
				dismiss();
			}
		});

		urlInput.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false leaves every key to the EditText's default handling.
				return false;
			}
		});

		// These radio buttons are only read inside the add button's click handler, which runs
		// after onCreate has assigned them.
		wordRadio = (RadioButton) findViewById(R.id.radio_word);
		channelRadio = (RadioButton) findViewById(R.id.radio_channel);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		// The helper and cursor may still be open here if the dialog stops without an add or
		// cancel click closing them.
		if (dbHelper != null)
			dbHelper.close();
		if (cursor != null)
			cursor.close();
	}

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
	}

}
