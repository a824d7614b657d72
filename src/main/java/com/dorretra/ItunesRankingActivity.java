/*
 * Shows the ranking list for the category in PodCastList.pendingItem and lets the user open an
 * entry or leave the screen. loadRanking parses the category feed on a worker thread and posts
 * empty messages to Handlers that run on the main thread, where displayRankingHandler builds the
 * adapter and closes procDlg. Tapping a row resolves it to a feed on a second thread, then
 * podcastOpenHandler either opens the info screen or offers an add request built from currentItem
 * and countryCode. The touch listener records gesture times and coordinates in shared fields, and
 * the click listener reads them, so a quick rightward swipe closes the screen instead of opening a
 * row.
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.PodcastListAdapter2;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.AppFeedParser;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.model.AppListItem;
import com.dorretra.model.RadioItem;

import java.util.List;
import java.util.Locale;

public class ItunesRankingActivity extends Activity implements DialogInterface.OnDismissListener{
    /**
     * Filled by the loader thread and read by displayRankingHandler; stays null when parsing
     * yields no list.
     */
    private List<AppListItem> rankingList = null; 
    private PodcastListAdapter2 adapter;
    private ListView listView;
    /**
     * Starts as the tapped row and is then replaced by the lookup result, which may be null.
     */
    private RadioItem selectedItem = null;
    /**
     * Keeps the tapped row unchanged, so the add-request dialog still has a title after
     * selectedItem is overwritten by the lookup.
     */
    private RadioItem currentItem = null;
    private LoadingDialog procDlg;
    private TextView titleTextView = null;
    public View rootView = null;
    private boolean enabledNetwork = true;
    /**
     * Read from the stored property in onCreate, or "US" when none is stored; used by the fallback
     * lookup, the add request and the locale button.
     */
    private String countryCode = "";
    private Button localeButton = null;
    
    //DB
    private PodcastDatabaseHelper mDbHelper=null;
    private SQLiteDatabase mDb=null;
    private Cursor mCursor=null;
    
    
    // 클릭 처리를 위한 각종 변수들
    private long startTime = 0;   // 터치 시작 시간
    /**
     * Values of the current gesture; ACTION_DOWN zeroes the end values so those of an earlier
     * gesture cannot satisfy the swipe test.
     */
    private long endTime = 0;   // 터치 끝 시간
    private float startX = 0;   // 클릭 시작 x 좌표
    private float endX = 0;   // 클릭 끝 x 좌표
    private float startY = 0;   // 클릭 시작 y 좌표
    private float endY = 0;   // 클릭 끝  y 좌표
    
    private AppFeedParser parser = null;
    
    /**
     * Created while the activity is built on the main thread, so messages sent from the loader
     * thread are handled there, where the ListView may be changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler displayRankingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshList("ALL");
            procDlg.dismiss();
        }
    }; 

    private void refreshList(String displayItem){
        // A new adapter is built around the current rankingList each time the list is shown.
        adapter = new PodcastListAdapter2(this, this, rankingList, null);             
        listView.setAdapter(adapter);
    }

    private void showAddRequestDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String reason = getResources().getString(R.string.itunes_add_request) + "\n" + currentItem.getTitle();
        String yes = getResources().getString(R.string.yes);
        String no = getResources().getString(R.string.no);
        builder.setMessage(reason)
               .setCancelable(true)
               .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        try {
                            // On yes the request carries fixed placeholders for address and
                            // author, plus the tapped title, the country code and the category
                            // title; any exception is printed and the dialog closes anyway.
                            QueryParams qParams = new QueryParams();
                            qParams.put("podcastAddr", "NON_ADDRESS_REQUEST");
                            qParams.put("podcastTitle", currentItem.getTitle());
                            qParams.put("podcastAuthor", "NON AUTHOR");
                            qParams.put("podcastLocale", countryCode);
                            qParams.put("podcastCategory", PodCastList.pendingItem.getTitle());
                            RequestSender sender = new RequestSender();
                            sender.send(ItunesRankingActivity.this, qParams, "statistic/addPlus.do");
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
        AlertDialog alert = builder.create();
        alert.show();         
    }

    /**
     * Fetches the ranking off the main thread. A path without a list dismisses procDlg itself;
     * every other path ends in displayRankingHandler, which dismisses it.
     */
    private void loadRanking(){
        // 로딩 다이얼로그 생성
        procDlg = new LoadingDialog(this);
        procDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        procDlg.show();

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // With no pending category nothing is fetched, and the screen stays empty as
                // after a failed download.
                if(PodCastList.pendingItem == null){
                    downloadFailHandler.sendEmptyMessage(0);
                    procDlg.dismiss();
                }
                else{
                	parser = new AppFeedParser(PodCastList.pendingItem.getUrl());
                	if(PodCastList.pendingItem != null){
	                    rankingList = parser.parseEntries();
                	}
                    // Offline with a list, an offline toast is queued first and the list is still
                    // shown through displayRankingHandler.
                    if(!enabledNetwork) {
                        if(rankingList == null) {
                            // Without a list the screen stays empty.
                            procDlg.dismiss();
                            return;
                        }
                        offlineHandler.sendEmptyMessage(0);
                    }
                    else{
                        // Online without a list, only the failure toast is shown and the list
                        // stays unset.
                        if(rankingList == null) {
                            downloadFailHandler.sendEmptyMessage(0);
                            procDlg.dismiss();
                            return;
                        }
                    }
                    displayRankingHandler.sendEmptyMessage(0);
                } 
            }
        });
        thread.start();
    }
    
    /**
     * Calls Activity.finish directly, skipping this class's finish override, so the animation the
     * caller has just set is not replaced by the right-slide pair.
     */
    public void closeActivity(){
        super.finish();
    }
    
    // 액티비티 종료시 화면 전환 로직을 추가시킴 - 수평이동효과(좌-우)
    @Override
    public void finish(){
         super.finish();
        // Set after super.finish() so the right-slide pair replaces the default exit transition.
        overridePendingTransition(R.anim.rightout, R.anim.rightin);
    }
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title_lanking_list);

        titleTextView = (TextView)findViewById(R.id.ranking_top);
        if(PodCastList.pendingItem != null)
        	titleTextView.setText("\t" + PodCastList.pendingItem.getTitle());

        PodcastManager.getInstance().setReady(false);
        
        // DB
        mDbHelper=new PodcastDatabaseHelper(this);
        try{
            mDb=mDbHelper.getWritableDatabase();
        }catch(Exception ex){
            finish();
        }
        
        // 저장된 국가 코드 조회
        countryCode = PodcastManager.getInstance().queryPropertyValue(mDb, "list_contry_code");        
        // A missing stored country falls back to "US".
        if(countryCode == null)
        	countryCode = "US";

        listView = (ListView)findViewById(R.id.title_list_row);
        listView.setFastScrollEnabled(true);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view,
	    			final int position, long id) {
	            // Same swipe test as the touch listener, using the values from the touch that
	            // produced this click: down at x=40 and up at x=260 within 200 ms with 30 px
	            // vertical drift gives 220 > 190, so the screen closes instead of opening the row.
	            if(((endTime - startTime) < 300) && endX - startX > 190 && Math.abs(endY - startY) < 100) {
	                finish();
	            }
	            else {
	                Object listItem = listView.getItemAtPosition(position);
	                selectedItem = (RadioItem)listItem;
	                currentItem = (RadioItem)listItem;
	                // A fresh dialog covers the lookup; podcastOpenHandler dismisses it.
	                procDlg = new LoadingDialog(ItunesRankingActivity.this);
	                procDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                procDlg.show();				
	    			new Thread(new Runnable(){
	    			@Override
	    				public void run() {
	                        // Looks up by title first; if that returns nothing or an item with an
	                        // empty album, it retries with the iTunes lookup for countryCode, and
	                        // whatever results, null included, is handled on the main thread by
	                        // podcastOpenHandler.
	                        SinglePodcastParser parser = new SinglePodcastParser();
	                        String title = selectedItem.getTitle();
	    					selectedItem = parser.parseFirst(title);

	                        if(selectedItem == null || selectedItem.getAlbum().equals("")) {
	                            ITunesLookupParser lookupParser = new ITunesLookupParser(countryCode);
	    						selectedItem = lookupParser.parseByTitle(title);
	                        }
	                        podcastOpenHandler.sendEmptyMessage(0);
	    				} 
	    			}).start();
	            }				
	    	}      
	    });
	    
	    listView.setOnTouchListener(new View.OnTouchListener() {
	        @SuppressLint("ClickableViewAccessibility")
			@Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            switch(event.getAction())
	            {
	               case MotionEvent.ACTION_DOWN:
	                   startTime = 0;
	                   startX = 0;
	                   endTime = 0;
	                   endX = 0;
	                   
	                   startTime = System.currentTimeMillis();
	                   startX = event.getX();
	        	       startY = event.getY();
	        	       break;
	        	  case MotionEvent.ACTION_UP:
	        	       endTime = System.currentTimeMillis();
	        	       endX = event.getX();
	        	       endY = event.getY();
	        	       break;
	            }
	            // Checked on every event; right after ACTION_DOWN the end values are zero, so endX
	            // - startX is not positive and the test fails. Returning false lets the list keep
	            // scrolling and firing item clicks.
	            if(((endTime - startTime) < 300) && endX - startX > 190 && Math.abs(endY - startY) < 100) {
	            	finish();
	            }
	            return false;
	      }
	    });
	    
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            // Scroll state and direction go into static fields, so they can be read without
	            // this instance.
	            ItunesRankingActivity.scrollState = scrollState;

	            if( view.getId() == listView.getId() ) {
	                final int currentFirstVisibleItem = listView.getFirstVisiblePosition();
	                // Compares the first visible position with the previous one: starting from -1,
	                // a first state change at position 0 gives 0 > -1, so the direction is down;
	                // equal positions keep the previous direction.
	                if(currentFirstVisibleItem > lastFirstVisibleItem){
	                    ItunesRankingActivity.scrollDirectionIsUp = false;
	                }else if(currentFirstVisibleItem < lastFirstVisibleItem){
	                    ItunesRankingActivity.scrollDirectionIsUp = true;
	                }
	                lastFirstVisibleItem = currentFirstVisibleItem;
	            }
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){ }
	    });

        localeButton = (Button)findViewById(R.id.tr_contry_btn);
        // The button shows the country name of a Locale built from the interface language and the
        // stored code; an empty language falls back to "US".
        String language = this.getResources().getConfiguration().locale.getLanguage();
        if(language == null || language.equals(""))
        	language = "US";
        Locale locale = new Locale(language, countryCode);
        localeButton.setText(locale.getDisplayCountry());
        localeButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Leaves through closeActivity so the leftward animation set here is kept.
               Intent intent = new Intent(ItunesRankingActivity.this, CountryListActivity.class);
               startActivity(intent);
               overridePendingTransition(R.anim.leftin, R.anim.leftout);
               closeActivity();
           }
        });
        
        // Runs last, after listView is set up, because displayRankingHandler attaches the adapter
        // to it.
        loadRanking();
    }


    @SuppressLint("HandlerLeak")
    private Handler podcastOpenHandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
        	
            procDlg.dismiss();         
        	
            // The album holds the feed address handed to setCurrentFeedUrl; a null result or an
            // empty album leads to the add-request dialog for currentItem.
            if(selectedItem != null && !selectedItem.getAlbum().equals("")){

                selectedItem.setLyrics("PC");
                PodcastManager.getInstance().setCurrentFeedUrl(selectedItem.getAlbum());
                PodcastManager.getInstance().setPlayer(selectedItem);

                Intent intent = new Intent(ItunesRankingActivity.this, IndivitualPodcastInfoActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
            else{
                showAddRequestDialog();
            }
        }
    };


    @SuppressLint("HandlerLeak")
    private Handler offlineHandler = new Handler() {
        @Override 
        public void handleMessage(Message msg) {
            Toast.makeText(ItunesRankingActivity.this, getResources().getString(R.string.offline_call), Toast.LENGTH_LONG).show();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler downloadFailHandler = new Handler() {
       @Override
        public void handleMessage(Message msg) {
            Toast.makeText(ItunesRankingActivity.this, getResources().getString(R.string.faile_download_list), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Starts at -1 so the first comparison at any position counts as scrolling down.
     */
    private int lastFirstVisibleItem = -1;  // 스크롤 현재 위치 저장

    public static int scrollState = 0;       // 스크롤 상태 저장
    public static boolean scrollDirectionIsUp = false;
    
    public static String sortStatus = ""; 
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One menu item with an icon and an empty title; onOptionsItemSelected opens SetupActivity
        // for any item.
        menu.add(1, 1, 1, "").setIcon(R.drawable.settings_icon);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog still showing, then releases the database helper and cursor.
        if(procDlg != null)
            procDlg.dismiss();
        
        //DB
        if(mDbHelper != null){
            mDbHelper.close();
        }
        
        if(mCursor!=null)
            mCursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, SetupActivity.class);
        startActivity(intent);
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
