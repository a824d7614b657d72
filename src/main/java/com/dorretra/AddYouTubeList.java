/*
 * Shows a list of entries that YoutubeFeedParser loads for the stored country code, and lets the
 * user add a tapped entry to the RSSLIST table as a feed. onCreate opens the database, reads the
 * country code, wires up the list, the buttons and swipe detection, then calls loadList. A worker
 * thread fills entries and sends messages to handlers that run on the UI thread, which build the
 * adapter or show a toast. Tapping an item stores it in selectedEntry and opens a confirm dialog,
 * which builds the feed address and inserts a row unless one with the same title already exists.
 */
package com.dorretra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorretra.adapter.YoutubeListAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.AddRssDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.YoutubeFeedParser;
import com.dorretra.model.RadioItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class AddYouTubeList extends Activity implements OnDismissListener {	
	private YoutubeListAdapter adapter;	
	private ListView listView;
	private YoutubeFeedParser loader;
	private List<RadioItem> entries = null;
	private RadioItem  selectedEntry = null;
	/**
	 * Passed to the parser, and it also picks the branch in loadList: when false, a successful
	 * non-null parse first shows the offline toast.
	 */
	private boolean forceRefresh=true;	
	private Button addButton = null;
	private PodcastDatabaseHelper dbHelper=null;
	private SQLiteDatabase database=null; // Database Object
	private ContentValues values =null;
	/**
	 * Kept as a field so onDestroy can close a query cursor that is still open.
	 */
	private Cursor cursor=null;
	//gesture
	private long touchDownTime = 0;
	/**
	 * Times and positions recorded by the list's touch listener and read by the swipe test in both
	 * the touch listener and the item click listener.
	 */
	private long touchUpTime = 0;
	private float touchDownX = 0;
	private float touchUpX = 0;
	private float touchDownY = 0;
	private float touchUpY = 0;	
	/**
	 * Filled from the stored property in onCreate, with "US" when none is stored; it selects the
	 * feed country and sets the country button label.
	 */
	private String countryCode="";	
	private LoadingDialog loadingDialog;	
	private Button countryButton=null;

	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there even though
	 * loadList's worker thread sends the message; it builds the adapter from entries, which the
	 * worker sets before sending.
	 */
	private Handler loadedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			adapter = new YoutubeListAdapter(AddYouTubeList.this, entries, 0);
			listView.setAdapter(adapter);		    		    
			loadingDialog.dismiss();            		
			listView.setLayoutAnimation(PodcastManager.getInstance().createFadeAnimation(200));
		}
	};

	private Handler offlineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			Toast.makeText(AddYouTubeList.this, getResources().getString(R.string.offline_call), Toast.LENGTH_LONG).show();
		}
	};

	private Handler failHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		
			Toast.makeText(AddYouTubeList.this, getResources().getString(R.string.faile_download_list), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Reads selectedEntry, so it must only be called after an item click has set it.
	 */
	private void showConfirmDialog(){
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		String message=getResources().getString(R.string.addrssintolist)+"\n"+selectedEntry.getTitle();
		String yesLabel=getResources().getString(R.string.yes);
		String noLabel=getResources().getString(R.string.no);

		builder.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(yesLabel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String encodedTitle = "";
				// Spaces, tabs and newlines are removed before URL encoding, so a title "My
				// Channel" becomes "MyChannel" in the address.
				String inTitle = selectedEntry.getTitle().replaceAll(" ", "").replaceAll("\t","").replaceAll("\n","");
				try {
					encodedTitle = URLEncoder.encode(inTitle, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				String feedUrl = "";

				// Any non-empty track number other than "2", for example "1", picks the uploads
				// address; null, empty or "2" picks the query address ordered by published date.
				if(selectedEntry.getTrackNumber() != null && !selectedEntry.getTrackNumber().equals("") && !selectedEntry.getTrackNumber().equals("2")){
					feedUrl = "http://gdata.youtube.com/feeds/base/users/" + encodedTitle + "/uploads";
				}else{
					feedUrl = "http://gdata.youtube.com/feeds/base/videos/-/" + encodedTitle + "?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2";
				}				

				//Check rss exists
				cursor=database.rawQuery("select rsstitle from RSSLIST where rsstitle = ?", new String[] {"YouTube:"+selectedEntry.getTitle()});			
				// Duplicates are detected by the stored title ("YouTube:" plus the entry title),
				// not by the address.
				if(cursor.getCount()>=1){
					cursor.moveToNext();			
					Toast.makeText( AddYouTubeList.this,getText(R.string.rssexisted) ,Toast.LENGTH_SHORT).show();
				}else{		
					//add to database
					values = new ContentValues();
					values.put("rsstitle","YouTube:"+selectedEntry.getTitle()); // DB Column rsstitle
					// A null or empty genre is replaced on the entry itself by a run of spaces
					// before it is stored as the subtitle.
					if(selectedEntry.getGenre()==null || selectedEntry.getGenre().equals("")){
						selectedEntry.setGenre("                     ");
					}
					values.put("rsssubtitle", selectedEntry.getGenre()); // DB Column rsssubtitle			        
					values.put("addr", feedUrl); // DB Column addr
					values.put("typerss","UT"); // DB Column typerss
					// videotype is left unset when the track number is null or empty.
					if(selectedEntry.getTrackNumber()!=null && !selectedEntry.getTrackNumber().equals("")){
						values.put("videotype",selectedEntry.getTrackNumber());
					}
					database.insert("RSSLIST", null, values);
					Toast.makeText( AddYouTubeList.this,getText(R.string.added) ,Toast.LENGTH_SHORT).show();				 
				}
				// Closed on both branches; keeping it in the field also lets onDestroy close it.
				cursor.close();
			}
		})
		.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}	

	@Override
	public void onDismiss(DialogInterface arg0) {
	}

	/**
	 * Shows the loading dialog on the calling thread, then parses on a new thread and routes the
	 * results through the handlers.
	 */
	void loadList() {	
		loadingDialog=new LoadingDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.show();
		Thread load = new Thread(new Runnable() {
			@Override
			public void run() {		
				loader = new YoutubeFeedParser(AddYouTubeList.this, forceRefresh,countryCode);
				// When parseFeed returns false, only the loading dialog is dismissed and no toast
				// is shown.
				if (loader.parseFeed()) {
					entries = loader.getItems(1);
					// With forceRefresh false, a null list returns quietly, otherwise the offline
					// toast is queued before the list is shown; with it true, a null list shows
					// the failure toast instead.
					if (!forceRefresh) {
						if(entries == null) {
							loadingDialog.dismiss();
							return;
						}
						offlineHandler.sendEmptyMessage(0);
					} else if(entries == null){
						failHandler.sendEmptyMessage(0);					
						loadingDialog.dismiss();
						return;
					}
					// Reached only with a non-null entries list, which loadedHandler turns into
					// the adapter.
					loadedHandler.sendEmptyMessage(0);
				}else{
					if(loadingDialog!=null){
						loadingDialog.dismiss();
					}
				}
			}
		});
		load.start();
	}

	/**
	 * Ends the activity without the slide transition that finish adds.
	 */
	public void finishWithoutAnimation() {
		super.finish();
	}

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.add_youtube_rss_list);	
		dbHelper = new PodcastDatabaseHelper(this);
		database = dbHelper.getWritableDatabase(); // OPEN DB		
		// Uses the database that stays open until onDestroy closes the helper.
		countryCode=PodcastManager.getInstance().queryPropertyValue(database, "list_contry_code");
		if(countryCode==null){
			countryCode="US";
		}
		Toast.makeText( AddYouTubeList.this,getText(R.string.add_rss_toast) ,Toast.LENGTH_SHORT).show();
		addButton=(Button)findViewById(R.id.youtube_addbtn);
		addButton.setOnClickListener(new View.OnClickListener() {            
			public void onClick(View v) {
				new AddRssDialog(AddYouTubeList.this).show();
			}
		});
		listView = (ListView) findViewById(R.id.addrss_list_row);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// a swipe gesture closes the screen instead of selecting the item
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				} else {
					Object o = listView.getItemAtPosition(position); 
					selectedEntry = (RadioItem) o;
					selectedEntry.setLyrics("PC");
					showConfirmDialog();						
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Zeroing the up time and X on each press keeps the swipe test false until the
				// finger lifts, because up X minus down X is then negative. Example: a press at
				// x=20 released at x=250 within 300 ms, with under 100 px of vertical movement,
				// gives 230 > 190, so the screen closes.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownTime = 0;
					touchDownX = 0;
					touchUpTime = 0;
					touchUpX = 0;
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
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}
				// Returning false leaves the event to the list, so taps still reach the item click
				// listener, which repeats the same test with the values still held.
				return false;
			}
		});	
		countryButton=(Button)findViewById(R.id.ut_contry_btn);	
		//set label		
		String deviceLang=getResources().getConfiguration().locale.getLanguage();
		if(deviceLang==null || deviceLang.equals("")){
			deviceLang="US";
		}
		// The button shows the stored country's name in the device language; for example, country
		// "DE" with language "en" gives "Germany".
		Locale countryLocale=new Locale(deviceLang,countryCode);
		countryButton.setText(countryLocale.getDisplayCountry());			
		//add click listener
		countryButton.setOnClickListener(new View.OnClickListener() {             
			public void onClick(View v) {
				Intent i=new Intent(AddYouTubeList.this,CountryListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
				// This screen finishes without its own exit transition, so the leftin/leftout
				// transition just set stays in effect.
				finishWithoutAnimation();								
			}
		});

		loadList();
	}	

	/**
	 * Adds a single untitled item with the settings icon.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {		
		menu.add(1, 1, 1, "").setIcon(R.drawable.settings_icon);
		return super.onCreateOptionsMenu(menu);		
	}

	/**
	 * Every menu selection opens SetupActivity, whichever item was chosen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {		
		Intent settingsActivity =new Intent(this,SetupActivity.class);
		startActivity(settingsActivity);
		return true;		
	}

	@Override
	public void onStop() {
		super.onStop();
	}	

	/**
	 * Releases the loading dialog, the database helper and any cursor left over from the confirm
	 * dialog.
	 */
	public void onDestroy(){
		super.onDestroy();
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}
		if(dbHelper!=null){
			dbHelper.close();
		}
		if(cursor!=null){
			cursor.close();
		}
	}
}
