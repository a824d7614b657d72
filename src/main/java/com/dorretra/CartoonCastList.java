package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorretra.adapter.FileListAdapter;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.FeedLoader;
import com.dorretra.feed.ImageUrlExtractor;
import com.dorretra.model.BlogPost;
import com.dorretra.model.MediaInfo;

import java.util.ArrayList;

/**
 * Activity class for displaying a list of cartoon posts.
 * Handles loading cartoon feeds, extracting images from posts, and navigating to view individual cartoon images.
 */
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class CartoonCastList extends Activity implements DialogInterface.OnDismissListener {

	private FeedLoader dataLoader;
	private FileListAdapter listAdapter;
	// Filled on the loader thread, then replaced by the image-extracted list before the adapter
	// handler reads it.
	private ArrayList<BlogPost> items = null;
	public final int defaultIndex = 0;

	// Currently selected cartoon post item
	private BlogPost selectedItem = null;

	// PodCast properties
	private MediaInfo podCast = null;
	// Clone of the current PodCastList item taken in onCreate, used as the last fallback when a
	// lookup returns null.
	private MediaInfo podCastCopy = null;

	public View contentView = null;

	private LoadingDialog progressDialog;

	// ListView used to display the list of cartoon posts
	private ListView listView;

	// HTML page built for the selected post, read by CartoonImgActivity
	protected static String htmlContent = "";

	// Set from the podcast's sample rate; false means offline
	private boolean hasSource = false;

	// Handlers for listening to different events

	// Handler for refreshing the listView
	private Handler refreshHandler = new Handler() {
		// Posts itself again on every run, so the single message sent in onCreate keeps a
		// one-second refresh going until onDestroy removes it.
		@Override
		public void handleMessage(Message msg) {
			// The adapter stays null until the feed thread finishes, so early ticks only
			// reschedule.
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			// Refresh every second
			refreshHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	// Handler for data loading
	private Handler adapterHandler = new Handler() {
		// Runs on the main thread once, after items already holds the extracted posts.
		@Override
		public void handleMessage(Message msg) {
			// Attach the cartoon posts list to the list view
			listAdapter = new FileListAdapter(CartoonCastList.this, items, hasSource, podCast);
			listView.setAdapter(listAdapter);

			// Dismiss the progress dialog
			progressDialog.dismiss();
		}
	};

	// Handler for showing the offline notice
	private Handler offlineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(CartoonCastList.this,
					getResources().getString(R.string.offline_call),
					Toast.LENGTH_LONG).show();
		}
	};

	// Handler for download failures
	private Handler downloadErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(CartoonCastList.this,
					getResources().getString(R.string.faile_download_list),
					Toast.LENGTH_LONG).show();
		}
	};

	// Initialize variables for touch events
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	private float touchDownX = 0;
	private float touchUpX = 0;
	private float touchDownY = 0;
	private float touchUpY = 0;
	private int screenWidth = 0;

	// Initialize database connection variables
	private PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	// Store the title of the podcast
	private String podTitle = "";

	// Build HTML content for the cartoon posts
	private String buildHtml(ArrayList<String> images) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		// A zero width would give every image width="0"; 400 is used instead.
		if (screenWidth == 0) {
			screenWidth = 400;
		}

		String htmlSource = "";
		htmlSource = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
		htmlSource += "<html><head><title></title><meta http-equiv=\"Content-Type\" "
				+ "content=\"text/html; charset=utf-8\" /><meta name=\"viewport\""
				+ "content=\"user-scalable=no, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, width=device-width, height=device-height\"/></head><body>";
		// One img per URL, each as wide as the screen, e.g. a 720 px screen gives width="720"; an
		// empty list gives an empty body.
		for (String img : images) {
			htmlSource += "<img src=\"";
			// Escape quotes so the URL cannot leave the attribute
			htmlSource += img.replace("\"", "&quot;");
			htmlSource += "\" width=\"";
			htmlSource += screenWidth;
			htmlSource += "\"/></br>";
		}
		htmlSource += "</body></html>";
		return htmlSource;
	}

	// Load cartoon feed data from the source URL
	void loadData() {
		progressDialog = new LoadingDialog(CartoonCastList.this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.show();
		// The feed is fetched off the main thread; results reach the UI only through the handlers.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Use FeedLoader to fetch cartoon post data
				dataLoader = new FeedLoader(podCast.getArtist(), CartoonCastList.this, hasSource, podCast);
				items = dataLoader.getItems();

				// Offline: the activity finishes, nothing more happens if nothing loaded, and
				// otherwise the offline toast is posted.
				if (!hasSource) {
					finish();
					if (items == null) {
						return;
					}
					offlineHandler.sendEmptyMessage(0);
				} else {
					// Online with no items, the error toast is posted and the activity finishes.
					if (items == null) {
						downloadErrorHandler.sendEmptyMessage(0);
						finish();
						return;
					}
				}

				// Extract images from the cartoon posts
				ImageUrlExtractor extractor = new ImageUrlExtractor(items);
				// The extractor's result replaces items, and the adapter handler reads items after
				// this.
				items = extractor.extractAll();

				// defaultIndex only serves as the message code; the handler ignores it.
				adapterHandler.sendEmptyMessage(defaultIndex);
			}
		}).start();
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after super.finish so every exit, including the swipe, uses the slide-out
		// animation.
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videolist);

		listView = (ListView) findViewById(R.id.VideoListView);
		Bundle bundle = this.getIntent().getExtras();

		// Initialize database
		dbHelper = new PodcastDatabaseHelper(CartoonCastList.this);
		// One writable connection for the activity's lifetime, closed in onDestroy.
		database = dbHelper.getWritableDatabase();

		// getExtras returns null when the intent carries no extras; the NullPointerException path
		// falls back to the current list item.
		try {
			// Retrieve the podcast information passed from the previous activity
			podCast = (MediaInfo) bundle.getParcelable("MyClass");
		} catch (NullPointerException e) {
			// Handle the case where no podcast is passed
			podCast = PodCastList.getCurrentItem();
			try {
				// Clone the current item if available
				if (podCast != null) {
					podCastCopy = (MediaInfo) podCast.clone();
				}
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		}

		// Extras without a "MyClass" entry fall back the same way.
		if (podCast == null) {
			podCast = PodCastList.getCurrentItem();
			try {
				if (podCast != null) {
					podCastCopy = (MediaInfo) podCast.clone();
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			if (podCast == null) {
				podCast = podCastCopy;
			}
		}

		// With no podcast from any source the process ends.
		if (podCast == null) {
			System.exit(1);
		}

		// A sample rate of zero marks the podcast as offline
		if (podCast.getSampleRate() == 0) {
			hasSource = false;
		} else {
			hasSource = true;
		}

		// An offline podcast closes the screen here; the load below still shows the offline notice.
		if (hasSource == false) {
			finish();
		}

		podTitle = podCast.getTitle();

		// Set up listener for short click events on list items
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long l) {
				Cursor c;
				String playFlag;

				// Handle swipe gesture to exit the activity
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					CartoonCastList.this.finish();
				} else {
					selectedItem = (BlogPost) listView.getItemAtPosition(position);

					// Check if the selected item is already marked as played in the database
					c = database.rawQuery("select playflag from TIMER where "
							+ "podtitle = ? and filetitle = ?",
							new String[] { String.valueOf(podTitle), String.valueOf(selectedItem.title) });
					// Defaults to Y, so a post with no TIMER row counts as played and is not
					// updated; a null flag counts as unplayed.
					playFlag = "Y";
					if (c.getCount() >= 1) {
						c.moveToNext();
						if (c.getString(0) != null) {
							playFlag = c.getString(0);
						} else {
							playFlag = "N";
						}
					}
					if (c != null) {
						c.close();
					}

					// If not played, update the database and the local object
					if (!playFlag.equals("Y")) {
						// Both the row and the in-memory post are marked, so the next adapter
						// refresh shows the post as played.
						database.execSQL("UPDATE TIMER SET playflag = 'Y' where " + "podtitle = ?"
								+ " and filetitle = ?",
								new Object[] { String.valueOf(podTitle), String.valueOf(selectedItem.title) });
						selectedItem.playFlag = "Y";
					}

					// Build the HTML content with images
					htmlContent = buildHtml(selectedItem.images);

					// Launch the cartoon image viewer activity
					Intent intent = new Intent(CartoonCastList.this, CartoonImgActivity.class);
					// The viewer reads the static htmlContent, so it must be set before this
					// start.
					startActivity(intent);
					overridePendingTransition(R.anim.leftin, R.anim.leftout);
				}
			}
		});

		// Set up listener for long click events on list items
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long l) {
				selectedItem = (BlogPost) listView.getItemAtPosition(position);

				// Spaces, newlines and tabs are stripped; a link that is empty afterwards opens
				// nothing.
				if ((selectedItem.link != null) && (!selectedItem.link.equals(""))) {
					selectedItem.link = selectedItem.link.replaceAll(" ", "").replaceAll("\n", "")
							.replaceAll("\t", "");

					// Open a browser to navigate to the post's URL
					if (!selectedItem.link.equals("")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem.link));
						startActivity(intent);
						overridePendingTransition(R.anim.leftin, R.anim.leftout);
					}
				}
				// Returning true consumes the long press, so the short-click handler does not also
				// run.
				return true;
			}
		});

		// Handle touch events for swipe gestures
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Record the touch down time and position
						touchDownTime = 0;
						// Clearing the up values keeps the previous gesture from matching the
						// swipe test on this new press.
						touchDownX = 0;
						touchUpTime = 0;
						touchUpX = 0;
						touchDownTime = System.currentTimeMillis();
						touchDownX = event.getX();
						touchDownY = event.getY();
						break;

					case MotionEvent.ACTION_UP:
						// Record the touch up time and position
						touchUpTime = System.currentTimeMillis();
						touchUpX = event.getX();
						touchUpY = event.getY();
						break;
				}
				// Check for swipe gesture to finish the activity
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					CartoonCastList.this.finish();
				}

				// Returning false leaves the event to the ListView, so scrolling and item clicks
				// still work.
				return false;
			}
		});

		// Load cartoon feed data
		loadData();

		// Start periodic refresh of the listView
		refreshHandler.sendEmptyMessageDelayed(0, 1000);
	}

	// Create options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single icon-only item; any selection opens SetupActivity.
		int base = Menu.FIRST;
		MenuItem setSetting = menu.add(base, base, base, "");
		setSetting.setIcon(R.drawable.settings_icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Close the database connections
		if (database != null) {
			database.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}

		// Dismiss the progress dialog if showing
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// End the one-second refresh
		refreshHandler.removeMessages(0);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(CartoonCastList.this, SetupActivity.class);
		this.startActivity(intent);
		return true;
	}

	boolean isResumed = true;

	@Override
	public void onPause() {
		super.onPause();
		// Mark the activity as not resumed
		isResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mark the activity as resumed
		isResumed = true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
