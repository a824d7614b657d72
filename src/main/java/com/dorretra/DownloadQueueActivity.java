package com.dorretra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dorretra.adapter.DownloadQueueAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.model.DownloadInfo;
import com.dorretra.service.DownloadObserverService;
import com.dorretra.service.DownloadService;

/**
 * Screen listing the download queue. Closes itself when the queue empties or on a quick rightward
 * swipe.
 */
public class DownloadQueueActivity
		extends
			Activity
		implements
			DialogInterface.OnDismissListener {

	public static String shareText = "";

	private ListView downloadListView;
	private DownloadQueueAdapter downloadAdapter;
	private LoadingDialog loadingDialog;
	private DownloadInfo selectedItem = null;
	public View rootView = null;

	private boolean online = true; // Flag to check whether is online

	private Button stopButton = null; // Stop button
	
	private long touchDownTime = 0; // Handling touch down time

	private long touchUpTime = 0; // Handling touch up time

	private float touchDownX = 0; // Handling touch down X

	private float touchUpX = 0; // Handling touch up X

	private float touchDownY = 0; // Handling touch down Y

	private float touchUpY = 0; // Handling touch up Y

	private boolean paused = false;

	public PodcastDatabaseHelper databaseHelper = null; // Database helper
	private SQLiteDatabase database = null; // Database
	private Cursor cursor = null; // Cursor to query or update DB

	private ContentValues values = null;

	private CheckBox autoDownloadCheckBox;
	

	/**
	 * The load thread posts here, so the adapter is built and the dialog closed on the UI thread.
	 */
	private Handler reloadHandler = new Handler() { // After loading the list
		@Override
		public void handleMessage(Message msg) { // Relaoding ListView / Closing
													// progress dialog
			downloadAdapter = new DownloadQueueAdapter(
					DownloadQueueActivity.this);
			downloadListView.setAdapter(downloadAdapter); // Setting ListView
			loadingDialog.dismiss(); // Closing progress dialog
		}
	};

	private Handler offlineHandler = new Handler() { // handler for offline
		public void handleMessage(Message msg) { // Alert the offline status
			Toast.makeText(DownloadQueueActivity.this,
					getResources().getString(R.string.offline_call),
					Toast.LENGTH_LONG).show();
		}
	};

	private Handler failHandler = new Handler() { // handler for load failure
		public void handleMessage(Message msg) { // Alert the failure
			Toast.makeText(DownloadQueueActivity.this,
					getResources().getString(R.string.faile_download_list),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * This is read on every refresh tick, so clearing it in onDestroy ends the self-posting loop
	 * at the next tick.
	 */
	private boolean keepRefreshing = true; // Cleared when the activity is
											// destroyed to stop the refresh loop

	private Handler refreshHandler = new Handler() { // Handler repeating
														// every 1 second
		@Override
		public void handleMessage(Message msg) { // Refresh the download queue
													// every 1 second

			if (keepRefreshing) { // 1. Check the close flag
				// The adapter is null until the load thread reports back. The loop keeps
				// re-posting meanwhile so refreshing starts once the list exists.
				if (downloadAdapter != null) { // 2. Check the download adapter
					downloadAdapter.notifyDataSetChanged();
					// If all download finished, close this activity and service
					// automatically
					if (PodcastManager.getInstance().getChannels().size() == 0) {
						// An empty queue stops the download service and closes this screen. The
						// check runs every second, so it also catches the last download finishing.
						stopService(new Intent(DownloadQueueActivity.this,
								DownloadService.class));
						finish();
					}
				}
				// Re-posting here is what makes the refresh repeat, once every 1000 ms.
				refreshHandler.sendEmptyMessageDelayed(0, 1000); // Runs even
																	// without
																	// a list
			}
		}
	};

	// Dialog to confirm to delete the downloaded or not
	private void showRemoveDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get localized texts
		String msg = getResources().getString(R.string.down_remove) + "\n"
				+ selectedItem.getName();
		String yes = getResources().getString(R.string.yes);
		String no = getResources().getString(R.string.no);

		builder.setMessage(msg).setCancelable(true)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						// The service is stopped before the item is removed so it is not working
						// on an entry that is being taken out.
						stopService(new Intent(DownloadQueueActivity.this,
								DownloadService.class));
						PodcastManager.getInstance().getChannels()
								.remove(selectedItem);
						// The map key is the podcast title joined directly to the cover URL. It must
						// be built exactly the same way as when the entry was added, or nothing is
						// removed.
						PodcastManager
								.getInstance()
								.getChannelMap()
								.remove(selectedItem.getDescription()
										+ selectedItem.getCoverUrl());
						downloadAdapter.notifyDataSetChanged();
						// The service is only restarted if entries remain and downloads are not
						// paused, so removing the last item leaves it stopped.
						if (!paused && PodcastManager.getInstance().getChannels().size() > 0) {
							startService(new Intent(DownloadQueueActivity.this,
									DownloadService.class));
						}
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	// Load download list thread
	void loadDownloads() {

		loadingDialog = new LoadingDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove
																		// title
																		// of
																		// progress
		loadingDialog.show();
		// Background load. The offline branch runs only when online is false; otherwise a null
		// channel list exits the process after the failure toast is posted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Check whether online status
				if (!online) {

					// Offline: exit if there is no download list,
					// otherwise send the offline message
					if (PodcastManager.getInstance().getChannels() == null) {
						System.exit(1);
					}
					offlineHandler.sendEmptyMessage(0);
				} else {
					// Online but no download list: send the fail
					// message and exit
					if (PodcastManager.getInstance().getChannels() == null) {
						failHandler.sendEmptyMessage(0);
						System.exit(1);
					}
				}
				reloadHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Every finish, including the swipe-to-close, plays the right-out animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadqueue);
		Toast.makeText(this, getText(R.string.toaset_down), Toast.LENGTH_SHORT)
				.show();
		
		// Create database helper
		databaseHelper = new PodcastDatabaseHelper(this);
		try {
			database = databaseHelper.getWritableDatabase();
		} catch (Exception e) {
			finish();
		}
		
		// Get checkbox object
		autoDownloadCheckBox = (CheckBox)findViewById(R.id.autodownload_checkbox);
		
		// Restore checking state
		cursor = database.rawQuery(
				"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'autoDownload'", null);

		// Create checkbox check unchecked
		if (cursor.getCount() >= 1) {
			cursor.moveToNext();
			if (cursor.getString(0).equals("yes")) {
				autoDownloadCheckBox.setChecked(true);
			} else {
				autoDownloadCheckBox.setChecked(false);
			}
		} else {
			// When there is no autoDownload row yet, one is inserted with "no" so the UPDATEs in
			// the checkbox listener have a row to change.
			database = databaseHelper.getWritableDatabase();
			values = new ContentValues();
			values.put("NAME_PROPERTY", "autoDownload");
			values.put("VALUE_PROPERTY", "no");
			database.insert("PROPERTY", null, values);
			autoDownloadCheckBox.setChecked(false);
		}
		
		// Close database
		if (cursor != null) {
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		if (databaseHelper != null) {
			databaseHelper.close();
		}

		// Listen check event to start or stop auto download
		autoDownloadCheckBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Create database helper
				databaseHelper = new PodcastDatabaseHelper(
						DownloadQueueActivity.this);

				database = databaseHelper.getWritableDatabase();
				
				if (autoDownloadCheckBox.isChecked()) {
					database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='autoDownload'");
					// The observer service is stopped and then started again, so it restarts even
					// if it was already running.
					stopService(new Intent(DownloadQueueActivity.this,
							DownloadObserverService.class));
					startService(new Intent(DownloadQueueActivity.this,
							DownloadObserverService.class));
					PodcastManager.getInstance().setIconResId(R.drawable.downloading1);
				} else {
					database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='autoDownload'");
					stopService(new Intent(DownloadQueueActivity.this,
							DownloadObserverService.class));
					PodcastManager.getInstance().setIconResId(R.drawable.downloading);
				}
				// Close database
				if (database != null) {
					database.close();
				}
				if (databaseHelper != null) {
					databaseHelper.close();
				}
			}
		});
		
		// Pause or resume downloading
		stopButton = (Button) findViewById(R.id.stopbtn);
		stopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Both directions do nothing while the queue is empty, so paused and the button
				// image stay as they are.
				if (paused) {
					if( PodcastManager.getInstance().getChannels().size() > 0 ) {
						stopButton.setBackgroundResource(R.drawable.pause_change);
						startService(new Intent(DownloadQueueActivity.this,
								DownloadService.class));
						paused = false;
					}
				} else {
					if( PodcastManager.getInstance().getChannels().size() > 0 ) {
						paused = true;
						stopService(new Intent(DownloadQueueActivity.this,
								DownloadService.class));
						stopButton.setBackgroundResource(R.drawable.btn_streamstream);
					}
				}
			}
		});
		
		// Handling click event for download item
		downloadListView = (ListView) findViewById(R.id.addrss_list_row);
		downloadListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// The swipe test runs again here because the click arrives after ACTION_UP. A
				// close swipe that lands on a row must not open the remove dialog.
				if (touchUpTime - touchDownTime < 300
						&& (touchUpX - touchDownX) > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}else{
					selectedItem = (DownloadInfo) downloadListView.getItemAtPosition(pos);
					showRemoveDialog();
				}
			}
		}); 

		// Set up listener to detect touch event for closing
		downloadListView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The up values are reset on each press so an earlier gesture cannot satisfy
					// the test. With up time 0 the X difference is negative, so nothing closes
					// mid-touch.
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
				// A swipe closes the screen if it lasts under 300 ms, moves right more than 190 px
				// and drifts less than 100 px vertically. For example, down at x=20 and up at
				// x=250 after 200 ms with 30 px drift gives 230 > 190, so it closes.
				if (touchUpTime - touchDownTime < 300
						&& (touchUpX - touchDownX) > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}

				// Returning false lets the ListView still handle scrolling and item clicks.
				return false;
			}
		});

		// Load download list
		loadDownloads();

		refreshHandler.sendEmptyMessageDelayed(0, 1000); // Refresh every 1 second
	}

	/**
	 * Do create menu selections
	 * 
	 * @param menu
	 * @return result
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One icon-only item with an empty title. onOptionsItemSelected opens setup for any item.
		menu.add(Menu.FIRST, Menu.FIRST, 1, "").setIcon(
				R.drawable.settings_icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		keepRefreshing = false;
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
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
	public void onStop() {
		super.onStop();
	}

}
