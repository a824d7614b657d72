/*
 * Shows a podcast ranking chart for the category held in PodCastList.pendingItem and the chart
 * country stored in the database. onCreate opens the database, reads the country code, sets up the
 * list listeners and then calls loadRankings. loadRankings fetches the chart on a worker thread
 * and reports back through Handlers that run on the main thread: updateHandler fills the list,
 * while failHandler and offlineHandler show toasts. Tapping a row looks up that podcast on another
 * worker thread, and detailHandler then either opens the info screen or offers to send an add
 * request. A quick rightward swipe, found by comparing touch times and positions kept in shared
 * fields, closes the screen.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.TitleRankingAdapter;
import com.dorretra.model.RadioItem;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.fetch.StatisticParser;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;

import java.util.List;
import java.util.Locale;

/**
 * Suppresses the lint warning for the anonymous Handler subclasses below, which keep a reference
 * to this activity.
 */
@SuppressLint("HandlerLeak")
public class TitleRankingActivity extends Activity implements DialogInterface.OnDismissListener {
	
	private TitleRankingAdapter adapter;
	/**
	 * Written by the loader thread and read by updateHandler on the main thread; it stays null
	 * until a fetch returns a list.
	 */
	private List<RadioItem> podcasts = null;
	/**
	 * The detail lookup replaces this with its own result, which may be null.
	 */
	private RadioItem selectedPodcast = null;
	/**
	 * Keeps the row as it was tapped, so the add-request dialog can still show its title after
	 * selectedPodcast is replaced.
	 */
	private RadioItem clickedPodcast = null;
	
	private ListView listView;
	private LoadingDialog loadingDialog;
	
	private TextView titleView				= null;
	private TextView topView				= null;
	public  View rootView					= null;
	
	//check for necessary data connection token
	private boolean online 					= true;
	
	//current locale country
	private String countryCode 				= "";
	private Button countryButton    	 	= null;
	
	private PodcastDatabaseHelper dbHelper 	= null;
	private SQLiteDatabase database 		= null;
	private Cursor cursor 					= null;

	/**
	 * Filled by the list's touch listener; both the touch listener and the item-click listener
	 * compare these values to detect a right swipe.
	 */
	private long downTime 					= 0;
	private long upTime 					= 0;

	private float downX 					= 0;
	private float upX 						= 0;

	private float downY 					= 0;;
	private float upY 						= 0;
	
	private StatisticParser fetcher 		= null;
	
	// last list scroll state and direction
    public static int scrollState 			= 0;
    public static boolean scrolledUp 		= false;
    
    public static String sharedText 		= "";
    
    /**
     * Starts at -1 so that the first scroll-state change at position 0 counts as scrolling down (0
     * > -1).
     */
    private int lastFirstVisible 			= -1;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title_lanking_list);
        
        //get title chart time view
        titleView = (TextView) findViewById(R.id.ranking_title);
        
        topView	   = (TextView) findViewById(R.id.ranking_top);
        // With no pending category, the header keeps its layout text and loadRankings fetches
        // nothing.
        if( PodCastList.pendingItem != null ) {
        	topView.setText( "\t" + PodCastList.pendingItem.getTitle() );
        }

        PodcastManager.getInstance().setReady( false );
        
        //open db
        dbHelper = new PodcastDatabaseHelper( this );
        // If the database cannot be opened, the activity is finished.
        try {
        	database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
        	finish();
        }
        
        // get current contry code
        countryCode = PodcastManager.getInstance().queryPropertyValue(database, "list_contry_code");
        if( countryCode == null ) {
            countryCode = "US";
        }
        
        // Setting up the ListView and the TextViews
        listView = (ListView) findViewById(R.id.title_list_row);
        listView.setFastScrollEnabled(true);
     
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// The touch listener returns false, so a swipe can still reach the list as a
            	// click, and the same test is repeated here. Example: down at x=50 and up at x=260
            	// within 250 ms with 40 px of vertical drift gives 210 > 190, so the screen closes
            	// instead of opening the row.
            	if (upTime-downTime < 300 && upX-downX > 190 && Math.abs(upY-downY) < 100) {
            		finish();
                } else {
                	Object listItem = listView.getItemAtPosition(position);
                	selectedPodcast = (RadioItem) listItem;
                	clickedPodcast	= (RadioItem) listItem;
                	
                	loadingDialog  = new LoadingDialog(TitleRankingActivity.this);
        	    	loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	    	loadingDialog.show();
                	
                	// parseFirst runs off the main thread; its result replaces selectedPodcast,
                	// and detailHandler carries on from there on the main thread.
                	new Thread(new Runnable () {
        	            public void run () {
        	            	SinglePodcastParser parser = new SinglePodcastParser();
        	            	selectedPodcast = parser.parseFirst( selectedPodcast.getTitle() );
        	            	detailHandler.sendEmptyMessage( 0 );
        	            }
        			}).start();
                }
            }
        });
     
        listView.setOnTouchListener(new View.OnTouchListener() {
        	
        	@Override
        	@SuppressLint("ClickableViewAccessibility")
        	public boolean onTouch(View v, MotionEvent event) {
        		switch (event.getAction()){
        		// Zeroing upX on a new press means that, for a non-negative downX, upX - downX is
        		// at most 0 until ACTION_UP arrives, so the previous gesture's up values cannot
        		// trigger the swipe.
        		case MotionEvent.ACTION_DOWN :
        			downTime = 0;
        			downX = 0;

        			upTime = 0;
        			upX = 0;

        			downTime = System.currentTimeMillis();
        			downX = event.getX();
        			downY = event.getY();

        			break;

        		case MotionEvent.ACTION_UP :
        			upTime = System.currentTimeMillis();
        			upX = event.getX();
        			upY = event.getY();

        			break;
        		}

        		// The test runs on every event, but it can pass only once ACTION_UP has stored
        		// fresh up values; returning false leaves scrolling and clicks to the ListView.
        		if (upTime-downTime < 300 && upX-downX > 190 && Math.abs(upY-downY) < 100) {
        			finish();
        		}

        		return false;
        	}
        });
  	  
  	  	listView.setOnScrollListener( new AbsListView.OnScrollListener() {

            @Override
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // implement this method if any action needs to be performed during scrolling
            }

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState) {
                // A static copy, so the last scroll state can be read without a reference to this
                // activity.
                TitleRankingActivity.scrollState = scrollState;

                // only track the ranking list view
                if (view.getId() == listView.getId()) {
                    // Get the current first visible item number of the list view
                    final int currentFirstVisibleItem = listView.getFirstVisiblePosition();

                    // Check if this first visible item number is greater than previously first visible item number i.e it is scrolled down
                    if (currentFirstVisibleItem > lastFirstVisible) {
                        scrolledUp = false;
                    }
                    // Check if this first visible item number is lesser than previously first visible item number i.e it is scrolled up
                    else if (currentFirstVisibleItem < lastFirstVisible) {
                        scrolledUp = true;
                    }
                    // The next state change compares against this position; if the position has
                    // not changed, scrolledUp keeps its previous value.
                    lastFirstVisible = currentFirstVisibleItem;
                }
            }
        });
        
      
        countryButton      = (Button) findViewById(R.id.tr_contry_btn);
        
    	Configuration config = getResources().getConfiguration();
		// The UI language is paired with the stored chart country.
		// For example, Locale("en", "US") gives a button label naming the United States in the
		// device's default language.
		String language = config.locale.getLanguage();
		// An empty language falls back to "US", which is then passed as the language part of the
		// Locale.
		if (language == null || language.equals("")) {
			language = "US";
		}
		
		Locale locale = new Locale(language, countryCode);
		
		countryButton.setText(locale.getDisplayCountry());
		countryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
        	public void onClick(View v) {
				Intent i = new Intent(TitleRankingActivity.this, CountryListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
	    		
				// Closes through finishActivity rather than finish(), so the right-out exit
				// animation does not replace the leftin/leftout transition set just above.
				finishActivity();
            }
		}); 
		
		loadRankings();
    }
    
    /**
     * Asks whether to request that the tapped title be added. It uses clickedPodcast because the
     * lookup may have set selectedPodcast to null.
     */
    private void showAddRequestDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	String str = getResources().getString(R.string.itunes_add_request) + "\n" 
    				+ clickedPodcast.getTitle();
    	
    	String strYes = getResources().getString(R.string.yes);
    	String strNo = getResources().getString(R.string.no);
    	
		builder.setMessage(str)
    	       .setCancelable(true)
    	       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The request carries a placeholder address and author, the tapped
							// title, the chart country and the pending category's title.
							QueryParams params = new QueryParams();
							params.put("podcastAddr", "NON_ADDRESS_REQUEST");
							params.put("podcastTitle", clickedPodcast.getTitle());
							params.put("podcastAuthor", "NON AUTHOR");
							params.put("podcastLocale", countryCode);
							params.put("podcastCategory", PodCastList.pendingItem.getTitle());
							
							RequestSender sender = new RequestSender();
							sender.send( TitleRankingActivity.this, params, "statistic/addPlus.do" );
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
    	    	   
    	       })
    	       .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Created on the main thread, so its messages run there. This is where the list is filled and
	 * the loading dialog closed after a successful fetch.
	 */
	private Handler updateHandler = new  Handler () {
		public void handleMessage (Message msg) {
	    	updateList ();
	    	loadingDialog.dismiss();
	    	
        }
	};
	
	private Handler offlineHandler = new  Handler () {
		public void handleMessage (Message msg) {
			Toast.makeText( TitleRankingActivity.this,
							getResources().getString(R.string.offline_call),
							Toast.LENGTH_LONG).show();
        }
	};
	
	private Handler detailHandler = new  Handler () {
		public void handleMessage (Message msg) {
			loadingDialog.dismiss();
			
			// A failed lookup (null) or an empty album value leads to the add-request dialog;
			// otherwise the album value is used as the feed URL.
			if( selectedPodcast == null || selectedPodcast.getAlbum().equals("") ) {
				showAddRequestDialog();
			} else {
				selectedPodcast.setLyrics( "PC" );
    			
	    		// The feed URL and the current item are both set in PodcastManager before the info
	    		// screen starts.
	    		PodcastManager.getInstance().setCurrentFeedUrl( selectedPodcast.getAlbum() );
    			PodcastManager.getInstance().setPlayer( selectedPodcast );
    			
				Intent i = new Intent(TitleRankingActivity.this, IndivitualPodcastInfoActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.leftin, R.anim.leftout);
			}
        }
	};
	
	private Handler failHandler = new  Handler () {
		public void handleMessage (Message msg) {
			Toast.makeText( TitleRankingActivity.this,
						getResources().getString(R.string.faile_download_list),
						Toast.LENGTH_LONG).show();
        }
	};
	
	/**
	 * Outcomes of the worker thread: a non-null list reaches updateHandler, which fills the list;
	 * a null list while online shows the failure toast and leaves the list as it was; when
	 * offline, a non-null list shows the offline toast and then still fills the list.
	 */
	private void loadRankings () {
		
		loadingDialog  = new LoadingDialog(this);
    	loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	loadingDialog.show();
		
		new Thread(new Runnable() {
            @Override
			public void run() {
            	
            	// Kept in a field so that updateList can read the parser's date range after
            	// parsing.
            	fetcher = new StatisticParser();
            	if( PodCastList.pendingItem != null ) {
            		// When there is no pending category, podcasts stays null and the null branches
            		// below leave the screen empty.
            		podcasts = fetcher.parse( PodCastList.pendingItem.getFormat(), countryCode );
            	}
            	
            	if( !online ) {
            		// A null result leaves the screen empty, with no toast.
            		if( podcasts == null ) {
            			loadingDialog.dismiss();
            			return;
            		}
            		
            		offlineHandler.sendEmptyMessage( 0 );
            	} else if( podcasts == null ) {
            		failHandler.sendEmptyMessage( 0 );
            		loadingDialog.dismiss();
            		return;
            	}
            	
            	updateHandler.sendEmptyMessage( 0 );
            }
		}).start();
	}
      
	private void updateList () {
		
		if( fetcher != null ) {
			// Shows the date range reported by the parser as the chart title.
			titleView.setText( fetcher.getDateRange() );
		}
		
		// Each load builds a new adapter that replaces the previous one.
		adapter = new TitleRankingAdapter( TitleRankingActivity.this, podcasts );
		listView.setAdapter( adapter );
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes a loading dialog that may still be open if a fetch has not finished.
		if( loadingDialog != null ) {
			loadingDialog.dismiss();
		}
		
		if( dbHelper != null ) {
			dbHelper.close();
		}
		
		if( cursor  != null ) {
			cursor.close();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
    /**
     * Calls the base finish directly, skipping the exit animation added in finish() below.
     */
    public void finishActivity() {
    	super.finish();
    }
    
    @Override
    public void finish() {
    	// Every close path, including the swipe, goes through here and plays the right-out
    	// animation.
    	super.finish();
    	overridePendingTransition(R.anim.rightout, R.anim.rightin);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One icon-only item with an empty title; onOptionsItemSelected opens SetupActivity for
		// any item without checking its id.
		MenuItem menuItem = menu.add(1, 1, 1, "");
		menuItem.setIcon( R.drawable.settings_icon );
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent( TitleRankingActivity.this, SetupActivity.class);
		startActivity(intent);
		
		return true;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		
	}
}
