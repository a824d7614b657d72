/*
 * Shows a filterable directory of podcasts fetched for a stored country code, and lets the user
 * open one for details. onCreate reads the country code from the database, wires the category
 * buttons, search box and list gestures, then calls loadPodcasts. loadPodcasts parses the list on
 * a worker thread and reports back through main-thread handlers. The full list is narrowed by
 * filterByCategory into categoryPodcasts, then by applySearchFilter into searchResults, and each
 * change rebuilds the list adapter from searchResults. A quick rightward swipe on the list closes
 * the screen, and tapping an item hands it to PodcastManager before the detail screen opens.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorretra.adapter.PodcastListAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.AddPodcastDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.fetch.NewPodcastListParser;
import com.dorretra.model.RadioItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class AddPodcastList extends Activity implements OnDismissListener {

	/**
	 * Assigned by the worker thread in loadPodcasts and null until that parse returns;
	 * filterByCategory does nothing while it is null.
	 */
	private List<RadioItem> allPodcasts = null;
	/**
	 * For "ALL" this is the same list object as allPodcasts, not a copy, so changes to one show in
	 * the other.
	 */
	private List<RadioItem> categoryPodcasts = null;
	/**
	 * The only list the adapter is built from; it is rebuilt on every category or search change.
	 */
	private List<RadioItem> searchResults = null;
	private PodcastListAdapter adapter;
	private RadioItem selectedPodcast = null;
	private ListView podcastList;
	/**
	 * Decides only which failure toast loadPodcasts posts when the parse yields null.
	 */
	private boolean useRemoteList = true;
	private NewPodcastListParser podcastFetcher;
	private LoadingDialog loadingDialog;

	// ボタン
	private Button mailButton = null;
	private Button twitterButton = null;
	private Button allCategoryButton = null;
	private Button artButton = null;
	private Button businessButton = null;
	private Button cartoonButton = null;
	private Button comedyButton = null;
	private Button educationButton = null;
	private Button gameAndHobbyButton = null;
	private Button governmentButton = null;
	private Button healthButton = null;
	private Button kidAndFamilyButton = null;
	private Button musicButton = null;
	private Button newsPoliticsButton = null;
	private Button religionButton = null;
	private Button scienceButton = null;
	private Button societyButton = null;
	private Button sportButton = null;
	private Button technologyButton = null;
	private Button tvFilmButton = null;

	private Button addButton = null;
	private Button countryButton = null;

	/**
	 * Passed to the parser and used as the country part of the Locale on countryButton; onCreate
	 * reads it from the database and falls back to "US".
	 */
	private String countryCode = "";


	private EditText searchBox = null;

	public String label = "";
	public String extraValue = "";

	// スクロール状態
	public static int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	public static boolean scrollingUp = false;
	/**
	 * Starts at -1 so the first scroll-state change sees a higher position and records the
	 * direction as downward.
	 */
	private int lastFirstVisible = -1;

	// UserDB
	private PodcastDatabaseHelper dbHelper = null;

	// DB支援
	private SQLiteDatabase database = null;
	// カーソル
	private Cursor cursor = null;

	// アニメーション関連
	private long touchDownTime = 0;
	/**
	 * Set by the list's touch listener; the touch and item-click listeners both read these values
	 * to detect a right swipe.
	 */
	private long touchUpTime = 0;
	private float touchDownX = 0;
	private float touchUpX = 0;
	private float touchDownY = 0;
	private float touchUpY = 0;

	// ダイアログクローズ
	public void onDismiss(DialogInterface arg0) {
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages from the loading
	 * thread run here on the UI thread, where views can be touched safely.
	 */
	private Handler loadedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			filterByCategory("ALL");
			searchBox.setEnabled(true);
			loadingDialog.dismiss();
		}

	};

	/**
	 * Used when the fetch fails while useRemoteList is false; it shows a long toast on the UI
	 * thread.
	 */
	private Handler offlineHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(AddPodcastList.this, getResources().getString(R.string.offline_call), Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Used when the fetch fails while useRemoteList is true.
	 */
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(AddPodcastList.this, getResources().getString(R.string.faile_download_list), Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * Selects items whose getFormat() equals the code, or keeps the whole list for "ALL", then
	 * reapplies the current search text, so the category and the query always combine.
	 */
	private void filterByCategory(String categoryValue) {
		if (allPodcasts != null) {
			categoryPodcasts = new ArrayList<RadioItem>();
			if (categoryValue.equals("ALL")) {
				categoryPodcasts = allPodcasts;
			} else {
				for (int i = 0; allPodcasts.size() > i; i++) {
					// Each button passes a code that is compared with getFormat(), the category
					// type, on every item. Items whose code matches no button appear only under
					// "ALL".
					if ((allPodcasts.get(i).getFormat()).equals(categoryValue)) {
						categoryPodcasts.add(allPodcasts.get(i));
					}
				}
			}
			// Search runs after the category step because it reads categoryPodcasts.
			applySearchFilter();
			adapter = new PodcastListAdapter(this, searchResults);
			podcastList.setAdapter(adapter);
		}
	}

	@SuppressLint("DefaultLocale")
	private void applySearchFilter() {
		searchResults = new ArrayList<RadioItem>();
		// If no category list exists yet, searchResults stays empty and the list shows nothing.
		if (categoryPodcasts == null) {
			return;
		} else if (!searchBox.getText().equals("")) {
			for (int i = 0; categoryPodcasts.size() > i; i++) {
				if (categoryPodcasts.get(i).getTitle().toLowerCase().indexOf(("" + searchBox.getText()).toLowerCase()) != -1 || categoryPodcasts.get(i).getGenre().toLowerCase().indexOf(("" + searchBox.getText()).toLowerCase()) != -1) {
					searchResults.add(categoryPodcasts.get(i));
				}

			}
		}
	}

	// データを取ってくる
	void loadPodcasts() {
		// The dialog is shown before the thread starts so it stays up for the whole fetch.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.show();

		// Parsing runs off the UI thread, and its results reach the views only through the
		// handlers.
		new Thread(new Runnable() {
			public void run() {
				podcastFetcher = new NewPodcastListParser();
				allPodcasts = podcastFetcher.parse(countryCode);

				// 使用フラグがfalseの時
				if (!useRemoteList) {
					// データが取れなかった場合
					if (allPodcasts == null) {
						// On a null result, the matching toast is posted and the activity finishes
						// before loadedHandler is sent. The two branches differ only in the
						// message shown.
						offlineHandler.sendEmptyMessage(0);
						finish();
						return;
					}
				} else {
					if (allPodcasts == null) {
						errorHandler.sendEmptyMessage(0);
						finish();
						return;
					}
				}
				// Sent only after allPodcasts is assigned, so filterByCategory sees the parsed
				// list.
				loadedHandler.sendEmptyMessage(0);

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Skips the right-out animation added by finish, so a transition set just before the call is
	 * kept.
	 */
	public void closeWithoutTransition() {
		super.finish();
	}

	/**
	 * Every normal close, including a swipe or a failed load, slides out with the right-side
	 * animation.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_rss_list);
		
		// Clears any podcast left selected from a previous screen.
		PodcastManager.getInstance().setPlayer(null);

		dbHelper = new PodcastDatabaseHelper(this);
		database = dbHelper.getWritableDatabase();
		
		// The property key is used exactly as it is spelled in the database.
		countryCode = PodcastManager.getInstance().queryPropertyValue(database, "list_contry_code");
		if (countryCode == null) {
			countryCode = "US";
		}

		Toast.makeText(this, getText(R.string.add_rss_toast), Toast.LENGTH_SHORT).show();

		addButton = (Button) findViewById(R.id.user_addbtn);
		mailButton = (Button) findViewById(R.id.mailbtn);
		twitterButton = (Button) findViewById(R.id.twitterbtn);
		allCategoryButton = (Button) findViewById(R.id.category_allbtn);
		artButton = (Button) findViewById(R.id.category_artbtn);
		businessButton = (Button) findViewById(R.id.category_businessbtn);
		cartoonButton = (Button) findViewById(R.id.category_cartoonbtn);
		comedyButton = (Button) findViewById(R.id.category_comedybtn);
		educationButton = (Button) findViewById(R.id.category_educationbtn);
		gameAndHobbyButton = (Button) findViewById(R.id.category_gameandhobbybtn);
		governmentButton = (Button) findViewById(R.id.category_govermentbtn);
		healthButton = (Button) findViewById(R.id.category_healthbtn);
		kidAndFamilyButton = (Button) findViewById(R.id.category_kidandfamilybtn);
		musicButton = (Button) findViewById(R.id.category_musicbtn);
		newsPoliticsButton = (Button) findViewById(R.id.category_newspoliticsbtn);
		religionButton = (Button) findViewById(R.id.category_religionandspiritualitybtn);
		scienceButton = (Button) findViewById(R.id.category_scienceandmedicinebtn);
		societyButton = (Button) findViewById(R.id.category_societyandculturebtn);
		sportButton = (Button) findViewById(R.id.category_sportandrecreationbtn);
		technologyButton = (Button) findViewById(R.id.category_tecnologybtn);
		tvFilmButton = (Button) findViewById(R.id.category_tvandfilmbtn);
		searchBox = (EditText) findViewById(R.id.edit_search);
		countryButton = (Button) findViewById(R.id.contry_btn);
		
		// The Locale pairs the UI language with the stored country code only to get a readable
		// country name. An empty language falls back to "US".
		String lang = getResources().getConfiguration().locale.getLanguage();
		if (lang == null || lang.equals("")) {
			lang = "US";
		}
		Locale locale = new Locale(lang, countryCode);
		countryButton.setText(locale.getDisplayCountry());

		// Opens the country picker and closes this screen without its own exit animation, so the
		// left-in transition set just before the close is the one played.
		countryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(AddPodcastList.this, CountryListActivity.class);
				startActivity(intent);
				// アニメーション
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
				// 終了アニメーションなしで閉じる
				closeWithoutTransition();
			}
		});

		// Refilters only within the current category after each edit, then rebuilds the adapter.
		searchBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				applySearchFilter();
				adapter = new PodcastListAdapter(AddPodcastList.this, searchResults);
				podcastList.setAdapter(adapter);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		searchBox.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter on both key down and key up, so the box never acts
				// on it.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		mailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// メールアドレス
				Uri uri = Uri.parse("mailto:support@mail.example");
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(intent);
			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Twitter アドレス
				Uri uri = Uri.parse("https://twitter.com/#!/sample_account/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Hands the full fetched list, not the filtered one, to the add dialog.
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PodcastManager.getInstance().setPlayer(null);
				new AddPodcastDialog(AddPodcastList.this, allPodcasts).show();
			}
		});

		// Each category button passes its own code to filterByCategory; the codes are matched
		// exactly against getFormat().
		allCategoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("ALL");
			}
		});

		artButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("a");
			}
		});

		businessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("b");
			}
		});

		cartoonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("-c");
			}
		});

		comedyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("c");
			}
		});

		educationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("d");
			}
		});

		gameAndHobbyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("e");
			}
		});

		governmentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("f");
			}
		});

		healthButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("g");
			}
		});

		kidAndFamilyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("h");
			}
		});

		musicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("i");
			}
		});

		newsPoliticsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("j");
			}
		});

		religionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("k");
			}
		});

		scienceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("l");
			}
		});

		societyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("m");
			}
		});

		sportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("n");
			}
		});

		tvFilmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("o");
			}
		});

		technologyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterByCategory("p");
			}
		});

		podcastList = (ListView) findViewById(R.id.addrss_list_row);
		podcastList.setFastScrollEnabled(true);

		podcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 右スワイプなら閉じる
				if ((touchUpTime - touchDownTime) < 300 && touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				} else {
					// The item is published to PodcastManager, with its album value as the feed
					// URL, and marked ready before the info screen starts.
					Object selectedValue = podcastList.getItemAtPosition(position);
					// タップされたオブジェクトを取得
					selectedPodcast = (RadioItem) selectedValue;
					selectedPodcast.setLyrics("PC");
					PodcastManager.getInstance().setPlayer(selectedPodcast);
					PodcastManager.getInstance().setCurrentFeedUrl(selectedPodcast.getAlbum());
					PodcastManager.getInstance().setReady(true);

					// インテントでIndivitualPodcastInfoActivityを呼び出す
					Intent intent = new Intent(AddPodcastList.this, IndivitualPodcastInfoActivity.class);
					startActivity(intent);
					// アニメーション
					overridePendingTransition(R.anim.leftin, R.anim.leftout);
				}
			}
		});

		podcastList.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				// Each press zeroes the up values, so events before the finger lifts give a
				// negative X difference and cannot pass the swipe test.
				case MotionEvent.ACTION_DOWN:
					touchDownTime = 0;
					touchDownX = 0;
					touchUpTime = 0;
					touchUpX = 0;
					touchDownTime = System.currentTimeMillis();
					touchDownX = e.getX();
					touchDownY = e.getY();
					break;
				case MotionEvent.ACTION_UP:
					touchUpTime = System.currentTimeMillis();
					touchUpX = e.getX();
					touchUpY = e.getY();
					break;
				default:
					break;
				}

				// Example: down at x=40, up at x=260 after 200 ms, with 30 px vertical drift. Then
				// 200 < 300, 220 > 190 and 30 < 100, so the screen closes.
				if ((touchUpTime - touchDownTime) < 300 && touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}
				// Returning false passes the events on, so scrolling and item clicks still work.
				return false;
			}
		});

		podcastList.setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int sState) {
				scrollState = sState;
				// Direction is inferred by comparing the first visible position with the one seen
				// at the previous state change, and is left unchanged when they are equal.
				if (view.getId() == podcastList.getId()) {
					final int currentFirstVisible = podcastList.getFirstVisiblePosition();
					if (currentFirstVisible > lastFirstVisible) {
						scrollingUp = false;
					} else if (currentFirstVisible < lastFirstVisible) {
						scrollingUp = true;
					}
					lastFirstVisible = currentFirstVisible;
				}
			}
		});
		// Called last, so the list, handlers and search box exist before any loaded message
		// arrives.
		loadPodcasts();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(1, 1, 1, "");
		item.setIcon(R.drawable.settings_icon);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every menu selection opens the setup screen; the single item added above is the only one.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(this, SetupActivity.class);
		startActivity(intent);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the ready flag set when an item was tapped, then releases the dialog and the
		// database helper.
		PodcastManager.getInstance().setReady(false);
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resets the current feed URL each time the screen becomes visible, including on return
		// from the info screen.
		PodcastManager.getInstance().setCurrentFeedUrl("");
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
