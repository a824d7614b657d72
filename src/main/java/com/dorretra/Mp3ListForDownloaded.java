/*
 * Lists downloaded episodes and controls their playback. loadEpisodes reads the downloads on a
 * worker thread, and listHandler puts them into the shared static Mp3List.episodeList through one
 * of two adapters, chosen by the candle_checker property. Tapping a ready row prepares a local
 * MediaPlayer for the file. Video, PDF and EPUB files go to other apps. Audio either goes through
 * a restarted and bound MusicService or goes to an outside player, depending on a stored setting.
 * Player controls act on the Mp3Controller binder and the static MusicService.mediaPlayer, while
 * progressHandler polls that player for the seek bar. The database opened in onCreate backs the
 * PROPERTY and TIMER reads and writes and is closed in onDestroy.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.DownloadedListAdapter;
import com.dorretra.adapter.DownloadedRowAdapter;
import com.dorretra.aidl.Mp3Controller;
import com.dorretra.broadcastreceiver.RemoteControlReceiver;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.dialog.ContinueDialog;
import com.dorretra.dialog.EachInfoDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.DownloadRepository;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.service.DownloadService;
import com.dorretra.service.MusicService;
import com.dorretra.service.RadioService;

import java.io.File;
import java.io.IOException;
import java.util.List;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class Mp3ListForDownloaded extends Activity{

	// Static, so every instance of this screen shares it. The scroll listener built in listHandler
	// writes the raw AbsListView scroll state here.
	public static int scrollState = 0; // 0: idle, 1: touch scroll, 2: fling
	// Set on each scroll-state change. It becomes true when the first visible row moved toward the
	// top of the list, false when it moved down, and stays unchanged when the row is the same.
	public static boolean scrolledUp = false;
	public final int state = 0;
	// Starts at -1 so the first scroll-state change, at any position of 0 or more, counts as
	// scrolling down.
	private int lastFirstVisible = -1;

	// Written by playItem: false when the local player was idle, true when it was already playing.
	// onDestroy reads it to decide on the leave-screen toast.
	private boolean paused = false;

	// Null until onServiceConnected runs for a binding made in onStart or after a row tap. The
	// play button does nothing while it is null.
	private Mp3Controller musicBinder;
	private LoadingDialog progressDialog;
	// Filled on the loader thread and read on the main thread by listHandler and the row tap. The
	// candle button does nothing while it is still null.
	private List<DownloadInfo> episodes = null;

	// Path (getAlbum) of the file last loaded into the local player. The empty string means none
	// yet. A row tap compares it to decide whether the player must be rebuilt.
	private String currentPath = "";
	// Row last tapped or long-pressed. playingItem is the row whose playback was last started, and
	// it is the key used for TIMER updates.
	private DownloadInfo currentItem = null;
	private DownloadInfo playingItem = null;

	private BaseAdapter listAdapter;
	private DownloadRepository listLoader;

	// Gates the toast shown when a tapped row's getDuration() is not 1.
	private boolean showIllegal = false;

	public View selectedView = null;
	// Local player, used mainly to read a file's duration for the seek bar and to gate rewind and
	// forward through isPlaying. It is replaced when a different file is tapped and released in
	// onDestroy.
	private MediaPlayer mediaPlayer;
	private LinearLayout.LayoutParams layoutParams;

	private Button playButton;
	private Button continueButton;
	private Button rewindButton;
	private Button forwardButton;

	private TextView playTitleText;
	private TextView timeText;

	private String shortTitle = "";

	private PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;

	// Touch timestamps and coordinates, shared by the touch listener and the row-click listener so
	// both can detect the same right swipe.
	private long downTime = 0;
	private long upTime = 0;
	private float downX = 0;
	private float upX = 0;
	private float downY = 0;
	private float upY = 0;
	// lastTouchY and prevDeltaY carry the previous ACTION_MOVE so the next move can be compared
	// for direction.
	private float lastTouchY;
	private float prevDeltaY = 0;
	boolean active = true;
	private BroadcastReceiver mediaReceiver = null;
	private BroadcastReceiver headsetReceiver = null;
	private LinearLayout mainLayout;
	private LinearLayout topLayout;
	private Button commentButton = null;
	private Button candleButton = null;
	private ImageButton infoButton;
	
	// offset is kept within [minOffset, 0]. minOffset is set in onCreate to minus 30 dp in pixels.
	private int minOffset = 0;
	private int offset = 0;

	// Zero counts as positive, so sameSign(0, 5) is true and sameSign(0, -5) is false. This lets
	// the offset only accumulate while a drag keeps its direction.
	private boolean sameSign(float number1,float number2){

		return number1 >= 0 && number2 >= 0 || number1 < 0 && number2 < 0;
	}

	private Notification notification;
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;
	private CharSequence appTitle;
	private CharSequence notificationText;

	// Non-cancelable yes/no dialog. On yes it deletes currentItem's file and, if that succeeds,
	// reloads the list. On failure it shows a toast with the path instead.
	private void showDeleteConfirm(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String deleteStr = getResources().getString(R.string.delete_file);
		String yesStr = getResources().getString(R.string.yes);
		String noStr = getResources().getString(R.string.no);

		builder.setMessage(deleteStr)
		.setCancelable(false).setPositiveButton(yesStr, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				if(deleteFile()){
					// Below SDK 19 the deletion is announced by broadcasting ACTION_MEDIA_MOUNTED
					// for the external storage root, before the list reload.
					if (!PodcastManager.getInstance().isSdkAtLeast19()){
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
								Uri.parse("file://" + Environment.getExternalStorageDirectory())));	
					}
					loadEpisodes();
				}else{

					dialog.cancel();
					Toast.makeText(Mp3ListForDownloaded.this, "Fail deleting " + 
							currentItem.getAlbum(), Toast.LENGTH_LONG).show();
				}

			}
		}).setNegativeButton(noStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// Same non-cancelable yes/no layout as showDeleteConfirm, with the stop-download message. The
	// long-press handler opens it while currentItem has track number 1.
	private void showStopDownloadDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String stopStr = getResources().getString(R.string.stopdown);
		String yesStr = getResources().getString(R.string.yes);
		String noStr = getResources().getString(R.string.no);

		builder.setMessage(stopStr)
		.setCancelable(false).setPositiveButton(yesStr, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		}).setNegativeButton(noStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// getAlbum holds the file path here. File.delete reports failure by returning false, for
	// example when the file is already gone, rather than throwing.
	private boolean deleteFile(){

		File file = new File(currentItem.getAlbum());
		return file.delete();
	}

	// Reads the candle_checker row from PROPERTY. If the row is missing, it inserts "yes" and
	// returns true. If the row exists, only the exact value "yes" gives true. The database must
	// already be open.
	private boolean isCandleChecked(){

		boolean flag = true;

		Cursor candleCursor = database.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = '" + "candle_checker" + "'",null);

		if(candleCursor.getCount()>=1){

			candleCursor.moveToNext();

			String flagStr = candleCursor.getString(0);
			if(!flagStr.equals("yes"))
				flag = false;

		}else{

			ContentValues values = new ContentValues();
			values.put("NAME_PROPERTY", "candle_checker");
			values.put("VALUE_PROPERTY", "yes");
			database.insert("PROPERTY", null, values);

		}

		return flag;
	}

	// Posts notification 1, whose tap reopens this activity through a PendingIntent. The
	// notification field is built with the old constructor and kept; the one actually posted is
	// built by Notification.Builder.
	public void showNotification(){

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationText = getText(R.string.squeak); //Notification text
		appTitle = getText(R.string.app_name); //App title
		int icon = R.drawable.ic_launcher; //Notification Icon
		long when = System.currentTimeMillis();

		notification = new Notification(icon, appTitle, when);

		Intent notificationIntent = new Intent(Mp3ListForDownloaded.this, Mp3ListForDownloaded.class);

		pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification n  = new Notification.Builder(this)
		.setContentIntent(pendingIntent)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(appTitle)
		.setContentText(notificationText).build();
			
		// Posting again with the same id replaces the existing notification instead of adding a
		// second one. onDestroy removes it with cancelAll.
		notificationManager.notify(1, n);
	}

	// Stops the local player and rewinds the seek bar. After stop, the player needs a new prepare
	// before it can play again. Both parameters are ignored.
	public void stopPlayback(View v, DownloadInfo item){

		if(mediaPlayer != null){
			playButton.setBackgroundResource(R.drawable.btn_streamstream);
			mediaPlayer.stop();
			seekBar.setProgress(0);
		}

	}

	// Position in ms used by rewind and forward. User seeks and each progressHandler tick while
	// the service player plays update it.
	private int currentPosition = 0;

	// Acts only on user-driven changes. It stores the target position even when the service player
	// is null, then shows "duration position" using the position before the seek, and seeks the
	// service player. For example, rewinding from 25000 passes 15000 here, which becomes
	// currentPosition and seekTo(15000).
	public void onUserSeek(SeekBar seekBar, int progress, boolean fromUser){

		if(fromUser){

			currentPosition = progress;
			if(MusicService.mediaPlayer != null){
				timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
						+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
				MusicService.mediaPlayer.seekTo(progress);
			}
			
		}

	}

	// Set on the local player in onCreate; it does nothing on completion.
	OnCompletionListener completionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

		}
	};

	// Progress changes are forwarded to onUserSeek. The start and stop tracking callbacks do no
	// work.
	OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			onUserSeek(seekBar,progress,fromUser);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			if(MusicService.mediaPlayer != null) {
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			;
		}
	};

	private SeekBar seekBar;
	private TextView speedText;
	// Re-posts itself every 1000 ms, also while the service player is null. onStart drops any
	// pending message before it starts the chain again, and onDestroy ends it.
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg){

			if(MusicService.mediaPlayer == null){

				progressHandler.sendEmptyMessageDelayed(0, 1000);
			}
			else {

				// Updates only while playing, so a paused player leaves the bar and text where
				// they were. Progress is in ms, matching the max taken from getDuration().
				if(MusicService.mediaPlayer.isPlaying()){

					seekBar.setProgress(MusicService.mediaPlayer.getCurrentPosition());
					currentPosition = MusicService.mediaPlayer.getCurrentPosition();
					timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
							+ " " + PodcastManager.getInstance().formatTime(currentPosition));
				}

				progressHandler.sendEmptyMessageDelayed(0, 1000);
			}

		}

	};

	private ServiceConnection serviceConnection;
	// Set on the local player, but it acts on the service player. It calls start only when that
	// player is already playing, so a paused service player stays paused.
	private OnSeekCompleteListener seekCompleteListener = new OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {

			if(MusicService.mediaPlayer.isPlaying()){

				MusicService.mediaPlayer.start();
			}
		}
	};

	private final int defaultFlag = 1;
	private boolean pendingLoad = false;

	// Does not start audio itself; it marks the start of playback. If the local player is idle, it
	// shows the info button, sets the pause icon, sets playingItem from currentItem (not from the
	// item parameter), and marks the TIMER row as played. If the local player is already playing,
	// it only sets the icon and paused. Exceptions are printed and swallowed.
	public void playItem(String path, View view, DownloadInfo item){

		try{

			if(!mediaPlayer.isPlaying()){

				infoHandler.sendEmptyMessage(0);
				playButton.setBackgroundResource(R.drawable.pause_change);
				playingItem = currentItem;

				Cursor cursor = database.rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?",
						new String[]{ String.valueOf(playingItem.getArtist()), String.valueOf(playingItem.getName()) });

				// Default "Y" means a missing TIMER row needs no update. A row with a null
				// playflag reads as "N" and is updated to "Y", also on the in-memory item.
				String flag = "Y";
				if(cursor.getCount()>=1){

					cursor.moveToNext();
					flag = cursor.getString(0);
					if(flag == null) flag = "N";

				}
				if (cursor != null) {
					cursor.close();
				}

				if(!flag.equals("Y")){

					database.execSQL("UPDATE TIMER SET playflag = 'Y' where podtitle = ? and filetitle = ?",
							new Object[]{ String.valueOf(playingItem.getArtist()), String.valueOf(playingItem.getName()) });
					currentItem.setFlag("Y");					
				}	

				paused = false;
			}else{

				playButton.setBackgroundResource(R.drawable.pause_change);
				paused = true;
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	private boolean busy = false;

	@SuppressLint("HandlerLeak")
	private Handler listHandler = new Handler() {

		public void handleMessage(Message msg) {

			if(isCandleChecked()){

				listAdapter = new DownloadedListAdapter(Mp3ListForDownloaded.this, episodes);
			}
			else{
				listAdapter = new DownloadedRowAdapter(Mp3ListForDownloaded.this, episodes);
			}

			Mp3List.episodeList.setAdapter(listAdapter);
			// progressDialog is the one created by loadEpisodes. Later messages from the candle
			// button dismiss an already dismissed dialog.
			progressDialog.dismiss();

			Mp3List.episodeList.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// The parameter shadows the static field, so the class name is needed to write
					// the field.
					Mp3ListForDownloaded.scrollState = scrollState;
					if(view.getId() == Mp3List.episodeList.getId()) {
						int currentFirstVisible = Mp3List.episodeList.getFirstVisiblePosition();

						// Example: the first visible row goes from 5 to 3, so scrolledUp becomes
						// true and lastFirstVisible becomes 3.
						if(currentFirstVisible > lastFirstVisible) {
							scrolledUp = false;
						} else if(currentFirstVisible < lastFirstVisible) {
							scrolledUp = true;
						}
						lastFirstVisible = currentFirstVisible;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		};
	};

	// Shows a loading dialog, fetches the downloads off the main thread, and hands back to
	// listHandler. If the fetch throws, no message is sent and the dialog stays on screen.
	void loadEpisodes() {

		progressDialog = new LoadingDialog(Mp3ListForDownloaded.this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.show();

		new Thread(new Runnable() {

			public void run() {
				try {
					// A new repository is built for each load, so every reload reads fresh data.
					listLoader = new DownloadRepository(Mp3ListForDownloaded.this);					
					episodes = listLoader.getDownloads();
					listHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout,R.anim.rightin);
	}

	// Shows the info button. playItem triggers it through a message instead of setting visibility
	// directly.
	private Handler infoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg){
			
			infoButton.setVisibility(View.VISIBLE);
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		// The database has to open before anything else, because isCandleChecked, the
		// continue-button setup and most listeners use it.
		dbHelper = new PodcastDatabaseHelper(this);

		try {

			database = dbHelper.getWritableDatabase();

		} catch (Exception ex) {
			ex.printStackTrace();
			this.finish();
		}

		// Clears the singleton's category map. When no channels are known, it also stops
		// DownloadService.
		PodcastManager.getInstance().getCategoryMap().clear();

		if(PodcastManager.getInstance().getChannelMap().size() == 0){

			this.stopService(new Intent(Mp3ListForDownloaded.this, DownloadService.class));
		}

		// Hardware volume keys now adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.mp3list);
		showNotification();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this,getResources().getString(R.string.downloaded_list), duration); 
		toast.show();

		playButton = (Button) findViewById(R.id.playButton);
		continueButton = (Button) findViewById(R.id.continueButton);
		rewindButton = (Button) findViewById(R.id.five_mBtn);
		forwardButton = (Button) findViewById(R.id.fiveBtn);

		playTitleText = (TextView) findViewById(R.id.playtitle);
		timeText = (TextView) findViewById(R.id.time_where);
		// The ListView is shared through a static field of Mp3List, and listHandler and every list
		// listener below reach it there.
		Mp3List.episodeList = (ListView) findViewById(R.id.Mp3ListView);
		commentButton = (Button) findViewById(R.id.comment_btn);
		mainLayout = (LinearLayout) findViewById(R.id.mp3playermain);

		candleButton = (Button) findViewById(R.id.candle);				
		commentButton.setVisibility(View.GONE);

		speedText = (TextView) findViewById(R.id.tvSpeed);
		// Below Android M, the speed label is hidden but still filled from the stored play_speed
		// property.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) speedText.setVisibility(View.GONE);
		speedText.setText(PodcastManager.getInstance().getOrCreateProperty(DatabaseManager.getDatabase(this), "play_speed"));
		speedText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Cycles 1x, 1.2x, 1.4x, 1.6x, 1.8x, 2x, then back to 1x, saving each step as
				// play_speed. Text matching no case, such as an empty label, is left unchanged and
				// nothing is saved.
				switch (speedText.getText().toString()){

				case "1x":
					speedText.setText("1.2x");
					PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(Mp3ListForDownloaded.this), "play_speed", "1.2x");
					break;
				case "1.2x":
					speedText.setText("1.4x");
					PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(Mp3ListForDownloaded.this), "play_speed", "1.4x");
					break;
				case "1.4x":
					speedText.setText("1.6x");
					PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(Mp3ListForDownloaded.this), "play_speed", "1.6x");
					break;
				case "1.6x":
					speedText.setText("1.8x");
					PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(Mp3ListForDownloaded.this), "play_speed", "1.8x");
					break;
				case "1.8x":
					speedText.setText("2x");
					PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(Mp3ListForDownloaded.this), "play_speed", "2x");
					break;
				case "2x":
					speedText.setText("1x");
					PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(Mp3ListForDownloaded.this), "play_speed", "1x");
					break;
				}

			}

		});

		topLayout = (LinearLayout) findViewById(R.id.topLl);
		infoButton = (ImageButton) findViewById(R.id.eachinfo);
		// Example: at a density of 2, 30 dp is 60 px, so minOffset is -60.
		minOffset = (int) PodcastManager.getInstance().dpToPx(30, this) * (-1);
		
		// The play icon and the info button start from the service player's state, since playback
		// may have begun on another screen.
		if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
			
			playButton.setBackgroundResource(R.drawable.pause_change);
			infoButton.setVisibility(View.VISIBLE);
		}
		else {
			
			playButton.setBackgroundResource(R.drawable.btn_streamstream);
			infoButton.setVisibility(View.GONE);
		}

		infoButton.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View v) {
	
				// Falls back to "US" when no list_contry_code property is stored. The dialog shows
				// the shared PodCastList.pendingItem.
				String code = PodcastManager.getInstance().queryPropertyValue(database, "list_contry_code");
				if(code == null) code = "US";
				
				EachInfoDialog infoDialog = new EachInfoDialog(Mp3ListForDownloaded.this, PodCastList.pendingItem, code ,
						database);
				infoDialog.show();
			}
			
		});
		
		if(MusicService.mediaPlayer != null &&MusicService.mediaPlayer.isPlaying()){

			playButton.setBackgroundResource(R.drawable.pause_change);
		}
		else {

			playButton.setBackgroundResource(R.drawable.btn_streamstream);
		}

		// Works only after the list has loaded. It flips candle_checker, switches the icon and the
		// gray background (190 when on, 150 when off), and asks listHandler to rebuild the
		// adapter. The UPDATE always finds a row, because isCandleChecked inserts one when it is
		// missing.
		candleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(episodes != null){

					if(!isCandleChecked()){

						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='candle_checker'");
						candleButton.setBackgroundResource(R.drawable.candle_icon_white);						
						mainLayout.setBackgroundColor(Color.rgb(190, 190, 190));						
					}
					else{

						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='candle_checker'");
						candleButton.setBackgroundResource(R.drawable.candle_non_icon_white);						
						mainLayout.setBackgroundColor(Color.rgb(150, 150, 150));
					}

					listHandler.sendEmptyMessage(0);
				}

			}

		});

		// On the first run, this call also creates the candle_checker row with "yes".
		if(isCandleChecked()){

			candleButton.setBackgroundResource(R.drawable.candle_icon_white);			
			mainLayout.setBackgroundColor(Color.rgb(190, 190, 190));
		}
		else{

			candleButton.setBackgroundResource(R.drawable.candle_non_icon_white);			
			mainLayout.setBackgroundColor(Color.rgb(150, 150, 150));
		}

		// Picks the continue icon from the stored continuePlay value. Any unrecognised value gets
		// the same icon as noneValue.
		String continueState = PodcastManager.getInstance().getOrCreateProperty(database, PodcastManager.continuePlayKey);
		if(continueState.equals(PodcastManager.downValue)){

			continueButton.setBackgroundResource(R.drawable.continue_dn);
		}else if(continueState.equals(PodcastManager.upValue)){

			continueButton.setBackgroundResource(R.drawable.continue_up);
		}else if(continueState.equals(PodcastManager.downFileValue)){

			continueButton.setBackgroundResource(R.drawable.continue_dn_file);
		}else if(continueState.equals(PodcastManager.upFileValue)){

			continueButton.setBackgroundResource(R.drawable.continue_up_file);
		}
		else if(continueState.equals(PodcastManager.noneValue)){

			continueButton.setBackgroundResource(R.drawable.continue_no);
		}
		else { 

			continueButton.setBackgroundResource(R.drawable.continue_no);
		}


		// The button is hidden above, so this runs only if it is made visible. It overwrites the
		// shared PodCastList.pendingItem with a MediaInfo built from the current row.
		commentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(currentItem != null){

					PodCastList.pendingItem = new MediaInfo();
					PodCastList.pendingItem.setTitle("To " + currentItem.getArtist());
					PodCastList.pendingItem.setArtist(currentItem.getStatus());
					CommentDialog commentDialog = new CommentDialog(Mp3ListForDownloaded.this, PodCastList.pendingItem);
					commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					commentDialog.show();
				}

			}

		});

		continueButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog gets the database and this button. hideLayouts is called only after
				// show.
				ContinueDialog contDialog = new ContinueDialog(Mp3ListForDownloaded.this, database, continueButton);
				contDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				contDialog.show();
				contDialog.hideLayouts();

			}

		});

		// Only when a file is chosen and the local player is playing, the time text turns green
		// and shows the duration alone.
		timeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(!currentPath.equals("") && mediaPlayer.isPlaying()){

					timeText.setTextColor(Color.GREEN);
					timeText.setText(PodcastManager.getInstance().formatTime(mediaPlayer.getDuration()));
				}

			}

		});

		// The icon is set from the service player's state before the call: the play icon if it was
		// playing, the pause icon otherwise. Then play() is sent through the binder. Nothing
		// happens until the service is bound.
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if (musicBinder != null) {
						if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
							playButton.setBackgroundResource(R.drawable.btn_streamstream);
						}
						else {				
							playButton.setBackgroundResource(R.drawable.pause_change);					
						}
						musicBinder.play();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

		});

		// With the local player playing, it steps back 10 s (25000 becomes 15000), or seeks to 0
		// once the position is 0 or less. Then, if a binding exists and the service player is
		// playing, it calls pause() on the binder and refreshes the time text.
		rewindButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(mediaPlayer != null && mediaPlayer.isPlaying()){

					if(currentPosition <= 0){

						onUserSeek(seekBar, 0, true);
					}else{

						currentPosition = currentPosition - 10000;
						onUserSeek(seekBar, currentPosition, true);
					}
				}

				if(serviceConnection != null){

					try {
						if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
							musicBinder.pause();
							timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
									+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

		});

		// Resets the position to 0 in memory, on currentItem and in playingItem's TIMER row, then
		// seeks to 0. Returning true consumes the long press, so the plain click listener does not
		// also fire.
		rewindButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if(mediaPlayer != null && mediaPlayer.isPlaying() && currentPosition > 0){

					currentPosition = 0;
					currentItem.setPosition(currentPosition);

					database.execSQL("UPDATE TIMER SET timer = " + currentPosition 
							+ " where podtitle = ? and filetitle = ?",
							new Object[]{ String.valueOf(playingItem.getArtist()), String.valueOf(playingItem.getName()) });

					onUserSeek(seekBar, 0, true);

				}

				if(serviceConnection != null){

					try {
						if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
							musicBinder.pause();
							timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
									+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				return true;
			}

		});

		// With the local player playing, it steps forward 10 s (15000 becomes 25000). Then, if a
		// binding exists and the service player is playing, it calls next() on the binder and
		// refreshes the time text.
		forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					currentPosition = currentPosition + 10000;
					onUserSeek(seekBar, currentPosition, true);
				}
				if(serviceConnection != null){
					try {

						if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

							musicBinder.next();
							timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
									+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

		});

		// Jumps to 1.5 s before the local player's duration, for example 600000 becomes 598500. It
		// stores that position on currentItem and, when playingItem is set, in its TIMER row. The
		// position must already be above 0.
		forwardButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if(mediaPlayer != null && mediaPlayer.isPlaying() && currentPosition > 0){

					currentPosition = mediaPlayer.getDuration()- 1500;
					currentItem.setPosition(currentPosition);

					if(playingItem != null){

						database.execSQL("UPDATE TIMER SET timer = " + currentPosition 
								+ " where podtitle = ? and filetitle = ?",
								new Object[]{ String.valueOf(playingItem.getArtist()), String.valueOf(playingItem.getName()) });
					}

					onUserSeek(seekBar, currentPosition, true);
				}

				if(serviceConnection != null){
					try {

						if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

							musicBinder.next();
							timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
									+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));

						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				return true;
			}

		}
				);

		Mp3List.episodeList.setFastScrollEnabled(true);
		Mp3List.episodeList.setOnItemClickListener(new OnItemClickListener(){
			@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(AdapterView<?> parent, final View v, int position,long id) {

					// Repeats the swipe test from the touch listener, so a quick right swipe that
					// ends on a row closes the screen instead of opening the row.
					if(upTime - downTime < 300 && upX - downX > 190 && Math.abs(upY - downY) < 100){

						Mp3ListForDownloaded.this.finish();
					}
					else{
	
						// The previous row's total is reset to 0 and the new row's total is set to
						// 1 below, so the adapter can tell which row is current.
						if(currentItem != null)
							currentItem.setTotal(0);
	
						selectedView = v;
						DownloadInfo item = (DownloadInfo)Mp3List.episodeList.getItemAtPosition(position);
						currentItem = item;
	
						// Only rows whose getDuration() is 1 can be opened or played. Others fall
						// through to the optional toast at the end.
						if(item.getDuration() == 1){
	
							playButton.setEnabled(true);
							seekBar.setEnabled(true);
							forwardButton.setEnabled(true);
							rewindButton.setEnabled(true);
							continueButton.setEnabled(true);
							playButton.setBackgroundResource(R.drawable.pause_change);
	
							// A different file gets a fresh local player. Tapping the same file
							// again keeps the player and clears both paused flags.
							if(!currentPath.equals(currentItem.getAlbum())){
	
								if(mediaPlayer != null){
									mediaPlayer.stop();
									mediaPlayer.release();
								}
	
								mediaPlayer = new MediaPlayer();
							}
							else{
								paused = false;
								MusicService.pausedByUser = false;
							}
	
							currentPath = currentItem.getAlbum();
	
							// Names longer than 22 characters are cut to 21 characters plus "..".
							// For example, a 30-character name shows 23 characters, while a
							// 22-character name is shown whole.
							if(currentItem.getName().length() > 22)
								shortTitle = currentItem.getName().substring(0, 21) + "..";
							else shortTitle = currentItem.getName();
	
							playTitleText.setText(shortTitle);
							timeText.setText(PodcastManager.getInstance().formatTime(currentItem.getPosition()));
	
							// prepare runs synchronously on the main thread so getDuration can
							// size the seek bar. On failure the error is printed and the bar keeps
							// its old max. If the local player is already playing, it is stopped
							// instead and the position reset.
							if(mediaPlayer == null || !mediaPlayer.isPlaying())
							{						
								try{
	
									if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
									mediaPlayer.reset();
									mediaPlayer.setDataSource(currentPath);
									mediaPlayer.prepare();								
									seekBar.setMax(mediaPlayer.getDuration());									
	
								} catch (IllegalArgumentException e) {
	
									e.printStackTrace();								
								} catch (IllegalStateException e) {
	
									e.printStackTrace();
								} catch (IOException e) {
	
									e.printStackTrace();
								}								
	
							}
							else{
								stopPlayback(v, currentItem);
								currentPosition = 0;
							}
	
							if(currentItem != null){
								currentItem.setTotal(1);
								// Writes the marked row back to the same index in episodes and
								// redraws the list.
								episodes.set(position, currentItem);
								listAdapter.notifyDataSetChanged();
							}
	
							// The extension is the text after the last dot, so "/x/show.mp3" gives
							// "mp3". A path with no dot gives the whole path.
							int lastPos = currentItem.getAlbum().lastIndexOf(".") + 1;
							String extension = currentItem.getAlbum().substring(lastPos);
	
							// Video files are marked as played the same way as in playItem.
							// MusicService and RadioService are stopped first, then the file is
							// opened in a viewer activity.
							if(PodcastManager.getInstance().isVideoExtension(extension)){
	
								Cursor cursor = database.rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?",
										new String[]{ String.valueOf(currentItem.getArtist()), String.valueOf(currentItem.getName()) });
	
								String flag = "Y";
								if(cursor.getCount()>=1){
	
									cursor.moveToNext();
									flag = cursor.getString(0);
									if(flag == null) flag = "N";
	
								}
								if (cursor != null) {
									cursor.close();
								}
	
								if(!flag.equals("Y")){
	
									database.execSQL("UPDATE TIMER SET playflag = 'Y' where podtitle = ? and filetitle = ?",
											new Object[]{ String.valueOf(currentItem.getArtist()), String.valueOf(currentItem.getName()) });
									currentItem.setFlag("Y");
								}									
	
								try{
									Mp3ListForDownloaded.this.stopService(new Intent(Mp3ListForDownloaded.this, MusicService.class));
									Mp3ListForDownloaded.this.stopService(new Intent(Mp3ListForDownloaded.this, RadioService.class));
	
									Intent viewVideoIntent = PodcastManager.getInstance().createViewIntent(currentItem.getAlbum());
									Mp3ListForDownloaded.this.startActivity(viewVideoIntent);
									overridePendingTransition(R.anim.leftin, R.anim.leftout);
								}
								catch(Exception ex){
									ex.printStackTrace();
								}	
							}
							else if(extension.equals("pdf") || extension.equals("PDF")){
	
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setDataAndType(Uri.fromFile(new File(currentItem.getAlbum())), "application/pdf");
	
								try{
	
									Mp3ListForDownloaded.this.startActivity(intent);	
									overridePendingTransition(R.anim.leftin,R.anim.leftout);
								}
								catch(Exception ex){

									// Any exception from startActivity, such as having no app for
									// PDF, ends in this toast.
									Toast.makeText(Mp3ListForDownloaded.this, "No E-book player is found for PDF file", Toast.LENGTH_SHORT).show();
									ex.printStackTrace();

								}
							}
							else if(extension.equals("epub") || extension.equals("EPUB")){
	
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setDataAndType(Uri.fromFile(new File(currentItem.getAlbum())), "application/epub+zip");
	
								try {
	
									Mp3ListForDownloaded.this.startActivity(intent);
									overridePendingTransition(R.anim.leftin,R.anim.leftout);

								} catch (Exception e) {

									Toast.makeText(

											Mp3ListForDownloaded.this,
											"No E-book player is found for EPUB file",
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
							else {
	
								// Audio path. MusicService is stopped first, and the row index
								// goes to the shared Mp3List.currentIndex.
								Mp3ListForDownloaded.this.stopService(new Intent(Mp3ListForDownloaded.this, MusicService.class));
	
								Mp3List.currentIndex = position;
	
								// "no" for the outer-player setting means in-app playback through
								// MusicService. Any other value hands the file to an outside
								// player.
								if(PodcastManager.getInstance().getOutterPlayerSetting(database).equals("no")){
	
									playItem(currentPath, v, currentItem);
	
									playingItem = currentItem;
	
									// Mp3List's static fields receive the playing item, the list
									// size and the podcast title.
									Mp3List.currentItem = playingItem;
	
									Mp3List.currentListSize = episodes.size();
									Mp3List.currentPodTitle = playingItem.getArtist();
	
									if(MusicService.mediaPlayer != null && !MusicService.mediaPlayer.isPlaying())
										Mp3ListForDownloaded.this.stopService(new Intent(Mp3ListForDownloaded.this,MusicService.class));
	
									// The service restart, the sleep-timer reset and the binding
									// run on a worker thread. musicBinder is only set later, when
									// onServiceConnected runs.
									new Thread(new Runnable() {
	
										@Override
										public void run() {
	
											Mp3ListForDownloaded.this.stopService(new Intent(Mp3ListForDownloaded.this, MusicService.class));
											new Intent(Mp3ListForDownloaded.this, MusicService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
											MusicService.userPaused = false;						
	
											Mp3ListForDownloaded.this.startService(new Intent(Mp3ListForDownloaded.this, MusicService.class));
											Mp3ListForDownloaded.this.stopService(new Intent(Mp3ListForDownloaded.this, RadioService.class));
	
											serviceConnection = new ServiceConnection() {
	
												@Override
												public void onServiceConnected(ComponentName name,
														IBinder service) {
	
													musicBinder = Mp3Controller.Stub.asInterface(service);
													if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
	
														timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
																	+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
													}
	
												}
	
												@Override
												public void onServiceDisconnected(
														ComponentName name) {
	
												}
	
											};					
	
											// Clears any pending sleep timer, both in the stored
											// KILLTIMER property and in the service flag.
											PodcastManager.getInstance().saveProperty(database, "KILLTIMER", "0");
											MusicService.sleepTimerPending = false;
	
											// With flags 0 the binding does not create the
											// service. It connects because startService was called
											// just above.
											Mp3ListForDownloaded.this.bindService(
													new Intent(Mp3ListForDownloaded.this, MusicService.class), 
													serviceConnection, 0);
										}}).start();
	
									seekBar.setEnabled(true);										
									infoButton.setVisibility(View.VISIBLE);
									playButton.setBackgroundResource(R.drawable.pause_change);
									// Seeks to the row's saved position. onUserSeek only moves the
									// service player if MusicService.mediaPlayer is not null at
									// this moment.
									onUserSeek(seekBar, currentItem.getPosition(), true);
								}
								else{
	
									// Outside player: a plain ACTION_VIEW with the file URI and
									// type audio/mp3. If no app handles it, the error is only
									// printed.
									File file = new File(currentItem.getAlbum());
									Intent intent = new Intent();
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file), "audio/mp3");
	
									try{
										Mp3ListForDownloaded.this.startActivity(intent);
										overridePendingTransition(R.anim.leftin,R.anim.leftout);
									}catch(Exception ex){
										ex.printStackTrace();
									}
								}								
	
							}
	
						}else {
	
							if(showIllegal)
								Toast.makeText(Mp3ListForDownloaded.this, 
	
										getResources().getString(R.string.illegal_download), Toast.LENGTH_SHORT).show();
						}
	
					}
	
				}
			});

		Mp3List.episodeList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// While currentItem has track number 1, a long press only asks about stopping the
				// download. Otherwise the pressed row becomes current and is offered for deletion
				// when its getDuration() is 1. Returning true consumes the press, so the tap does
				// not also open or play the row.
				if(currentItem != null && currentItem.getTrackNumber() == 1){

					showStopDownloadDialog();
				}
				else{
					DownloadInfo item = (DownloadInfo)Mp3List.episodeList.getItemAtPosition(position);
					currentItem = item;
					if(item.getDuration() == 1)
						showDeleteConfirm();
				}

				return true;
			}

		});

		Mp3List.episodeList.setOnTouchListener(new View.OnTouchListener(){

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v,MotionEvent evt){

				// ACTION_DOWN clears the up values, so a stale ACTION_UP from an earlier gesture
				// cannot satisfy the swipe test.
				switch (evt.getAction()){

				case (MotionEvent.ACTION_DOWN):
					downTime = 0; downX = 0; upTime = 0; upX = 0;
					downTime = System.currentTimeMillis();
					downX = evt.getX();
					downY = evt.getY();
					break;
				case (MotionEvent.ACTION_UP):
					upTime = System.currentTimeMillis();
					upX = evt.getX();
					upY = evt.getY();
					break;                  
				}

				// a quick horizontal swipe to the right closes the screen
				if(upTime - downTime < 300 && upX - downX > 190 && Math.abs(upY - downY) < 100){

					Mp3ListForDownloaded.this.finish();
				}

				if (evt.getAction() == MotionEvent.ACTION_MOVE) {  

					// The offset grows only while the drag keeps its direction. For example, an
					// upward move of 20 px in a row moves offset from 0 to -20, and the result is
					// clamped to [minOffset, 0].
					if(Mp3List.episodeList != null && sameSign(prevDeltaY,lastTouchY-evt.getY())) {
						offset -= (lastTouchY-evt.getY());
						if(offset <= minOffset) offset = minOffset;
						if(offset >= 0) offset = 0;
					}
					prevDeltaY = lastTouchY-evt.getY();
					lastTouchY = evt.getY();
				}

				// Returning false leaves the event to the ListView, so scrolling and row clicks
				// still work.
				return false;
			}

		});

		loadEpisodes();		
		AudioManager audio = ((AudioManager)getSystemService(AUDIO_SERVICE));
		// Routes hardware media-button events to RemoteControlReceiver.
		audio.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));

		// ACTION_HEADSET_PLUG is sticky, so the last headset state also arrives soon after
		// registration. On unplug (state 0) with the local player playing and in-app playback
		// chosen, it calls playItem, which then takes its already-playing branch, and seeks to the
		// saved position.
		headsetReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {

				if(intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)){					

					if (intent.hasExtra("state")){				

						if (intent.getIntExtra("state", 0) == 0){

							//is un-plugged?							
							if(mediaPlayer != null && mediaPlayer.isPlaying()){

								if(PodcastManager.getInstance().getOutterPlayerSetting(database).equals("no")){

									playItem(currentPath, null, currentItem);
									onUserSeek(seekBar, currentItem.getPosition(), true);
								}
							}
						}
						else if (intent.getIntExtra("state", 0) == 1){

							//is plugged ?
						}
					}		
				}
			}
		};

		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		// The listeners declared above are attached here. A row tap that picks a different file
		// builds its own new player.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);

		// The seek bar is looked up only here, after the listeners that use it were set, and is
		// shared through Mp3List.progressBar. The first progress tick follows after 200 ms.
		seekBar = (SeekBar)findViewById(R.id.progress);
		Mp3List.progressBar = seekBar;
		seekBar.setOnSeekBarChangeListener(seekListener);
		progressHandler.sendEmptyMessageDelayed(0, 200);

		// If playback is already running, the bar takes the service player's duration as its max.
		// Otherwise a row tap sets it.
		if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

			seekBar.setMax(MusicService.mediaPlayer.getDuration());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		MenuItem settingMenu = menu.add(Menu.FIRST,Menu.FIRST,Menu.FIRST,"");
		settingMenu.setIcon(R.drawable.settings_icon);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if(mediaPlayer != null && currentItem != null){
			if(mediaPlayer.isPlaying() && !paused)
				if(currentItem != null && currentItem.getTrackNumber() == 0)
					Toast.makeText(Mp3ListForDownloaded.this,getText(R.string.homeout), Toast.LENGTH_LONG).show();
		}
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(database != null)
			database.close();
		if(dbHelper != null)
			dbHelper.close();

		notificationManager.cancelAll();

		if(progressDialog != null)
			progressDialog.dismiss();
		
		try{

			if(mediaReceiver != null)
				unregisterReceiver(mediaReceiver);
			if(headsetReceiver != null)
				unregisterReceiver(headsetReceiver);
		}catch(Exception ex){
			ex.printStackTrace();
		}

		active = false;
		seekListener = null;
		// Removing the pending message ends the once-a-second progress chain.
		progressHandler.removeMessages(0);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		Intent settingsActivity=new Intent(this,
				SetupActivity.class);
		startActivity(settingsActivity);

		return true;
	}

	@Override
	protected void onStart() {

		super.onStart();

		playButton.setEnabled(true);
		rewindButton.setEnabled(true);
		forwardButton.setEnabled(true);

		if(MusicService.mediaPlayer != null && !MusicService.mediaPlayer.isPlaying()){

			this.stopService(new Intent(Mp3ListForDownloaded.this, MusicService.class));
		}

		if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {

					musicBinder = Mp3Controller.Stub.asInterface(service);
					if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

						timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
								+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
					}

				}

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}

			};

			this.bindService(new Intent(Mp3ListForDownloaded.this, MusicService.class), serviceConnection, 0);	
		}

		// Dropping any queued tick first keeps repeated onStart calls from running two progress
		// chains at once.
		progressHandler.removeMessages(0);
		progressHandler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	public void onStop(){

		super.onStop();

		if(MusicService.mediaPlayer != null){

			try {
				if (musicBinder != null) {

					musicBinder.previous();					
				} else {
					Logger.log("DUER","why binded is null?");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if(serviceConnection != null)
				this.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}
}
