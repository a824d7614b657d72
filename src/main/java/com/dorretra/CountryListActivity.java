package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.Window;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorretra.adapter.CountryListAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.CountryLoader;
import com.dorretra.model.SortableItem;

import java.util.ArrayList;

/**
 * Activity class for displaying and selecting a country from a list.
 * This activity loads the country data, displays it in a ListView, and allows the user to select a country to restart the app.
 */
@SuppressLint("HandlerLeak")
public class CountryListActivity extends Activity {

	// Country loader responsible for retrieving the list of countries
	private CountryLoader countryLoader;
	private CountryListAdapter countryAdapter;

	// List of available countries
	private ArrayList<SortableItem> countries = null;

	private LoadingDialog progressDialog;

	// UI elements
	private ListView countryList;

	public static String lastCountryCode = "";

	// Database helper and connection variables
	private PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private Cursor cursor = null;

	// Variables for gesture handling
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	private float touchDownX = 0;
	private float touchUpX = 0;
	private float touchDownY = 0;
	private float touchUpY = 0;

	// Handler to update the UI when countries are loaded
	private Handler adapterHandler = new Handler() {
		// Runs once after the loader thread; countries is non-null here because the thread exits
		// the process otherwise.
		@Override
		public void handleMessage(Message msg) {

			// Initialize and set the adapter to display the list of countries
			countryAdapter = new CountryListAdapter(CountryListActivity.this, countries);
			countryList.setAdapter(countryAdapter);

			// Dismiss the loading dialog once the adapter is set
			progressDialog.dismiss();

			// Apply fade animation to the list
			LayoutAnimationController controller = PodcastManager.getInstance().createFadeAnimation(150);
			countryList.setLayoutAnimation(controller);
		}
	};

	/**
	 * Loads the country data from a source and updates the UI.
	 * It displays a loading dialog while the data is being fetched.
	 */
	private void loadCountries() {
		// Show a progress dialog while the countries are being loaded
		progressDialog = new LoadingDialog(CountryListActivity.this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.show();

		// Load the countries in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Create a CountryLoader instance to retrieve country data
				countryLoader = new CountryLoader(CountryListActivity.this);
				countries = countryLoader.getCountries();

				// If the countries list is not loaded, exit the app
				if (countries == null) {
					// A null list ends the whole process instead of showing an empty screen.
					System.exit(1);
				}

				// Notify the UI thread to update the adapter
				adapterHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void finish() {
		super.finish();
		// Apply custom transition animations when the activity finishes
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Flag the manager while this activity is shown
		PodcastManager.getInstance().enabled = true;

		// The manager's enabled flag stays true from here until onStop.
		setContentView(R.layout.country_list);

		// Initialize the database helper and open the database
		dbHelper = new PodcastDatabaseHelper(CountryListActivity.this);
		database = dbHelper.getWritableDatabase();

		// Initialize the country ListView and set it up
		countryList = (ListView) findViewById(R.id.country_row);

		// Set an item click listener to handle country selection
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				// Handle touch gesture for quick exit
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					CountryListActivity.this.finish();
				} else {
					// Get the selected country
					// A null item or an empty key skips the update, but the restart below still
					// happens.
					SortableItem country = (SortableItem) countryList.getItemAtPosition(i);
					if ((country != null) && (country.getKey() != null)) {
						// The key is bound as a parameter; only the list_contry_code row changes.
						if (!country.getKey().equals("")) {
							// Update the database with the selected country code
							database.execSQL(
									"UPDATE PROPERTY SET VALUE_PROPERTY = ?"
											+ " where NAME_PROPERTY = 'list_contry_code'",
									new Object[] { country.getKey() });
						}
					}

					// Restart the app after country selection
					Toast toast = Toast.makeText(CountryListActivity.this, "RESTART", Toast.LENGTH_SHORT);
					// System.exit(0) ends the process right after the toast; execSQL has already
					// committed the new code.
					toast.show();
					System.exit(0);
				}
			}
		});

		// Handle touch events for gesture-based navigation
		countryList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Record the touch down event
					touchDownTime = 0;
					// The up values are cleared so the previous gesture cannot match the swipe
					// test on this new press.
					touchDownX = 0;
					touchUpTime = 0;
					touchUpX = 0;
					touchDownTime = System.currentTimeMillis();
					touchDownX = event.getX();
					touchDownY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					// Record the touch up event
					touchUpTime = System.currentTimeMillis();
					touchUpX = event.getX();
					touchUpY = event.getY();
					break;
				}
				// Handle a quick swipe gesture to exit the activity
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190
						&& Math.abs(touchUpY - touchDownY) < 100) {
					// Under 300 ms, over 190 px to the right and under 100 px vertical drift
					// counts as a back swipe, e.g. 250 ms, 200 px right and 40 px down qualifies.
					CountryListActivity.this.finish();
				}

				// Returning false lets the ListView still handle scrolling and item clicks.
				return false;
			}
		});

		// Start loading the country data
		loadCountries();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create options menu
		int base = Menu.FIRST;
		MenuItem setSetting = menu.add(base, base, base, "");
		setSetting.setIcon(R.drawable.settings_icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismiss the loading dialog if it is showing
		if (progressDialog != null)
			progressDialog.dismiss();

		// Close the database helper and cursor
		if (dbHelper != null)
			dbHelper.close();
		// The database itself is closed through the helper.
		if (cursor != null)
			cursor.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Launch the settings activity when the menu item is selected
		Intent intent = new Intent(CountryListActivity.this, SetupActivity.class);
		this.startActivity(intent);
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clear the manager flag when the activity is stopped
		PodcastManager.getInstance().enabled = false;
	}
}
