/*
 * Lists the video items of one podcast and hands a chosen item to another app through an
 * ACTION_VIEW intent. onCreate posts an ongoing notification, finds the podcast in the launching
 * intent's "MyClass" parcelable or in PodCastList's current item, and uses its sample rate to
 * decide whether videos exist. It then sets up click, long-click and swipe handling and calls
 * loadVideos. loadVideos fetches the items on a worker thread with PodcastLoader and reports back
 * through Handlers on the main thread; the items list and the podcast fields are shared between
 * that thread and the handlers. The notification is removed again in onDestroy.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.FileListAdapter2;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.DownloadInfo;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.PodcastLoader;
import com.dorretra.service.MusicService;

import java.util.List;

/**
 * Suppresses the lint warning for the anonymous Handler subclasses, which keep a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class VideoList extends Activity implements DialogInterface.OnDismissListener {

	public final int mode = 0;

	private List<DownloadInfo> items = null;
	private DownloadInfo selectedItem = null;

	private ListView listView;
	private FileListAdapter2 adapter;
	private LoadingDialog loadingDialog;

	private PodcastLoader fetcher;
	private  MediaInfo podcast = null;
	/**
	 * Holds a clone of PodCastList's current item, used when a later lookup of that item returns
	 * null.
	 */
	private  MediaInfo podcastCopy = null;

	public  View rootView = null;
	
	private boolean hasVideos = false;
	private String displayTitle = "";
	private TextView titleView;
	
	/**
	 * Filled by the touch listener and compared in both the touch listener and the item-click
	 * listener to detect a right swipe.
	 */
	private long downTime = 0;
	private long upTime = 0;

	private float downX = 0;
	private float upX = 0;

	private float downY = 0;;
	private float upY = 0;
	
	/**
	 * A fixed id, so each call to showNotification replaces the same notification rather than
	 * adding another.
	 */
	private final int notificationId = 1;
	
	private Notification notification;
	private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private CharSequence appName, squeakText;
    
    // this is where I did the notification declaration
    public void showNotification() {
        // get a hold of the manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // this just stores the words
        squeakText = getText(R.string.squeak);
        // the app name is used as the ticker text
        appName = getText(R.string.app_name);
        // and this what time it is
        long when = System.currentTimeMillis();
        // now the notification
        notification = new Notification(R.drawable.ic_launcher, appName, when);
        // last but not least, the intent!
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, VideoList.class), 0);
        // keep the notification from being cleared
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // and we send it off
        notificationManager.notify(notificationId, notification);
    }
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist);
        this.titleView   = (TextView) findViewById(R.id.videotitle);
        
        listView    = (ListView) findViewById(R.id.VideoListView);
		
		// Posted before the podcast is resolved, so it appears even if this screen closes at once;
		// onDestroy removes it.
		showNotification();
		
		Bundle bundle = getIntent().getExtras();
		
		// getExtras returns null when the intent has no extras, and the resulting
		// NullPointerException is caught to fall back to PodCastList's current item.
		try {
			this.podcast = (MediaInfo) bundle.getParcelable("MyClass");
		} catch ( NullPointerException e ) {
			this.podcast = PodCastList.getCurrentItem();
			try {
				if( this.podcast != null ) this.podcastCopy = (MediaInfo) podcast.clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		}
		
		// Reached when the extras had no "MyClass" entry. The lookup is repeated, and the clone
		// made in the catch block above is used if this lookup returns null.
		if( this.podcast == null ) {
			this.podcast = PodCastList.getCurrentItem();
			
			try {
				if( this.podcast != null ) this.podcastCopy = (MediaInfo) podcast.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			
			if( this.podcast == null ) this.podcast = this.podcastCopy;
		}
		
		// With no podcast from any source, the process exits with status 1.
		if( podcast == null )
			System.exit(1);
		
		// A zero sample rate (offline) is treated as having no videos: the screen closes, and the
		// load below still shows the offline notice.
		if( podcast.getSampleRate() == 0 ) {
			hasVideos = false;
		} else {
			hasVideos = true;
		}
		
		if( !hasVideos )
			finish();
		
		// Setting up the ListView and the TextViews
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	// A tap that ended a fast right swipe closes the screen instead. Example: a 220 px
		    	// move to the right in 200 ms with 30 px of vertical drift passes all three tests.
		    	if (upTime-downTime < 300 && upX-downX > 190 && Math.abs(upY-downY) < 100) {
	            	finish();
	            } else {
	                	
	                Object listItem = listView.getItemAtPosition(position);
		                	
        			selectedItem = (DownloadInfo) listItem;
        			
        			// Long names are cut to 26 characters plus "..": a 30-character name is shown
        			// as 28 characters.
        			if( selectedItem.getName().length() > 27 ) {
	                	displayTitle = selectedItem.getName().substring( 0, 26 ) + "..";
	                } else {
	                	displayTitle = selectedItem.getName();
	                }
        			
	                titleView.setText( displayTitle );
	                
	                Intent intent = null;
	                // The cover URL is used when it is non-empty, otherwise the album value; the
	                // music service is stopped before the viewer starts.
	                if( !selectedItem.getCoverUrl().equals( "" ) ) {
	                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse( selectedItem.getCoverUrl() ) );
	                } else {
	                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse( selectedItem.getAlbum() ) );
	                }
		            stopService(new Intent(VideoList.this, MusicService.class));
		    	    startActivity( intent );
			    	overridePendingTransition(R.anim.leftin, R.anim.leftout);
	            }
		    }
		});
		 
		// A long click always opens the album value and ignores the cover URL. Returning true
		// keeps a normal click from following.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		    			                	
                Object listItem  = listView.getItemAtPosition(position);
	                	
    			selectedItem = (DownloadInfo) listItem;
    			
    			// Here the cut is shorter: a 25-character name is shown as its first 20 characters
    			// plus "..".
    			if( selectedItem.getName().length() > 21 ) {
                	displayTitle = selectedItem.getName().substring( 0, 20 ) + "..";
                } else {
                	displayTitle = selectedItem.getName();
                }
    			
                titleView.setText( displayTitle );
                
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( selectedItem.getAlbum() ) );
	            stopService(new Intent(VideoList.this, MusicService.class));
	    	    startActivity( intent );
		    	overridePendingTransition(R.anim.leftin, R.anim.leftout);
                
                return true;
		    }
		});
		
		listView.setOnTouchListener(new View.OnTouchListener() {
		    
			@Override
		    @SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
		        
		        switch (event.getAction()){
		            case MotionEvent.ACTION_DOWN :
		                // Zeroing upX means that, for a non-negative downX, upX - downX is at most
		                // 0 until ACTION_UP arrives, so a previous gesture cannot trigger the
		                // swipe.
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

		        // Evaluated on every event, but it can pass only after ACTION_UP; returning false
		        // leaves scrolling and clicks to the ListView.
		        if (upTime-downTime < 300 && upX-downX > 190 && Math.abs(upY-downY) < 100) {
		            finish();
		        }

		        return false;
		    }
		});
		
		loadVideos();
    }
    
    /**
     * Outcomes of the worker thread: with no videos, the screen is finished, and a non-null list
     * still shows the offline toast and fills the list; with videos but a null list, the failure
     * toast shows and the screen is finished; otherwise updateHandler fills the list.
     */
    void loadVideos() {
		
		loadingDialog  = new LoadingDialog(this);
    	loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	loadingDialog.show();
		
		new Thread(new Runnable () {
            public void run () {
            	// The loader is given the artist value, this activity, the hasVideos flag and the
            	// podcast itself; getItems is then called with the podcast's bitrate.
            	fetcher = new PodcastLoader(podcast.getArtist(), VideoList.this, hasVideos, podcast );

            	// load the video items of this podcast
            	items = fetcher.getItems( podcast.getBitrate() );
            	if( !hasVideos ) {
            		finish();
            		if( items == null ) return;
            		
            		offlineHandler.sendEmptyMessage( 0 );
            	} else if( items == null ) {
            		failHandler.sendEmptyMessage( 0 );
            		finish();
            		return;
            	}
            	
            	updateHandler.sendEmptyMessage( 0 );
            }
		}).start();
	}

	/**
	 * Runs on the main thread, builds the adapter from the shared items list and closes the
	 * loading dialog.
	 */
	private Handler updateHandler = new  Handler () {
		public void handleMessage (Message msg) {
			adapter = new FileListAdapter2(VideoList.this, items, hasVideos, podcast );
			listView.setAdapter( adapter );
			
			loadingDialog.dismiss();
        }
	};
	
	private Handler offlineHandler = new  Handler () {
		public void handleMessage (Message msg) {
			Toast.makeText( VideoList.this,
							getResources().getString(R.string.offline_call), Toast.LENGTH_LONG).show();
        }
	};
	
	private Handler failHandler = new  Handler () {
		public void handleMessage (Message msg) {
			Toast.makeText( VideoList.this,
						getResources().getString(R.string.faile_download_list), Toast.LENGTH_LONG).show();
        }
	};
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		if( loadingDialog != null ) {
			loadingDialog.dismiss();
		}
		// cancelAll removes every notification this app has posted, including the one shown in
		// onCreate.
		notificationManager.cancelAll();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
    @Override
    public void finish() {
    	super.finish();
    	// Every close path, including the swipe and the worker thread's finish calls, plays the
    	// right-out animation.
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
		Intent intent = new Intent( VideoList.this, SetupActivity.class);
		startActivity(intent);
		
		return true;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		
	}
}
