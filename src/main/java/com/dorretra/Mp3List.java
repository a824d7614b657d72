/*
 * Loads one podcast's episodes on a worker thread and lists them with one of two adapters, chosen
 * by the stored candle_checker setting. A tapped episode plays by restarting MusicService. The
 * chosen episode reaches the service through the public static fields, which playEpisode fills
 * before the restart; the screen then binds and controls playback through the Mp3Controller
 * binder. A handler polls MusicService.mediaPlayer directly once a second to move the seek bar and
 * the time text. Settings such as play_speed, candle_checker and the continue-play state are
 * properties in the app database, read and written through PodcastManager. onStart binds to a
 * playing service and starts polling, onStop stops polling and unbinds, and onDestroy clears
 * isLoading.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.EpisodeListAdapter;
import com.dorretra.adapter.EpisodeListAdapter2;
import com.dorretra.aidl.Mp3Controller;
import com.dorretra.broadcastreceiver.RemoteControlReceiver;
import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.dialog.ContinueDialog;
import com.dorretra.dialog.DownloadSelectDialog;
import com.dorretra.dialog.EachInfoDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.dialog.PodcastInfoDialog;
import com.dorretra.feed.FeedLoader2;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.service.DownloadService;
import com.dorretra.service.MusicService;
import com.dorretra.service.RadioService;

import java.util.List;
import java.util.Locale;

/**
 * The episode list and player of one podcast. The podcast comes as the "MyClass" extra; its feed
 * is loaded by FeedLoader2 and played through MusicService, which copies the static fields below
 * when it is created.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class Mp3List extends Activity implements DialogInterface.OnDismissListener {

	// The episode handed to MusicService, its list position, the list size and the podcast title
	// (the TIMER podtitle key).
	public static int currentIndex = 0;
	public static DownloadInfo currentItem = null;
	public static int currentListSize = 0;
	public static String currentPodTitle = "";
	// MusicService reads the next episodes from this list, so its items must be DownloadInfo.
	public static ListView episodeList = null;
	// True between onResume and onPause; PodCastList then starts no second list.
	public static boolean isForeground = false;
	// FeedLoader2 downloads and parses only while this is true.
	public static boolean isLoading = false;
	public static SeekBar progressBar = null;
	// Set after a subscription; PodCastList plays its "added" animation and clears it.
	public static boolean rssAdded = false;
	public static int scrollState = 0; // 0: idle, 1: touch scroll, 2: fling
	// True when the first visible row moved to a lower position.
	public static boolean scrollingUp = false;
	// Starts at -1, so the first scroll-state change at any position, 0 included, counts as moving
	// down and sets scrollingUp to false.
	private int lastFirstVisible = -1;

	// The podcast on screen. FeedLoader2, both adapters and the dialogs all receive this same
	// object, so a change the loader makes to it is seen by each of them.
	private MediaInfo podcast = null;
	private MediaInfo podcastCopy = null;
	// Not changed after onCreate. It names the TIMER rows, the RSSLIST row built by subscribe and
	// the comment dialog's title.
	private String podcastTitle = "";
	private String feedUrl = null;
	// Passed to FeedLoader2 and to both adapters.
	private boolean online = false;

	private FeedLoader2 feedLoader;
	// Written by the loader thread and read on the main thread once listHandler's message arrives;
	// stays null until a load returns a list.
	private List<DownloadInfo> episodes = null;
	// Rebuilt on every listHandler message. Rows can only be tapped once it is set, which
	// playEpisode and onDismiss depend on when they call notifyDataSetChanged.
	private BaseAdapter listAdapter;
	private LoadingDialog progressDialog;
	private DownloadInfo playingItem = null;

	// Set when the bind completes; the controls and onStop call through it only when it is
	// non-null.
	private Mp3Controller musicBinder;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// asInterface returns a local object or an IPC proxy, depending on which process the
			// service runs in.
			musicBinder = Mp3Controller.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	private ListView listView;
	private SeekBar seekBar;
	private Button playButton;
	private Button continueButton;
	private Button rewindButton;
	private Button forwardButton;
	private Button commentButton;
	private Button candleButton;
	private ImageButton infoButton;
	private TextView playTitleText;
	private TextView timeText;
	private TextView speedText;
	private LinearLayout mainLayout;

	// Opened in onCreate and shared by the property reads, the TIMER update and the RSSLIST
	// insert.
	private SQLiteDatabase database = null;

	// A missing candle_checker row counts as checked, as in Mp3ListForDownloaded.
	private boolean isCandleChecked(){

		String flag = PodcastManager.getInstance().queryPropertyValue(database, "candle_checker");
		// Only "yes" and "??" count as checked; "no", which the toggle saves, and any other value
		// count as unchecked.
		return "yes".equals(flag) || "??".equals(flag);
	}

	// Updates the seek bar and the time text from the service player once a second.
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg){

			// While nothing plays, the bar and the time keep their last values, but polling goes
			// on.
			if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

				// The max is set again on every tick, so a new episode's duration is picked up
				// without other code touching the bar.
				seekBar.setMax(MusicService.mediaPlayer.getDuration());
				seekBar.setProgress(MusicService.mediaPlayer.getCurrentPosition());
				timeText.setText(PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getDuration())
						+ " " + PodcastManager.getInstance().formatTime(MusicService.mediaPlayer.getCurrentPosition()));
			}
			// Reposting from inside the handler keeps the one-second loop alive until onStop
			// removes message 0.
			progressHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	// Runs on the main thread after a load and when the candle button swaps the adapter type.
	private Handler listHandler = new Handler() {

		public void handleMessage(Message msg) {

			if(progressDialog != null)
				progressDialog.dismiss();

			// Null only while no load has returned a list. An exception in the thread leaves the
			// field as it was, so a failing reload shows the previous list again.
			if(episodes == null){

				Toast.makeText(Mp3List.this, getResources().getString(R.string.faile_download_list), Toast.LENGTH_LONG).show();
				return;
			}

			// A fresh adapter each time makes the row style follow the setting saved at this
			// moment.
			if(isCandleChecked()){

				listAdapter = new EpisodeListAdapter(Mp3List.this, episodes, online, podcast);
			}
			else{
				listAdapter = new EpisodeListAdapter2(Mp3List.this, episodes, online, podcast);
			}

			listView.setAdapter(listAdapter);
		}
	};

	// Each call shows a loading dialog and parses the feed on a worker thread. includeAll reads
	// the whole feed of the preview types.
	void loadEpisodes(final boolean includeAll) {

		// Each call creates a new dialog, and the field keeps only the latest one, which
		// listHandler and onDestroy dismiss.
		progressDialog = new LoadingDialog(Mp3List.this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.show();

		isLoading = true;
		new Thread(new Runnable() {

			public void run() {
				try {
					// The loader is kept so that subscribe() can take the channel image it found.
					feedLoader = new FeedLoader2(feedUrl, Mp3List.this, online, podcast, includeAll, Locale.getDefault());
					episodes = feedLoader.getEpisodes(podcast.getBitrate());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after an exception, so the loading dialog always closes and a missing
				// list reaches the toast.
				listHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Opened before any view setup, because the speed, candle and continue settings below are
		// read from it.
		database = DatabaseManager.getDatabase(this);

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.mp3list);

		// getExtras() is null when the intent has no extras (the MusicService notification); the
		// current list item is then used, as in VideoList.
		Bundle bundle = getIntent().getExtras();

		try {
			podcast = (MediaInfo) bundle.getParcelable("MyClass");
		} catch (NullPointerException e) {
			podcast = PodCastList.getCurrentItem();
			try {
				if(podcast != null) podcastCopy = (MediaInfo) podcast.clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		}

		// Also reached when extras exist but carry no MyClass, since getParcelable then returns
		// null.
		if(podcast == null){
			podcast = PodCastList.getCurrentItem();

			try {
				if(podcast != null) podcastCopy = (MediaInfo) podcast.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

			if(podcast == null) podcast = podcastCopy;
		}

		// With no podcast from either source, the screen closes before any view or service is
		// touched.
		if(podcast == null){
			finish();
			return;
		}

		// The feed address is the artist, as the feed classes read it; PodCastList's own items
		// keep it in url.
		feedUrl = podcast.getArtist();
		if(feedUrl == null || feedUrl.equals("")) feedUrl = podcast.getUrl();
		if(feedUrl == null || feedUrl.equals("")) feedUrl = PodcastManager.getInstance().getCurrentFeedUrl();
		// The resolved address is written back, so an item that had only a url now carries it as
		// its artist too.
		if(podcast.getArtist() == null || podcast.getArtist().equals("")) podcast.setArtist(feedUrl);

		online = podcast.getSampleRate() != 0;
		// FeedLoader2 keys TIMER by the title it is built with, so this copy is kept before it
		// renames the podcast after the channel.
		podcastTitle = podcast.getTitle();

		playButton = (Button) findViewById(R.id.playButton);
		continueButton = (Button) findViewById(R.id.continueButton);
		rewindButton = (Button) findViewById(R.id.five_mBtn);
		forwardButton = (Button) findViewById(R.id.fiveBtn);

		playTitleText = (TextView) findViewById(R.id.playtitle);
		timeText = (TextView) findViewById(R.id.time_where);
		listView = (ListView) findViewById(R.id.Mp3ListView);
		episodeList = listView;
		commentButton = (Button) findViewById(R.id.comment_btn);
		mainLayout = (LinearLayout) findViewById(R.id.mp3playermain);
		candleButton = (Button) findViewById(R.id.candle);
		infoButton = (ImageButton) findViewById(R.id.eachinfo);
		seekBar = (SeekBar) findViewById(R.id.progress);
		progressBar = seekBar;

		speedText = (TextView) findViewById(R.id.tvSpeed);
		// Below API 23 the speed label is hidden, but its stored value is still loaded.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) speedText.setVisibility(View.GONE);
		// The stored speed text is shown as saved, even on versions where the label is hidden.
		speedText.setText(PodcastManager.getInstance().getOrCreateProperty(database, "play_speed"));
		speedText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Cycles through 1x, 1.2x, 1.4x, 1.6x, 1.8x, 2x and back to 1x, saving each choice
				// as "play_speed". Any other text is left as it is.
				String next = null;
				switch (speedText.getText().toString()){

				case "1x": next = "1.2x"; break;
				case "1.2x": next = "1.4x"; break;
				case "1.4x": next = "1.6x"; break;
				case "1.6x": next = "1.8x"; break;
				case "1.8x": next = "2x"; break;
				case "2x": next = "1x"; break;
				}

				if(next != null){
					speedText.setText(next);
					PodcastManager.getInstance().saveProperty(database, "play_speed", next);
				}
			}

		});

		// Matches a player that kept running from an earlier screen: pause icon and info button
		// while it plays, play icon and no info button otherwise.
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

				String code = PodcastManager.getInstance().queryPropertyValue(database, "list_contry_code");
				// An unset country code falls back to "US" for the info dialog.
				if(code == null) code = "US";

				EachInfoDialog infoDialog = new EachInfoDialog(Mp3List.this, podcast, code, database);
				infoDialog.show();
			}

		});

		candleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Before any list has loaded, the toggle changes nothing, since there is no
				// adapter to rebuild.
				if(episodes != null){

					if(!isCandleChecked()){

						PodcastManager.getInstance().saveProperty(database, "candle_checker", "yes");
						candleButton.setBackgroundResource(R.drawable.candle_icon_white);
						// A lighter gray, rgb 190, marks the checked state and rgb 150 the
						// unchecked one, the same as in the start-up branch below.
						mainLayout.setBackgroundColor(Color.rgb(190, 190, 190));
					}
					else{

						PodcastManager.getInstance().saveProperty(database, "candle_checker", "no");
						candleButton.setBackgroundResource(R.drawable.candle_non_icon_white);
						mainLayout.setBackgroundColor(Color.rgb(150, 150, 150));
					}

					// Rebuilds the adapter through the load path. The new setting is already
					// saved, so isCandleChecked picks the other adapter.
					listHandler.sendEmptyMessage(0);
				}
			}

		});

		// Applies the same icon and background rule once, from the stored value.
		if(isCandleChecked()){

			candleButton.setBackgroundResource(R.drawable.candle_icon_white);
			mainLayout.setBackgroundColor(Color.rgb(190, 190, 190));
		}
		else{

			candleButton.setBackgroundResource(R.drawable.candle_non_icon_white);
			mainLayout.setBackgroundColor(Color.rgb(150, 150, 150));
		}

		// Unknown values show the same icon as noneValue.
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
		else {

			continueButton.setBackgroundResource(R.drawable.continue_no);
		}

		commentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A fresh item titled "To " plus the podcast title goes into
				// PodCastList.pendingItem and to the dialog; a podcast titled "Daily Talk" gives
				// "To Daily Talk".
				PodCastList.pendingItem = new MediaInfo();
				PodCastList.pendingItem.setTitle("To " + podcastTitle);
				CommentDialog commentDialog = new CommentDialog(Mp3List.this, PodCastList.pendingItem);
				commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				commentDialog.show();
			}

		});

		continueButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ContinueDialog contDialog = new ContinueDialog(Mp3List.this, database, continueButton);
				contDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				contDialog.show();
				contDialog.hideLayouts();
			}

		});

		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// play() toggles the service player. Nothing happens before a binder is bound.
				try {
					if (musicBinder != null) {
						// The icon shows the state after the toggle: a playing player gets the
						// play icon as play() pauses it, and a stopped one gets the pause icon.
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

		// The binder's pause() steps back 10 seconds and next() steps forward 10 seconds.
		rewindButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// The steps apply only while the player is playing; a paused player ignores
					// both buttons.
					if(musicBinder != null && MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
						musicBinder.pause();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});

		forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if(musicBinder != null && MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){
						musicBinder.next();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

				// Progress is in milliseconds, as the max is the player's duration.
				if(fromUser && MusicService.mediaPlayer != null){
					MusicService.mediaPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		listView.setFastScrollEnabled(true);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int state) {

				scrollState = state;
				// scrollingUp changes only when the first visible position moves.
				int currentFirstVisible = view.getFirstVisiblePosition();
				// Equal positions leave the flag alone. Moving from row 5 to row 3 sets it true;
				// moving from 3 to 8 sets it false.
				if(currentFirstVisible > lastFirstVisible) {
					scrollingUp = false;
				} else if(currentFirstVisible < lastFirstVisible) {
					scrollingUp = true;
				}
				lastFirstVisible = currentFirstVisible;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// An episode on the device plays at once. Any other offers download or streaming
				// (the podcast's streaming flag may hide one of them); the position goes in as the
				// dialog's source type and is read back in onDismiss.
				DownloadInfo item = (DownloadInfo) listView.getItemAtPosition(position);
				if(item.getDuration() == 1){
					playEpisode(position);
					return;
				}

				DownloadSelectDialog selectDialog = new DownloadSelectDialog(Mp3List.this, item, podcast, position, v);
				selectDialog.setOnDismissListener(Mp3List.this);
				selectDialog.show();
			}
		});

		// The first load reads the short list; the menu's full-list entry reloads with includeAll
		// true.
		loadEpisodes(false);

		AudioManager audio = ((AudioManager)getSystemService(AUDIO_SERVICE));
		// Hardware media buttons are routed to RemoteControlReceiver, and the registration repeats
		// on every onCreate.
		audio.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
	}

	// Marks the row, fills the statics MusicService copies, and restarts the service on the episode.
	// A downloaded episode plays its file, any other its http address (both in getAlbum()).
	private void playEpisode(int position) {

		DownloadInfo item = (DownloadInfo) listView.getItemAtPosition(position);

		// setTotal(1) is the playing mark the adapter draws. Clearing the previous row first keeps
		// a single marked row in this screen.
		if(playingItem != null)
			playingItem.setTotal(0);
		playingItem = item;
		item.setTotal(1);
		listAdapter.notifyDataSetChanged();

		// Names longer than 22 characters are cut to their first 21 plus "..".
		if(item.getName().length() > 22)
			playTitleText.setText(item.getName().substring(0, 21) + "..");
		else playTitleText.setText(item.getName());
		// Shows the item's saved position until the progress handler replaces it with the player's
		// times.
		timeText.setText(PodcastManager.getInstance().formatTime(item.getPosition()));

		// A missing TIMER row keeps "Y", so no update runs. A row with a null flag counts as "N".
		Cursor cursor = database.rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?",
				new String[]{ String.valueOf(podcastTitle), String.valueOf(item.getName()) });
		String flag = "Y";
		if(cursor.getCount() >= 1){

			cursor.moveToNext();
			flag = cursor.getString(0);
			if(flag == null) flag = "N";
		}
		cursor.close();

		// Only an existing row not yet "Y" is updated. The in-memory item follows, so the list
		// shows the episode as played without a reload.
		if(!flag.equals("Y")){

			database.execSQL("UPDATE TIMER SET playflag = 'Y' where podtitle = ? and filetitle = ?",
					new Object[]{ String.valueOf(podcastTitle), String.valueOf(item.getName()) });
			item.setFlag("Y");
		}

		// Filled before the worker thread starts, so the service created there copies this episode
		// and not the previous one.
		episodeList = listView;
		currentIndex = position;
		currentItem = item;
		currentListSize = episodes.size();
		currentPodTitle = podcastTitle;

		// Stop then start runs off the main thread and forces a new MusicService instance, which
		// copies the fields above when it is created.
		new Thread(new Runnable() {

			@Override
			public void run() {

				Mp3List.this.stopService(new Intent(Mp3List.this, MusicService.class));

				MusicService.userPaused = false;

				Mp3List.this.startService(new Intent(Mp3List.this, MusicService.class));
				Mp3List.this.stopService(new Intent(Mp3List.this, RadioService.class));

				// New playback clears any pending sleep timer.
				PodcastManager.getInstance().saveProperty(database, "KILLTIMER", "0");
				MusicService.sleepTimerPending = false;

				// Flags 0 bind without creating the service, so it relies on startService above.
				Mp3List.this.bindService(new Intent(Mp3List.this, MusicService.class), serviceConnection, 0);
			}
		}).start();

		// The controls switch to the playing state at once, before the service has begun playback.
		seekBar.setEnabled(true);
		infoButton.setVisibility(View.VISIBLE);
		playButton.setBackgroundResource(R.drawable.pause_change);
	}

	// Choice 1 queues the episode for DownloadService as FeedParser does, 2 streams it, and 0
	// (cancel) does nothing.
	@Override
	public void onDismiss(DialogInterface dialog) {

		// The source type holds the tapped row's position, so the track is the row that opened the
		// dialog.
		DownloadSelectDialog selectDialog = (DownloadSelectDialog) dialog;
		DownloadInfo track = (DownloadInfo) listView.getItemAtPosition(selectDialog.getSourceType());

		if(selectDialog.getChoice() == 1){

			// The queue key is description plus album. A track already queued is not added twice,
			// though DownloadService is still restarted.
			if(PodcastManager.getInstance().getChannelMap().get(track.getDescription() + track.getAlbum()) == null){

				PodcastManager.getInstance().getChannelMap().put(track.getDescription() + track.getAlbum(), track);
				PodcastManager.getInstance().getChannels().add(track);
			}
			stopService(new Intent(Mp3List.this, DownloadService.class));
			startService(new Intent(Mp3List.this, DownloadService.class));
			listAdapter.notifyDataSetChanged();
		}
		else if(selectDialog.getChoice() == 2){

			playEpisode(selectDialog.getSourceType());
		}
	}

	// Adds the podcast to the user's list (RSSLIST) unless a row with its title exists.
	private void subscribe() {

		// The title is the RSSLIST key, cleaned as IndivitualPodcastInfoActivity cleans it.
		String rssTitle = podcastTitle.replaceAll("'", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("/", "_").trim();

		// The cleaning drops quotes, tabs and newlines and turns '/' into '_', so "Tom's
		// Talk/Show" becomes "Toms Talk_Show" before the lookup.
		Cursor cursor = database.rawQuery("select rsstitle from RSSLIST where rsstitle = ?", new String[]{ rssTitle });
		if(cursor.getCount() >= 1){

			Toast.makeText(Mp3List.this, getText(R.string.rssexisted), Toast.LENGTH_SHORT).show();
		}else{

			String imageUrl = podcast.getArtPath();
			// The channel image found by the loader wins over the podcast's own art path when it
			// is non-empty.
			if(feedLoader != null && feedLoader.imageUrl != null && !feedLoader.imageUrl.equals("")) imageUrl = feedLoader.imageUrl;

			ContentValues values = new ContentValues();
			values.put("rsstitle", rssTitle);
			values.put("rsssubtitle", "");
			values.put("addr", feedUrl);
			values.put("typerss", "PC");
			// With no image from either source, column2 is left out of the row.
			if(imageUrl != null && !imageUrl.equals(""))
				values.put("column2", imageUrl);
			// columns3 takes the podcast's bitrate, and videotype its position as text.
			values.put("columns3", podcast.getBitrate());
			values.put("videotype", String.valueOf(podcast.getPosition()));
			database.insert("RSSLIST", null, values);

			Toast.makeText(Mp3List.this, getText(R.string.added), Toast.LENGTH_SHORT).show();
			rssAdded = true;
		}
		cursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		// Ids run from Menu.FIRST to Menu.FIRST + 3. The untitled icon item matches no case below
		// and reaches SetupActivity through default.
		MenuItem settingMenu = menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "");
		settingMenu.setIcon(R.drawable.settings_icon);
		menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, R.string.podcast_info);
		menu.add(Menu.FIRST, Menu.FIRST + 2, Menu.FIRST + 2, R.string.subscribe);
		menu.add(Menu.FIRST, Menu.FIRST + 3, Menu.FIRST + 3, R.string.load_full_list);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch (item.getItemId()){

		case Menu.FIRST + 1:
			PodcastInfoDialog infoDialog = new PodcastInfoDialog(Mp3List.this, podcast);
			infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infoDialog.show();
			break;
		case Menu.FIRST + 2:
			subscribe();
			break;
		case Menu.FIRST + 3:
			loadEpisodes(true);
			break;
		default:
			// Any id not listed above opens SetupActivity, the settings icon included.
			startActivity(new Intent(this, SetupActivity.class));
		}

		return true;
	}

	@Override
	protected void onStart() {

		super.onStart();

		// A playing service player is bound so the controls reach it through musicBinder.
		if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()){

			this.bindService(new Intent(Mp3List.this, MusicService.class), serviceConnection, 0);
		}

		progressHandler.removeMessages(0);
		// The first update comes after 200 ms, then one per second. Removing the message first
		// keeps a single loop after repeated starts.
		progressHandler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
	}

	@Override
	public void onStop(){

		super.onStop();

		// Ends the polling loop while the screen is hidden.
		progressHandler.removeMessages(0);

		// previous() shows the service's floating controls while this screen is away.
		if(MusicService.mediaPlayer != null){

			try {
				if (musicBinder != null) {
					musicBinder.previous();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// unbindService throws when the connection is not bound, for example when onStart
			// found nothing playing and no episode was started here, so the failure is caught.
			try {
				this.unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Stops a feed download or parse that is still running.
		isLoading = false;
		// Cleared only while it still holds this screen's bar, so the bar of a newer Mp3List stays
		// published.
		if(progressBar == seekBar)
			progressBar = null;

		// Closes a loading dialog that is still showing when the screen goes away.
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	// Uses the same slide as AboutActivity in place of the default close animation.
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}
}
