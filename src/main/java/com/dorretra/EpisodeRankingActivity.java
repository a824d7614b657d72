/*
 * Shows a ranking of episodes for the category in PodCastList.pendingItem and the stored country
 * code, fetched on a worker thread by StatisticDetailParser. Worker threads pass their results to
 * Handlers, which rebuild the list adapter or show toasts on the main thread. Tapping a row looks
 * the show up by title with SinglePodcastParser; a match opens its detail screen through
 * PodcastManager, and no match offers to send an add request. A quick rightward swipe on the list
 * closes the activity, and the country button replaces it with the country picker.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.EpisodeRankingAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.fetch.StatisticDetailParser;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.model.RadioItem;

import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class EpisodeRankingActivity
		extends
			Activity
		implements
			DialogInterface.OnDismissListener {

	/**
	 * Public static so code outside this activity can read the scroll state without holding a
	 * reference to it.
	 */
	public static String searchTerm = "";
	public static boolean scrollingUp = false;
	public static int lastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private ListView episodeListView; // ListView for ranking of episode
	private EpisodeRankingAdapter episodeAdapter;	// Adapter object of ListView
	private LoadingDialog loadingDialog;	// Dialog for waiting to load the data
	private List<RadioItem> episodes = null; // Episodes data
	private RadioItem selectedPodcast = null;	// Podcast looked up for the clicked item
	private RadioItem clickedPodcast = null;	// For podcast object selected by click event

	private TextView titleView = null;
	private TextView topView = null;

	private boolean keepRefreshing = true;

	/**
	 * Shows the display name of the Locale built in onCreate from the UI language and countryCode.
	 */
	private Button countryButton = null;	// Country description object (icon, description)
	private String countryCode = ""; // Country code ("US", "KR", ...)

	private PodcastDatabaseHelper databaseHelper = null; // Database helper
	private SQLiteDatabase database = null; // Database
	private Cursor cursor = null; // Cursor to query or update DB

	private long touchDownTime = 0; // Handling touch down time
	private long touchUpTime = 0; // Handling touch up time
	private float touchDownX = 0; // Handling touch down X
	private float touchUpX = 0; // Handling touch up X
	private float touchDownY = 0; // Handling touch down Y
	private float touchUpY = 0; // Handling touch up Y

	private StatisticDetailParser loader = null;

	/**
	 * Starts at -1, so the first settled position, which is 0 or more, always reads as scrolling
	 * down.
	 */
	private int lastFirstVisible = -1;	// First visible position of ListView

	public String currentTitle = ""; // Title of Episode
	public String currentName = ""; // PodcastName

	private Handler listHandler = new Handler() { // After loading from server
		@Override
		public void handleMessage(Message msg) { // Relaoding ListView / Closing
													// progress dialog
			showEpisodes("ALL");
			loadingDialog.dismiss(); // Closing progress dialog
		}
	};

	private Handler offlineHandler = new Handler() { // handler for offline
		public void handleMessage(Message msg) { // Alert the offline status
			Toast.makeText(EpisodeRankingActivity.this,
					getResources().getString(R.string.offline_call),
					Toast.LENGTH_LONG).show();
		}
	};

	private Handler failHandler = new Handler() { // handler for load failure
		public void handleMessage(Message msg) { // Alert the failure
			Toast.makeText(EpisodeRankingActivity.this,
					getResources().getString(R.string.faile_download_list),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Runs after the title lookup thread finishes; at that point selectedPodcast holds the lookup
	 * result, not the list item.
	 */
	private Handler podcastHandler = new Handler() { // After loading from
														// server
		@Override
		public void handleMessage(Message msg) { // Open the podcast or ask
													// to request adding it
			loadingDialog.dismiss(); // Closing progress dialog
			// A null result or an empty album both count as not found, because the album is the
			// value stored as the current feed URL below.
			if (selectedPodcast == null
					|| selectedPodcast.getAlbum().equals("")) {
				showAddRequestDialog();
			} else {
				// Marks the item with "PC" before handing it to PodcastManager as the current
				// player item.
				selectedPodcast.setLyrics("PC");
				PodcastManager.getInstance().setCurrentFeedUrl(
						selectedPodcast.getAlbum());
				PodcastManager.getInstance().setPlayer(selectedPodcast);
				Intent goNext = new Intent(EpisodeRankingActivity.this,
						IndivitualPodcastInfoActivity.class); // Go list
				startActivity(goNext);
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
			}
		}
	};

	private void showEpisodes(String param) { // Show episodes
		if (loader != null) {
			// loader is assigned on the worker thread before listHandler is posted, so the date
			// range from the finished parse is shown.
			titleView.setText(loader.getDateRange());
		}
		episodeAdapter = new EpisodeRankingAdapter(this, episodes);
		episodeListView.setAdapter(episodeAdapter);
	}

	/**
	 * Show the dialog for add request
	 */
	private void showAddRequestDialog() { // Show the add request dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get localized texts
		String msg = getResources().getString(R.string.itunes_add_request)
				+ "\n" + clickedPodcast.getTitle();
		String yes = getResources().getString(R.string.yes);
		String no = getResources().getString(R.string.no);

		builder.setMessage(msg).setCancelable(true)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							QueryParams params = new QueryParams();
							// The request carries fixed placeholder address and author values,
							// with the title, country code and category title as the only real
							// data.
							params.put("podcastAddr", "NON_ADDRESS_REQUEST");
							params.put("podcastTitle", clickedPodcast.getTitle());
							params.put("podcastAuthor", "NON AUTHOR");
							params.put("podcastLocale", countryCode);
							params.put("podcastCategory", PodCastList.pendingItem.getTitle());

							// Any exception from building or sending the request is only printed,
							// so the dialog closes with no message to the user.
							new RequestSender().send(EpisodeRankingActivity.this,
									params, "statistic/addPlus.do");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show(); // Show the add request dialog
	}

	void loadEpisodes() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove
																		// title
																		// of
																		// progress
		loadingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The parser is created before the null check on pendingItem, so showEpisodes can
				// still read its date range even when no parse ran.
				loader = new StatisticDetailParser();
				if (PodCastList.pendingItem != null) {
					// If pendingItem is null, episodes keeps its earlier value, which is null on a
					// fresh activity and so leads to the failure path below.
					episodes = loader.parse(PodCastList.pendingItem.getFormat(), countryCode);
				}
				// keepRefreshing false takes the offline branch and shows the offline toast;
				// otherwise a null list shows the failure toast and finishes. In both branches
				// listHandler is still posted afterwards.
				if (!keepRefreshing) {
					if (episodes == null) {
						finish();
					}
					offlineHandler.sendEmptyMessage(0);
				} else {
					if (episodes == null) {
						failHandler.sendEmptyMessage(0);
						finish();
					}
				}
				listHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Calls the base finish directly so the right-out transition set in the overridden finish does
	 * not replace the caller's own animation.
	 */
	public void finishWithoutTransition() {
		super.finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_lanking_list);
		titleView = (TextView) findViewById(R.id.ranking_title);
		topView = (TextView) findViewById(R.id.ranking_top);
		if(PodCastList.pendingItem!=null) {
			topView.setText("\t"+PodCastList.pendingItem.getTitle());
		}

		// Create database helper
		databaseHelper = new PodcastDatabaseHelper(this);
		try {
			database = databaseHelper.getWritableDatabase();
		} catch (Exception e) {
			finish();
		}
		// Reads the country chosen earlier from the PROPERTY table; with no stored value it falls
		// back to "US".
		countryCode = PodcastManager.getInstance().queryPropertyValue(database,
				"list_contry_code");
		if (countryCode == null) {
			countryCode = "US";
		}

		episodeListView = (ListView) findViewById(R.id.episode_list_row);
		episodeListView.setFastScrollEnabled(true);

		episodeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// The same swipe test as the touch listener: for example, down at x=40 and up at
				// x=260 within 200 ms with 30 px of vertical drift gives 220 > 190, so the click
				// closes the screen instead of opening the item.
				if (touchUpTime - touchDownTime < 300
						&& (touchUpX - touchDownX) > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				} else {
					Object listItem = episodeListView.getItemAtPosition(pos);
					selectedPodcast = (RadioItem) listItem;
					// A second reference keeps the clicked list item, because selectedPodcast is
					// overwritten by the lookup on the worker thread.
					clickedPodcast = (RadioItem) listItem;
					loadingDialog = new LoadingDialog(
							EpisodeRankingActivity.this);
					loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove
																					// title
																					// of
																					// progress
					loadingDialog.show();
					new Thread(new Runnable() {
						public void run() {
							SinglePodcastParser parser = new SinglePodcastParser();
							// The lookup runs off the main thread; its result, possibly null, is
							// handled in podcastHandler.
							selectedPodcast = parser
									.parseFirst(selectedPodcast.getTitle());
							podcastHandler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});

		episodeListView.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Clearing the up values on each down stops an earlier up from passing the
					// swipe test: with touchUpX at 0, touchUpX minus touchDownX is never above 190
					// until the new up arrives.
					touchDownTime = touchUpTime = 0;
					touchDownX = touchUpX = 0;
					touchDownTime = System.currentTimeMillis();
					touchDownX = event.getX();
					touchDownY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					touchUpTime = System.currentTimeMillis();
					touchUpX = event.getX();
					touchUpY = event.getY();
					break;
				}
				if (touchUpTime - touchDownTime < 300
						&& (touchUpX - touchDownX) > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}

				// Returning false lets the ListView still handle the touch, so scrolling and item
				// clicks keep working.
				return false;
			}
		});

		episodeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				EpisodeRankingActivity.lastScrollState = scrollState;
				// Compares the first visible row with the last stored one; for example, moving
				// from 5 to 8 sets scrollingUp false, and an equal position leaves it unchanged.
				if (view.getId() == episodeListView.getId()) {
					final int currentFirstVisible = episodeListView
							.getFirstVisiblePosition();

					if (currentFirstVisible > lastFirstVisible) {
						scrollingUp = false;
					} else if (currentFirstVisible < lastFirstVisible) {
						scrollingUp = true;
					}

					lastFirstVisible = currentFirstVisible;
				}
			}
		});

		// Set country button name
		countryButton = (Button) findViewById(R.id.el_contry_btn);
		// Locale and country
		String language = getResources().getConfiguration().locale
				.getLanguage();
		// An empty language is replaced with "US", which is then used as the language part of the
		// Locale.
		if (language == null || language.equals("")) {
			language = "US";
		}
		Locale locale = new Locale(language, countryCode);
		// The country name is rendered in the device's default locale; for example, countryCode
		// "KR" shows as "South Korea" on an English device.
		countryButton.setText(locale.getDisplayCountry());

		// Set up country button action
		countryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent goNext = new Intent(EpisodeRankingActivity.this,
						CountryListActivity.class);
				startActivity(goNext);
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
				// The picker is started first, then this activity ends, so leaving the picker does
				// not return to the old ranking.
				finishWithoutTransition();
			}
		});

		loadEpisodes();

	}

	/**
	 * Do create menu selections
	 * 
	 * @param menu
	 * @return result
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single item with an empty title and the settings icon; onOptionsItemSelected
		// treats any selection as this item.
		menu.add(Menu.FIRST, Menu.FIRST, 1, "").setIcon(
				R.drawable.settings_icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so it is not left attached to a destroyed window if a load is
		// still showing it.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// Closing the helper also closes the database it opened in onCreate.
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Handling selection on option menu
	 * 
	 * @param item
	 * @return true
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, SetupActivity.class));
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
