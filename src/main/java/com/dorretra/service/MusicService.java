/*
 * Plays podcast episodes through one static MediaPlayer and offers its controls in four places: a
 * notification, a window over the lock screen, a draggable floating panel, and an AIDL binder.
 * onStartCommand posts to startHandler. That handler sets the current item's path on a worker
 * thread, then prepares and starts the player and begins a one-second timerHandler chain. Each
 * tick saves the position to the TIMER table, counts play time, runs the sleep timer and stops the
 * service once no player is left. onCreate copies the playlist, index and item from Mp3List
 * statics, and completionListener walks that list in the direction set by the continue-play
 * property. Receivers and a phone-state listener pause or resume playback on screen, headset and
 * call events.
 */
package com.dorretra.service;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dorretra.Mp3List;
import com.dorretra.R;
import com.dorretra.aidl.Mp3Controller;
import com.dorretra.broadcastreceiver.RemoteControlReceiver;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.model.DownloadInfo;

/**
 * The player is always given completionListener, so this class's own onCompletion runs only when
 * playNextTrack or restartAtSavedPosition call it directly.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
	
	
	/**
	 * headsetReceiver is registered in onCreate and unregistered in onDestroy; both are checked
	 * for null before unregistering.
	 */
	private BroadcastReceiver extraReceiver = null, headsetReceiver = null;
	
	private LayoutInflater inflater;
	/**
	 * The lock-screen view is inflated once in onCreate and then added and removed through this
	 * manager by showLockScreen and hideLockScreen.
	 */
	public WindowManager windowManager;	
	public View lockScreenView;
	/**
	 * Mp3List's episode list; currentIndex reads an item from it by position.
	 */
	private ListView playlistView;
	
	/**
	 * Static so the static controls and the binder can reach it. Null means there is no player,
	 * and timerHandler treats that as the signal to stop the service.
	 */
	public static MediaPlayer mediaPlayer = null;
	public static String podcastTitle = null;
	/**
	 * Set by the notification and panel pause toggles; completionListener resumes at the saved
	 * position only while this is false.
	 */
	public static boolean userPaused = false; 
	public static Notification notification = null;
	private static NotificationManager notificationManager;
	static RemoteViews notificationView;
	/**
	 * When set, the next playing tick reads the sleep property in minutes and turns it into a
	 * seconds countdown.
	 */
	public static boolean sleepTimerPending = false; 
	/**
	 * Position in ms copied on every playing tick; the ten-second seeks use it only to test for
	 * zero.
	 */
	static int currentPosition = 0;
	static PendingIntent contentIntent  = null;
	
	private ScreenReceiver screenReceiver;
	private AudioManager		audioManager;
	
	public final float duckVolume = 0.1f;
	private DownloadInfo currentItem = null;
	private boolean hudShown = false;
	/**
	 * Set by togglePlayback and cleared on restart; CallStateListener does not resume after a call
	 * while this is true.
	 */
	public static boolean pausedByUser = false; 
	
 	/**
 	 * Formatted total duration followed by " - ", built when playback starts; the panel shows this
 	 * prefix plus the current time.
 	 */
 	private String positionPrefix = "";
 	/**
 	 * Copied from Mp3List in onCreate and stepped by completionListener. While the player is not
 	 * playing, a value outside 0 to playlistSize-1 makes the tick stop the service.
 	 */
 	private int currentIndex = -1; 
	private int playlistSize = 0;

	enum PlaybackState {Retrieving, Stopped, Preparing, Playing, Paused};
	enum AudioFocusState {NoFocusNoDuck, NoFocusCanDuck, Focused};
	enum FocusChangeReason{UserRequest, FocusLoss};
	
	/**
	 * startPlayback starts the player only in Retrieving. Here only onDestroy and the Paused
	 * branch of startPlayback assign it.
	 */
	PlaybackState playState = PlaybackState.Retrieving;
	/**
	 * Becomes true after the first successful start and lets later startPlayback calls go on when
	 * prepare throws.
	 */
	boolean playbackStarted = false;
	
	Uri currentUri = null;
	FocusChangeReason focusReason = FocusChangeReason.UserRequest;
	AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;
	String currentTitle = "";
	boolean stopRequested = false;
	/**
	 * Property key whose value is read as whole minutes.
	 */
	private String sleepTimerKey = "KILLTIMER";
	/**
	 * Seconds left, decremented once per playing tick. From 0 it drops to -1 and stays there. A
	 * 5-minute setting gives 300, and the process exits on the tick that brings it to 1, which is
	 * 299 playing ticks later.
	 */
	private int sleepCountdown = 0;
	/**
	 * Playing seconds counted by the tick; reset after a score is sent or when a new player
	 * starts.
	 */
	private int playTicks = 0;
	/**
	 * Last nonzero position, kept so a finished or reset player reading 0 does not overwrite it;
	 * used to resume after an early completion.
	 */
	private int lastPosition = -1;
	
	private ImageView emptyImageView;
	private WindowManager.LayoutParams hudLayoutParams;
	private LayoutInflater hudInflater;
	private Instrumentation instrumentation;
	private TextView positionText;
	private static Button pauseButton;
	private Button rewindButton, forwardButton, expandButton, closeButton;
	private View hudView;
	private WindowManager hudWindowManager;
	/**
	 * Full panel size saved before collapsing and the collapsed button size, so expanding can
	 * restore the size and offset.
	 */
	private int savedHudWidth = 0;
	private int savedHudHeight = 0;
	private int collapsedWidth = 0;
	private int collapsedHeight = 0;
	Display display;
	
	/**
	 * Removes any earlier copy first so the view is never added twice. TYPE_SYSTEM_ERROR with
	 * FLAG_NOT_FOCUSABLE puts it above the keyguard without taking key focus. Any exception from
	 * addView is swallowed, and hudShown stays true.
	 */
	private void showLockScreen(int gravity, int width, int height)
	  {
	    hideLockScreen();
	    this.hudShown = true;
	    Logger.log("DUER", "Phone gravity~~" + gravity, width, height);
	    try
	    {
	      WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	      params.gravity = gravity;
	      this.windowManager.addView(this.lockScreenView, params);
	      return;
	    }
	    catch (Exception e)
	    {
	    }
	  }
	
	/**
	 * Runs after completionListener has moved currentIndex. It clears the finished episode's saved
	 * time, loads the new item into a fresh player and starts it through togglePlayback.
	 */
	private void playNextTrack(MediaPlayer mp){
		try {
			// Uses the finished item, so this must run before currentItem is replaced below.
			DatabaseManager.getDatabase(MusicService.this).execSQL("UPDATE TIMER SET timer = 0 where podtitle = ? and filetitle = ?", new Object[] { podcastTitle, currentItem.getName() });
		} catch (Exception e) {
			e.printStackTrace();
		} 
    	if(playlistView != null){
    		currentItem = (DownloadInfo) playlistView.getItemAtPosition(currentIndex);
    		// A new player has no listener, so completionListener is attached again; playTicks
    		// restarts the score count for the new episode.
    		mediaPlayer.release();
    		mediaPlayer = new MediaPlayer();
    		playTicks = 0;
    		mediaPlayer.setOnCompletionListener(completionListener);
    		mediaPlayer.reset();
     		try{	        			
     			// In modes 1 and 2 an item passes only when getDuration() returns 1 and its album
     			// path does not start with "http", case-insensitively.
     			if(getPlayMode() == 1 || getPlayMode() == 2 ){
     				if(currentItem.getDuration() == 1){
     					if(!currentItem.getAlbum().toLowerCase().startsWith("http")){
     						mediaPlayer.setDataSource(currentItem.getAlbum());	
     						mediaPlayer.prepare();
     						if(Mp3List.progressBar != null)
     							Mp3List.progressBar.setMax(mediaPlayer.getDuration());
     					}else{
     						// Calls this class's own onCompletion, not completionListener. The
     						// player is released and the pending tick removed, which ends the
     						// automatic sequence instead of skipping further.
     						onCompletion(mp);
     						return;
     					}        					
     				}else{ 
     					onCompletion(mp);
     					return;
     				}
     			}else{ 
     				mediaPlayer.setDataSource(currentItem.getAlbum());
 					mediaPlayer.prepare();
 					if(Mp3List.progressBar != null)
 						Mp3List.progressBar.setMax(mediaPlayer.getDuration());
     			}
 			}catch (Exception e) {
 				// A failure to set the source or prepare is only printed; the item is still marked
 				// played and togglePlayback is still called.
 				e.printStackTrace();
 			}
    		// Marks the new episode played with 'Y', both in the TIMER row and on the in-memory
    		// item.
    		DatabaseManager.getDatabase(MusicService.this).execSQL("UPDATE TIMER SET playflag = 'Y' where podtitle = ? and filetitle = ?", new Object[] { podcastTitle, currentItem.getName() });
     		currentItem.setFlag("Y");
     		// The freshly prepared player is not playing, so this starts it and clears
     		// pausedByUser.
     		togglePlayback(currentItem.getAlbum(), null, currentItem);
    	}
	}
	
	/**
	 * Reloads the item at the current index into a fresh player, starts it and seeks to
	 * lastPosition. completionListener uses it when completion fires well before the end.
	 */
	private void restartAtSavedPosition(MediaPlayer mp){
    	if(playlistView != null){
    		currentItem = (DownloadInfo) playlistView.getItemAtPosition(currentIndex);
    		mediaPlayer.release();
    		mediaPlayer = new MediaPlayer();
    		playTicks = 0;
    		mediaPlayer.setOnCompletionListener(completionListener);
    		mediaPlayer.reset();
     		try{	        			
     			if(getPlayMode() == 1 || getPlayMode() == 2 ){
     				if(currentItem.getDuration() == 1){
     					if(!currentItem.getAlbum().toLowerCase().startsWith("http")){
     						mediaPlayer.setDataSource(currentItem.getAlbum());	
     						mediaPlayer.prepare();
     						if(Mp3List.progressBar != null)
     							Mp3List.progressBar.setMax(mediaPlayer.getDuration());
     					}else{
     						onCompletion(mp);
     						return;
     					}        					
     				}else{ 
     					onCompletion(mp);
     					return;
     				}
     			}else{ 
     				mediaPlayer.setDataSource(currentItem.getAlbum());
 					mediaPlayer.prepare();
 					if(Mp3List.progressBar != null)
 						Mp3List.progressBar.setMax(mediaPlayer.getDuration());
     			}
 			}catch (Exception e) {
 				e.printStackTrace();
 			}
     		// Starts before seeking. The mode checks match playNextTrack, so a rejected item
     		// releases the player instead of restarting it.
     		mediaPlayer.start();
     		pausedByUser = false;
     		mediaPlayer.seekTo(lastPosition);
    	}
	}
	
	// 1 and 10 move up the list, 2 and 20 move down; 1 and 2 only play downloaded files
	private int getPlayMode() {
		int upDown = 0;
		String upDownCheck = "";
		try {
			upDownCheck = PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(MusicService.this), PodcastManager.continuePlayKey);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(upDownCheck != null && !upDownCheck.equals("")){
			if(upDownCheck.equals(PodcastManager.downValue)){
				upDown = 20; 
			}else if(upDownCheck.equals(PodcastManager.upValue)){
				upDown = 10; 
			}else if(upDownCheck.equals(PodcastManager.downFileValue)){
				upDown = 2; 
			}else if(upDownCheck.equals(PodcastManager.upFileValue)){
				upDown = 1; 
			}
		}
		return upDown;
	}
	
	/**
	 * Static, for the lock-screen pause image. It swaps the notification's pause icon and reposts
	 * notification 1 before pausing or starting. It needs an earlier showNotification, or the
	 * notification fields are still null.
	 */
	public static void togglePlayPause() {
		if(mediaPlayer != null) {	
			if(mediaPlayer.isPlaying()){
				notificationView.setImageViewResource(R.id.servce_pause,R.drawable.btn_streamstream);
				notification.contentView = notificationView;
				notification.contentIntent  = contentIntent;
				notificationManager.notify(1,notification);
				userPaused = true;
				mediaPlayer.pause();
			}else{
				notificationView.setImageViewResource(R.id.servce_pause, R.drawable.pause_change);
				notification.contentIntent = contentIntent;
				notification.contentView = notificationView;
				notificationManager.notify(1,notification);
				userPaused = false;
				mediaPlayer.start();
			}
		}
	}
	
	/**
	 * Acts only while playing. When the last tick recorded 0 or less it jumps to the start;
	 * otherwise it seeks 10,000 ms back from the live position, for example from 65,000 to 55,000.
	 */
	public static void rewindTenSeconds() {
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			if (currentPosition <= 0) mediaPlayer.seekTo(0);
			else mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
		}
	}
	
	/**
	 * Uses the same zero check as rewind, so a press before any tick has recorded a position also
	 * seeks to 0 rather than forward.
	 */
	public static void forwardTenSeconds() {
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			if (currentPosition <= 0) mediaPlayer.seekTo(0);
			else mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 10000);
		}
	}
	
	/**
	 * Static stop for outside callers. It clears the shared reference, so the next timerHandler
	 * tick sees null and stops the service. Exceptions are printed.
	 */
	public static void stopPlayback() {
		try {
			if(mediaPlayer != null) mediaPlayer.stop();
			notificationManager.cancelAll();
			mediaPlayer = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * removeView throws when the view is not attached, and that is swallowed. So this can be
	  * called whether or not the view is shown, as showLockScreen does first.
	  */
	 private void hideLockScreen()
	  {
	    this.hudShown = false;
	    try
	    {
	      this.windowManager.removeView(lockScreenView);
	      return;
	    }
	    catch (Exception e)
	    {
	    }
	  }

	 /**
	  * Posts one score point for the current episode to statistic/scorePlus.do. The request
	  * carries sanitized podcast and episode names, the locale's country and the stored country
	  * and city properties. The tick calls it every 600 playing seconds for items whose duration
	  * field is 0.
	  */
	 private void sendScoreStatistic(){
			try {
				QueryParams params = new QueryParams();
        		params.put("podcastTitle", PodcastManager.getInstance().sanitizeFileName(currentItem.getDescription()));
        		params.put("episodeTitle", PodcastManager.getInstance().sanitizeFileName(currentItem.getName()));
        		params.put("locale", getResources().getConfiguration().locale.getCountry());
        		params.put("score", "1");
        		params.put(PodcastManager.countryNameKey, PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(MusicService.this), PodcastManager.countryNameKey) );
        		params.put(PodcastManager.cityNameKey, PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(MusicService.this), PodcastManager.cityNameKey) );
        		new RequestSender().send(MusicService.this, params, "statistic/scorePlus.do");
			}catch (Exception e) {
				e.printStackTrace();
			}
	}
	 
	/**
	 * Binding clients get the RemoteBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	RemoteBinder binder = new RemoteBinder();
	/**
	 * Maps the AIDL calls onto this code: play toggles pause and updates the panel's pause button,
	 * pause seeks 10 s back, next seeks 10 s forward, and previous shows the floating panel.
	 */
	public class RemoteBinder extends Mp3Controller.Stub {
		@Override
		public void play() {
			if(mediaPlayer != null) {	
				if(mediaPlayer.isPlaying()){
					// pauseButton is static and set in onCreate, so this needs the service to have
					// been created.
					pauseButton.setBackgroundResource(R.drawable.btn_streamstream);
					mediaPlayer.pause();
				}else{
					mediaPlayer.start();
					pauseButton.setBackgroundResource(R.drawable.pause_change);
				}
			}
		}

		@Override
		public void pause() {
			if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
				if (currentPosition <= 0) mediaPlayer.seekTo(0);
				else mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
			}
		}

		@Override
		public void next() {
			if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
				if (currentPosition <= 0) mediaPlayer.seekTo(0);
				else mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 10000);
			}
		}
		
		@Override
		public void previous() {
			showFloater();
		}
	};
 	
	/**
	 * Shows the panel only when the "floater_checker" property is non-empty, not "??" and not
	 * "no", and the panel is not already shown. On Android M and later it also needs overlay
	 * permission, or nothing happens.
	 */
	public void showFloater() {
		String result = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "floater_checker");
		if(result != null && !result.equals("") && !result.equals("??") && !result.equals("no") && ! floaterShown){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(Settings.canDrawOverlays(this)) {
					hudWindowManager.addView(hudView, hudLayoutParams);
					floaterShown = true;
				}
			}else{
				hudWindowManager.addView(hudView, hudLayoutParams);
				floaterShown = true;
			}
		}
	}
	
	/**
	 * Set after addView. onDestroy removes the panel only when this is true. The close button only
	 * hides the panel, so this stays true and showFloater will not add it again.
	 */
	private boolean floaterShown = false;
	
	@SuppressLint("HandlerLeak")
	private Handler startHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			new Thread(new Runnable() {
				public void run() {
					synchronized (this) {
						try {
							// When the player already has a source this throws and is only
							// printed; startPlayback then decides from tryPrepare and
							// playbackStarted.
							mediaPlayer.setDataSource(currentItem.getAlbum());
						} catch (Exception e) {
							e.printStackTrace();
						}
						startPlayback();
						// A later start command keeps the one tick chain, not a second one.
						timerHandler.removeMessages(0);
						// timerHandler was created with the service on the main thread, so its
						// ticks run there even though they are sent from this worker thread.
						timerHandler.sendEmptyMessageDelayed(0, 10);
					}
				}
			}).start();
		}
	};

	
	/**
	 * Leaves the foreground, removes the pending tick and cancels all notifications. With replay
	 * true it also stops, resets, releases and clears the player.
	 */
	void releasePlayer(boolean replay) {
		stopForeground(true);
		if(timerHandler != null) timerHandler.removeMessages(0);
		if (replay && mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		notificationManager.cancelAll();
	}

	
	/**
	 * Synchronous prepare. It returns false on any exception, including a null player or one that
	 * is already prepared or playing.
	 */
	boolean tryPrepare() {
		boolean success = true;
		try {
			mediaPlayer.prepare();
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	void startPlayback() {
		// A player that already plays fails to prepare again and goes on. A new one whose source
		// could not be set or prepared, or that has no item, is released, and the next tick stops
		// the service.
		if (!tryPrepare() && !playbackStarted) {
			releasePlayer(true);
			return;
		}
		// showNotification reads currentItem's name, so a start needs a non-null item.
		showNotification(currentTitle);
		if (playState == PlaybackState.Retrieving) {
			currentUri = null;
			playbackStarted = true;
			// Recreates the player when an earlier release left it null.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(completionListener);
			}
			playTicks = 0;
			// completionListener ignores completions while this is 0, so nothing advances before
			// the first real start.
			playSessionCount++;
			mediaPlayer.start();
			try{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PlaybackParams params = new PlaybackParams();
					// The stored speed has its "x" removed before parsing, so a value such as
					// "1.5x" becomes 1.5. A parse failure is printed and the default speed stays.
					params.setSpeed(Float.valueOf(PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(MusicService.this), "play_speed").replace("x", "")));
					mediaPlayer.setPlaybackParams(params);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(currentItem != null){
				// Resumes 300 ms past the saved position, for example 120,000 becomes 120,300.
				mediaPlayer.seekTo(currentItem.getPosition() + 300);
				positionPrefix = PodcastManager.getInstance().formatTime(mediaPlayer.getDuration()) 	+ " - ";
			}
		}	
		else if ((playState != PlaybackState.Stopped) &&
				(playState == PlaybackState.Paused)) {
			playState = PlaybackState.Playing;
			showNotification(currentTitle);
		}
	}
	
	/**
	 * Reached only by direct calls; it releases the player and removes the tick.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer(true);
	}
	

	@SuppressLint("HandlerLeak")
	private Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// With no player left it ends the chain without rescheduling and stops the service.
			if(mediaPlayer == null) {
				notificationManager.cancelAll();
				stopForeground(true);
				stopSelf();
			}
			else {
				if (mediaPlayer.isLooping()) {
					timerHandler.sendEmptyMessageDelayed(0, 1000);
				}
				if (mediaPlayer.isPlaying()) {
					playTicks++;
					// After 600 playing ticks, about ten minutes, an item with duration field 0
					// sends one score and the count restarts.
					if (playTicks >= 600 && currentItem.getDuration() == 0) {
				  	    sendScoreStatistic();	
						playTicks = 0;
					}	
					currentPosition = mediaPlayer.getCurrentPosition();
				} else if ((currentIndex < 0) || (currentIndex >= playlistSize)) {
					releasePlayer(true);
					stopSelf();
					return;
				}
				
				if(mediaPlayer.getCurrentPosition() != 0)
					lastPosition = mediaPlayer.getCurrentPosition();
				
				timerHandler.sendEmptyMessageDelayed(0, 1000);
				if ((currentItem != null) && mediaPlayer.isPlaying()){	
					// The speed is reapplied each second, so a change to play_speed takes effect
					// within one tick.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try{
							PlaybackParams params = new PlaybackParams();
							params.setSpeed(Float.valueOf(PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(MusicService.this), "play_speed").replace("x", "")));
		      				mediaPlayer.setPlaybackParams(params);
		      			}catch (Exception e) {
		      				e.printStackTrace();
		      			}
					}
					try {
						if (sleepCountdown >= 0) sleepCountdown--;
						if (sleepCountdown == 1) {
							if(mediaPlayer != null)
								mediaPlayer.stop();
							if(notificationManager != null)
								notificationManager.cancelAll();
							mediaPlayer = null;
							// Ends the whole process, so onDestroy does not run.
							System.exit(1);
						}
						
						if (sleepTimerPending) {
							sleepTimerPending = false;
							// Converts minutes to seconds, for example 30 becomes 1800. A value
							// that does not parse is caught by the outer try, which also skips
							// this tick's save.
							sleepCountdown = Integer.valueOf(PodcastManager.getInstance().getOrCreateProperty(
									DatabaseManager.getDatabase(MusicService.this), sleepTimerKey))*60;
						}

						// positionText is the panel's text view from onCreate.
						positionText.setText(positionPrefix + PodcastManager.getInstance().formatTime(mediaPlayer.getCurrentPosition()));
						// Within the last 3,000 ms the saved position is reset to 0 so the episode
						// restarts next time. With a 600,000 ms duration, 597,500 is at or past
						// 597,000 and saves 0.
						int endThreshold = mediaPlayer.getDuration() - 3000;
						if(endThreshold <= mediaPlayer.getCurrentPosition()){
							currentPosition = 0;
							currentItem.setPosition(currentPosition);
							DatabaseManager.getDatabase(MusicService.this).execSQL("UPDATE TIMER SET timer = ? where podtitle = ? and filetitle = ?", new Object[] { currentPosition, podcastTitle, currentItem.getName() });
						}else{
							// Saves the position copied earlier in this tick to the item and to
							// the TIMER row.
							currentItem.setPosition(currentPosition);
							DatabaseManager.getDatabase(MusicService.this).execSQL("UPDATE TIMER SET timer = ? where podtitle = ? and filetitle = ?", new Object[] { currentPosition, podcastTitle, currentItem.getName() });
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}		
		}
	};
	
	
	/**
	 * Builds a fresh notification on each call, using currentItem's name rather than the title
	 * argument. The four buttons broadcast the actions "pause", "rewind", "forward" and "close".
	 * Every PendingIntent uses request code 0, but each action differs, so they stay distinct.
	 */
	void showNotification(String title) {
		contentIntent  = PendingIntent.getActivity(getApplicationContext(), 0, new  Intent(getApplicationContext(),Mp3List.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification();
		notification.flags |= Notification.FLAG_INSISTENT;
		notification.icon = R.drawable.ic_launcher;
		Intent pauseButtonIntent = new Intent("pause");
		pauseButtonIntent.putExtra("bdString", "pause");
		pauseButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pauseButtonIntent, 0);
		Intent leftButtonIntent = new Intent("rewind");
		leftButtonIntent.putExtra("bdString", "rewind");
		leftButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentRewind = PendingIntent.getBroadcast(getApplicationContext(), 0, leftButtonIntent, 0);
		Intent rightButtonIntent = new Intent("forward");
		rightButtonIntent.putExtra("bdString", "forward");
		rightButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentForward = PendingIntent.getBroadcast(getApplicationContext(), 0, rightButtonIntent, 0);
		Intent closeButtonIntent = new Intent("close");
		closeButtonIntent.putExtra("bdString", "close");
		closeButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 0, closeButtonIntent, 0);
		notificationView = new RemoteViews(getPackageName(), R.layout.service_notiview);
		notificationView.setOnClickPendingIntent(R.id.left_ten_btn, pendingIntentRewind);
		notificationView.setOnClickPendingIntent(R.id.right_ten_btn, pendingIntentForward);
		notificationView.setOnClickPendingIntent(R.id.servce_pause, pendingIntentPause);
		notificationView.setOnClickPendingIntent(R.id.btn_close, pendingIntentClose);
		notificationView.setTextViewText(R.id.title_txt, currentItem.getName());
		notification.contentView = notificationView;
		notification.contentIntent  = contentIntent;
		// Uses id 1, the same id startForeground and togglePlayPause use, so one notification
		// serves all three.
		notificationManager.notify(1,notification);
		if(currentItem != null){
			startForeground(1, notification);
		}
	}
	
	
	/**
	 * Ignores its three arguments. It toggles the shared player and records the choice in
	 * pausedByUser; exceptions such as a null player are printed.
	 */
	public void togglePlayback(final String uriString, final View btn, DownloadInfo albumInfo) {
		try{
			if (!mediaPlayer.isPlaying()) {
	      		mediaPlayer.start();
	      		pausedByUser = false;
			}else{
				mediaPlayer.pause();
				pausedByUser = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * On screen-on while the keyguard restricts input, shows the controls overlay top-centre at
	 * 359 by 280 dp; otherwise hides it. It also hides the overlay on unlock. SCREEN_OFF is
	 * registered but takes no action here.
	 */
	class ScreenReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	    {
	      String action = intent.getAction();
	      if (action.equals(Intent.ACTION_SCREEN_ON))
	      {
	        Logger.log("DUER", "ACTION_SCREEN_ON");
	        if (((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
	        {
	          Logger.log("DUER", "SCREEN LOCK~~");
			  showLockScreen(Gravity.TOP | Gravity.CENTER_HORIZONTAL, PodcastManager.getInstance().dpToPx(MusicService.this, 359), PodcastManager.getInstance().dpToPx(MusicService.this, 280));
	        }
	        else
	        {
	          Logger.log("DUER", "SCREEN NO LOCK");
	          hideLockScreen();
	        }
	      }
	      if (action.equals(Intent.ACTION_USER_PRESENT))
	      {
	        Log.i("DUER", "Phone unlocked");
	        hideLockScreen();
	      }
	    }
	}
	
	/**
	 * Record that this listener did the pausing, so a call's end resumes only playback it paused
	 * itself.
	 */
	private boolean pausedByCall = false, pausedByRinging = false;

	class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.log("DUER", state+incomingNumber);
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
            	// Resumes only when a player exists, the user had not paused it, and it sits
            	// between the start and the end. Both flags are cleared on idle in every case.
            	if(mediaPlayer != null && !pausedByUser 
            			&& mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() != mediaPlayer.getDuration()){
            		if(pausedByCall || pausedByRinging){
            			mediaPlayer.start();
            		}            		
            	}
                pausedByCall = false;
                pausedByRinging = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	if(mediaPlayer != null && mediaPlayer.isPlaying()){
            		pausedByCall = true;
            		mediaPlayer.pause();
            	}
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	if(mediaPlayer != null && mediaPlayer.isPlaying()){
            		pausedByRinging = true;
            		mediaPlayer.pause();
            	}
                break;
            default:
                break;
            }
        }
    };
	
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    filter.addAction(Intent.ACTION_USER_PRESENT);
	    this.screenReceiver = new ScreenReceiver();
	    registerReceiver(this.screenReceiver, filter);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
		currentItem = null;
		headsetReceiver = new BroadcastReceiver() {
	           @Override
	           public void onReceive(Context context, Intent intent) {
	               if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) { 
	            	   if (intent.hasExtra("state")) {
	            		   if (intent.getIntExtra("state", 0) == 0) {
	            			   if(mediaPlayer != null && mediaPlayer.isPlaying()){
	            				   if (currentItem != null) togglePlayback(currentItem.getAlbum(), null, currentItem);
	            			   }
	            		   }else if (intent.getIntExtra("state", 0) == 1) {
	            		   }
	            	   }
	               }
	           }
	       };
	       registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	       CallStateListener phoneStateListener = new CallStateListener();
	       TelephonyManager telephonyManager =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	       telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	       // The index and size are copied values, so later changes in Mp3List are not seen here;
	       // the item and list are shared references.
	       currentItem = Mp3List.currentItem;
		   podcastTitle = Mp3List.currentPodTitle;
		   currentIndex = Mp3List.currentIndex;
		   playlistView = Mp3List.episodeList;
		   playlistSize = Mp3List.currentListSize;
		   // Keeps a static player left from an earlier instance instead of creating a second one.
		   if(mediaPlayer == null) {
			  mediaPlayer = new MediaPlayer();
		   }
		   playTicks = 0;
		   // Reset so completions before this instance's first start are ignored.
		   playSessionCount = 0;
		   mediaPlayer.setOnCompletionListener(completionListener);
		   notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		   focusState = AudioFocusState.Focused;
		   windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		   inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		   lockScreenView = inflater.inflate(R.layout.service_lock_screen_view, null);
		   // The lock-screen layout reuses the notification's button ids; each is wired to the
		   // matching static control.
		   Button leftTenButton = (Button)lockScreenView.findViewById(R.id.left_ten_btn);
		   Button rightTenButton = (Button)lockScreenView.findViewById(R.id.right_ten_btn);
		   ImageView pauseImage = (ImageView)lockScreenView.findViewById(R.id.servce_pause);
		   Button closeLockButton = (Button)lockScreenView.findViewById(R.id.btn_close);
		   
		   leftTenButton.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View v) {
			    	 rewindTenSeconds();
			     }
		   });
		   
		   rightTenButton.setOnClickListener(new Button.OnClickListener() {
			     public void onClick(View v) {
			    	 forwardTenSeconds();
			     }
		   });
		   
		   pauseImage.setOnClickListener(new Button.OnClickListener() {
			     public void onClick(View v) {
			    	 togglePlayPause();
			     }
		   });

		   closeLockButton.setOnClickListener(new Button.OnClickListener() {
			     public void onClick(View v) {
			    	 hideLockScreen();
			     }
		   });
		   
		   display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		   hudInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		   hudWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		   instrumentation = new Instrumentation();
		   // TYPE_PHONE overlay that takes no focus and passes outside touches through, placed
		   // from the top-right corner.
		   hudLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				   											WindowManager.LayoutParams.WRAP_CONTENT,
				   											WindowManager.LayoutParams.TYPE_PHONE, 
				   											WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				   												| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				   												| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				   											PixelFormat.TRANSLUCENT);
		   if (hudLayoutParams != null) {
			   hudLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		   }
		   else {
			   Log.d("DUER", "onCreate() - _layOutParams is null! :(");
		   }
		   this.hudView = hudInflater.inflate(R.layout.service_hudpageview, null);
			// x counts from the right edge because of the TOP|RIGHT gravity. Screen width minus
			// panel width plus half the panel width minus raw x puts the panel's centre under the
			// finger. On a 1080 px screen with a 400 px panel touched at 700, x is 180, spanning
			// 500 to 900. y is raw y minus 90. Returning false lets clicks still happen.
			this.hudView.setOnTouchListener(new View.OnTouchListener() {
				 @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event){
					int screenWidth = display.getWidth();
					int screenHeight = display.getHeight();
					int buttonWidth = expandButton.getWidth() / 2;
					int buttonHeight = expandButton.getHeight() / 2;
					int hudViewHeight = hudView.getHeight();
					int hudViewWidth = hudView.getWidth();
					int adjustFactorY = (buttonHeight + hudView.getHeight() / 2);
					int adjustFactorX = hudView.getWidth() / 2;
					final int action = event.getAction();
					final int Xval = (int)event.getRawX();
					final int Yval = (int)event.getRawY() - 90;
					
					switch (action & MotionEvent.ACTION_MASK){
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
						  hudLayoutParams.x = screenWidth - hudViewWidth + adjustFactorX  - Xval;
						  hudLayoutParams.y = Yval;
						  hudWindowManager.updateViewLayout(hudView, hudLayoutParams);
						  break;
						default:
						  break;
					}
					return false;
			    }
			});
			
	   this.emptyImageView = ((ImageView)hudView.findViewById(R.id.emptyImage));
	   this.closeButton = ((Button)hudView.findViewById(R.id.closeBtn));
	   this.rewindButton = ((Button)hudView.findViewById(R.id.left_ten_btn));
	   // While held, a thread seeks 30,000 ms back every 200 ms. Returning true consumes the long
	   // press so no click also fires.
	   this.rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			new Thread(new Runnable() {
				public void run() {
					while (rewindButton.isPressed()) {
						try {
							if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
								mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 30000);
							}
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			return true;
		}
	 });
			
		this.forwardButton = ((Button)hudView.findViewById(R.id.right_ten_btn));
		// Same as the rewind hold, but seeking 30,000 ms forward each step.
		this.forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						while (forwardButton.isPressed()) {
							try {
								if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
									mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 30000);
								}
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				return true;
			}
		 });
		// Static so RemoteBinder.play can change its background.
		pauseButton = ((Button)hudView.findViewById(R.id.servce_pause_btn));
		this.positionText = ((TextView)hudView.findViewById(R.id.positon_txt));
		this.expandButton = ((Button)hudView.findViewById(R.id.rss_btn));
	    // Dragging by this button sets x to screen width minus panel width minus raw x. y is raw y
	    // less half the button height and half the panel height.
	    this.expandButton.setOnTouchListener(new View.OnTouchListener() {
			 @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event){
				int screenWidth = display.getWidth();
				int screenHeight = display.getHeight();
				int buttonWidth = expandButton.getWidth() / 2;
				int buttonHeight = expandButton.getHeight() / 2;
				int hudViewHeight = hudView.getHeight();
				int hudViewWidth = hudView.getWidth();
				int adjustFactorY = (buttonHeight + hudView.getHeight() / 2);
				int adjustFactorX = hudView.getWidth() / 2;
				final int action = event.getAction();
				final int Xval = (int)event.getRawX();
				final int Yval = (int)event.getRawY();
				
				switch (action & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					  hudLayoutParams.x = screenWidth - hudViewWidth - Xval;
					  hudLayoutParams.y = Yval - adjustFactorY;
					  hudWindowManager.updateViewLayout(hudView, hudLayoutParams);
					  break;
					default:
					  break;
				}
				return false;
		    }
		});		   		   
	}
	
	/**
	 * When the close button is visible, saves the full and button sizes and shrinks the panel to
	 * the button. Otherwise it restores the saved size. Expanding therefore needs an earlier
	 * collapse to have saved the sizes.
	 */
	public void onClickForAll(View btn) {
		    switch (btn.getId()){
		    	case R.id.rss_btn:	    	    		
		    		if (this.closeButton.getVisibility() == View.VISIBLE) {
		    			savedHudWidth = hudView.getWidth();
		    			savedHudHeight = hudView.getHeight();
		    			collapsedWidth = expandButton.getWidth();
		    			collapsedHeight = expandButton.getHeight();
		    		    this.closeButton.setVisibility(View.INVISIBLE);
		    		    this.emptyImageView.setVisibility(View.INVISIBLE);
		    		    this.rewindButton.setVisibility(View.INVISIBLE);
		    		    this.forwardButton.setVisibility(View.INVISIBLE);
		    		    pauseButton.setVisibility(View.INVISIBLE);
		    		    this.positionText.setVisibility(View.INVISIBLE);
		    		    ViewGroup.LayoutParams params = hudView.getLayoutParams();
		    		    params.width = collapsedWidth;
		    		    params.height = collapsedHeight;
		    		    hudView.setLayoutParams(params);
		    		    hudWindowManager.updateViewLayout(hudView, params);
		    		    // With right gravity, raising x by the width lost keeps the left edge in
		    		    // place. Shrinking 400 to 100 adds 300.
		    		    hudLayoutParams.x += (savedHudWidth - collapsedWidth);
		    		    hudWindowManager.updateViewLayout(hudView, hudLayoutParams);
		    		} else {
		    			this.closeButton.setVisibility(View.VISIBLE);
		    			this.emptyImageView.setVisibility(View.VISIBLE);
		    			this.rewindButton.setVisibility(View.VISIBLE);
		    			this.forwardButton.setVisibility(View.VISIBLE);
		    			pauseButton.setVisibility(View.VISIBLE);
		    			this.positionText.setVisibility(View.VISIBLE);
		    			ViewGroup.LayoutParams params = hudView.getLayoutParams();
		    			params.width = savedHudWidth;
		    		    params.height = savedHudHeight;
		    		    hudView.setLayoutParams(params);
		    		    hudWindowManager.updateViewLayout(hudView, params);
		    		    hudLayoutParams.y -= collapsedHeight;
		    		    hudLayoutParams.x -= (savedHudWidth - collapsedWidth);
		    		    hudWindowManager.updateViewLayout(hudView, hudLayoutParams);
		    		}
		    		break;
		    	case R.id.left_ten_btn:
		    		if ((mediaPlayer != null) && mediaPlayer.isPlaying())  mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 10000);
		    		break;
		    	case R.id.right_ten_btn:
		    		if ((mediaPlayer != null) && mediaPlayer.isPlaying())  mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 10000);
		    		break;
		    	case R.id.servce_pause_btn:
		    		if(mediaPlayer != null) {	
						if(mediaPlayer.isPlaying()){
							userPaused = true;
							mediaPlayer.pause();
						}else{
							userPaused = false;
							mediaPlayer.start();
						}
					}
		    		break;
		    	case R.id.closeBtn:
		    		try {
		    			// Only hides the panel; it stays attached and floaterShown stays true.
		    			if ((this.hudWindowManager != null) && (this.hudView != null)) {
		    				this.hudView.setVisibility(View.GONE);
		    			}
		    		} catch (Throwable t) {
		    			t.printStackTrace();
		    		}
		    		break;
		    	default:
		    		break;
		    }
	}
	
	int repeatMode = 1;
	
    /**
     * Treats a completion that comes more than 2,000 ms before the duration, with no user pause,
     * as an interruption and restarts at lastPosition. A last tick at 1,200,000 of 1,800,000
     * resumes there. Otherwise, with advance on, modes 1 and 10 step up the list and 2 and 20 step
     * down.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    	@Override
    	public void onCompletion(MediaPlayer mp) {
    		if (playSessionCount != 0){
    			if(!userPaused && mediaPlayer != null && lastPosition + 2000 < mediaPlayer.getDuration()) {
    				restartAtSavedPosition(mp);
    			}
    			else if (getPlayMode() != 0) {
    				// Does nothing without an item or when the index is already outside the list.
    				if((currentItem == null) || (currentIndex < 0) || (currentIndex >= playlistSize))
    			    	return;
    				if((getPlayMode() == 1) || (getPlayMode() == 10)){
	        			currentIndex--;
	        		}else if((getPlayMode() == 2) || (getPlayMode() == 20)){
	        			currentIndex++;
	        		}
					if((currentIndex >= 0) && (currentIndex < playlistSize)){
						playNextTrack(mp);
					}
    			}
    		}
    	}
    };
    
    private int playSessionCount = 0;

	/**
	 * Removes the overlays and receivers, then releases the player and the tick last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideLockScreen();
		unregisterReceiver(this.screenReceiver);
		if (this.audioManager != null)
	      this.audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
		try {
			if (extraReceiver != null) unregisterReceiver(extraReceiver);
			if (headsetReceiver != null) unregisterReceiver(headsetReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
	    // Removes the panel only if showFloater added it.
	    if (floaterShown && (hudView != null) && (hudWindowManager != null)) {
	    	hudWindowManager.removeView(hudView);
	    	hudView = null;
	      }
		playState = PlaybackState.Stopped;
		releasePlayer(true);
	}

	/**
	 * Each command posts a new start. START_NOT_STICKY keeps the system from recreating the
	 * service after it is killed unless a new start arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 startHandler.sendEmptyMessageDelayed(0, 10);
		 return Service.START_NOT_STICKY;
	}
}
