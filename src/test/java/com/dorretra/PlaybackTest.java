/*
 * Plays Comedy Hour episodes through MusicService from the screens that list them and checks the
 * player, on-screen and notification controls, saved positions, timers and sharing. The host does
 * not run the service by itself here, so play() builds it, registers its binder for bindService,
 * clicks the row, takes the app's start request off the queue and then creates and starts the
 * service, destroying any previous one; the service field owns that instance and stopService
 * destroys it after each test. Media info registered in startApp gives every stream a fixed
 * duration, and idle() advances the paused main looper clock, so positions, seek bar values and
 * timers are asserted in exact milliseconds. MusicService.mediaPlayer is static and is read
 * directly; tests expect it to be null once the service closes.
 */
package com.dorretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorretra.broadcastreceiver.RemoteControlReceiver;
import com.dorretra.dialog.DownloadSelectDialog;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.service.MusicService;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback through MusicService and its controls, started from the screens that play episodes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	static final String FEED = "http://media.example/feeds/comedy-hour.xml";
	/**
	 * Completed with an episode number and ".mp3" to form each episode's stream address.
	 */
	static final String MEDIA = "http://media.example/media/comedy-hour/ep";

	Application app;
	/**
	 * Paths of downloaded files, filled by openDownloads at indexes 1 and 2 so files[i] belongs to
	 * "Episode i".
	 */
	String[] files = new String[3];
	ServiceController<MusicService> service;
	/**
	 * When true, play() gives the service its own context before it is created, which the
	 * floating-controls test needs.
	 */
	boolean ownServiceContext;

	/** A fresh process with Comedy Hour subscribed, then StartActivity's first-run setup. */
	@Before
	public void startApp() throws Exception {
		FreshProcess.start();
		app = RuntimeEnvironment.getApplication();
		App.subscribe("Stand-in Comedy Hour", FEED, "PC", "2", "0");
		// setup() runs StartActivity through create, start and resume, so its first-run work is
		// done before any test.
		Robolectric.buildActivity(StartActivity.class).setup();
		// Durations in ms: episode 1 is 18 × 60,000 = 1,080,000, episode 3 is 25 × 60,000 =
		// 1,500,000, the seek bar maximum asserted later; the second MediaInfo argument 0 means no
		// preparation delay.
		int[] minutes = { 18, 21, 25 };
		for (int i = 1; i <= 3; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(minutes[i - 1] * 60000, 0));
		}
	}

	/** Destroys the MusicService the host created for a test (set only once it was created). */
	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs everything due in that span;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the episode list of Comedy Hour from its row on the main screen. */
	ActivityController<Mp3List> openMp3List() {
		PodCastList main = App.mainScreen().get();
		main.findViewById(R.id.install_tv).performClick();
		App.click(main.findViewById(R.id.podcast_ListView), "Stand-in Comedy Hour");
		// Builds the activity from the intent the main screen actually started, so its extras are
		// the app's own.
		ActivityController<Mp3List> list = App.build(Mp3List.class, shadowOf(main).getNextStartedActivity());
		ListView lv = list.get().findViewById(R.id.Mp3ListView);
		// Only the adapter is awaited here; callers check the row counts.
		Wait.until("episode list", () -> lv.getAdapter() != null);
		return list;
	}

	/**
	 * Clicks an episode row (in Mp3List an episode not on the device offers DownloadSelectDialog, and
	 * the user takes Stream); the host then creates, starts and binds MusicService as the app asks.
	 */
	void play(ListView lv, int position) {
		// Built but not yet created, so its binder can be registered before the click makes the
		// app bind.
		ServiceController<MusicService> next = Robolectric.buildService(MusicService.class);
		if (ownServiceContext) {
			// On a device each service gets its own ContextImpl whose outer context is the service
			// (ActivityThread.handleCreateService), so views it inflates find its android:onClick
			// methods; Robolectric attaches services to the application's context instead.
			Context own = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
			ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, next.get()));
			ReflectionHelpers.setField(ContextWrapper.class, next.get(), "mBase", own);
		}
		// Any bindService for MusicService now receives this binder, taken from the service before
		// create().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), next.get().onBind(null));
		shadowOf(lv).performItemClick(position);
		// Only Mp3List asks how to get the episode; the other screens start playback straight from
		// the click.
		if (lv.getContext() instanceof Mp3List) {
			Dialog choice = ShadowDialog.getLatestDialog();
			View stream = choice.findViewById(R.id.p2p_down_btn);
			// The choice must be a showing DownloadSelectDialog whose Stream button is visible
			// before it is pressed.
			assertTrue(choice instanceof DownloadSelectDialog && choice.isShowing() && stream.isShown());
			stream.performClick();
		}
		// Consumes the app's start request; the service is then started with its own command
		// below.
		App.nextService(MusicService.class);
		if (service != null) service.destroy(); // the app stops the running one first
		// Start id 1 as the first start the host delivers.
		service = next.create().startCommand(0, 1);
		// Lets the player's prepare and start callbacks run.
		idle(10);
		// startPlayback seeks to the saved position + 300 ms once the player runs
		Wait.until("playback", () -> MusicService.mediaPlayer.isPlaying() && MusicService.mediaPlayer.getCurrentPosition() >= 300);
	}

	static DataSource source() {
		// Address the current player was given, compared with the expected stream or file.
		return shadowOf(MusicService.mediaPlayer).getDataSource();
	}

	/** A column of the TIMER row MusicService keeps for an episode. */
	static String timer(String column, String podTitle, String fileTitle) {
		// The column name is joined into the query text, so only fixed column names are passed.
		return App.value("select " + column + " from TIMER where podtitle = ? and filetitle = ?", podTitle, fileTitle);
	}

	/** Two files of Comedy Hour on the device, as DownloadService leaves finished downloads. */
	ActivityController<Mp3ListForDownloaded> openDownloads() throws Exception {
		for (int i = 1; i <= 2; i++) {
			// Episode i lasts i × 60,000 ms, so episode 2 ends after 120,000 ms and episode 1 has
			// a maximum of 60,000.
			files[i] = App.saveDownload("Stand-in Comedy Hour", "Episode " + i, "ep" + i + ".mp3");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(60000 * i, 0));
		}
		ActivityController<Mp3ListForDownloaded> list = Robolectric.buildActivity(Mp3ListForDownloaded.class, new Intent(app, Mp3ListForDownloaded.class)).setup();
		// The downloaded-file screen fills the same static Mp3List.episodeList, which is why that
		// list is awaited and used.
		Wait.until("downloaded list", () -> Mp3List.episodeList.getAdapter() != null);
		return list;
	}

	@Test
	public void mp3ListStreamsEpisodeWithNotification() {
		Mp3List list = openMp3List().get();
		ListView lv = list.findViewById(R.id.Mp3ListView);
		// Row 0 is episode 3, the newest; its 21-character prefix "Episode 3_ Holiday Jo" plus
		// ".." is what the player title shows.
		assertEquals(3, lv.getAdapter().getCount());
		play(lv, 0);
		assertEquals(DataSource.toDataSource(MEDIA + "3.mp3"), source());
		assertEquals("Episode 3_ Holiday Jo..", ((TextView) list.findViewById(R.id.playtitle)).getText().toString());
		// The notification uses the service's custom layout, not a standard template.
		assertEquals(R.layout.service_notiview, notification().contentView.getLayoutId());
	}

	@Test
	public void podcastInfoScreenPlaysEpisode() {
		// the suggested list's comedy podcast, as the main screen's "Sort" row opens it
		AddPodcastList suggestions = App.open(App.mainScreen().get(), R.id.install_tv, "Sort", AddPodcastList.class);
		ListView list = suggestions.findViewById(R.id.addrss_list_row);
		Wait.until("the suggested podcasts", () -> list.getAdapter() != null && list.getCount() > 1);
		// Filters the suggestions to comedy, so row 0 is the podcast played here.
		suggestions.findViewById(R.id.category_comedybtn).performClick();
		list.performItemClick(null, 0, 0);
		IndivitualPodcastInfoActivity info = App.next(suggestions, IndivitualPodcastInfoActivity.class);
		ListView lv = info.findViewById(R.id.lv_episode);
		// The count includes the header view: 1 header plus 3 episodes, so position 1 is the first
		// episode, episode 3.
		Wait.until("episodes", () -> lv.getAdapter().getCount() == 4);
		play(lv, 1);
		assertEquals(DataSource.toDataSource(MEDIA + "3.mp3"), source());
		// The header's play button pauses the running episode.
		shadowOf(lv).getHeaderViews().get(0).findViewById(R.id.playButton).performClick();
		assertFalse(MusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void binderControlsAndSeekBarFollow() {
		Mp3List list = openMp3List().get();
		play(list.findViewById(R.id.Mp3ListView), 0);
		idle(30000);
		MediaPlayer player = MusicService.mediaPlayer;
		SeekBar seekBar = list.findViewById(R.id.progress);
		// Maximum is the 25-minute duration, 1,500,000 ms; after 30,000 ms of playback the bar
		// shows at least 29,000, allowing for update intervals.
		assertEquals(25 * 60000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 29000);
		int at = player.getCurrentPosition();
		// five_mBtn moves back 10,000 ms; idle(0) runs the seek without moving the clock, so only
		// the jump changes the position.
		list.findViewById(R.id.five_mBtn).performClick();
		idle(0);
		assertEquals(at - 10000, player.getCurrentPosition());
		list.findViewById(R.id.fiveBtn).performClick();
		idle(0);
		list.findViewById(R.id.fiveBtn).performClick();
		idle(0);
		// Two fiveBtn presses go from at − 10,000 to at + 10,000, so each moves forward 10,000 ms.
		assertEquals(at + 10000, player.getCurrentPosition());
		// The same button toggles pause and play.
		list.findViewById(R.id.playButton).performClick();
		assertFalse(player.isPlaying());
		list.findViewById(R.id.playButton).performClick();
		assertTrue(player.isPlaying());
	}

	@Test
	public void positionIsSavedAndResumed() {
		ActivityController<Mp3List> first = openMp3List();
		play(first.get().findViewById(R.id.Mp3ListView), 0);
		idle(60000);
		// After 60,000 ms of playback the TIMER row already holds at least 59,000, so the position
		// is saved while playing, not only on stop.
		int saved = Integer.parseInt(timer("timer", "Stand-in Comedy Hour", "Episode 3_ Holiday Jokes"));
		assertTrue("saved " + saved, saved >= 59000);
		first.pause().stop().destroy();
		Mp3List again = openMp3List().get();
		play(again.findViewById(R.id.Mp3ListView), 0);
		// Resumes at the saved position plus 300 ms, e.g. 60,000 saved gives 60,300.
		assertEquals(saved + 300, MusicService.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void downloadedFilePlaysThenNextAsContinueDialogSays() throws Exception {
		Mp3ListForDownloaded list = openDownloads().get();
		list.findViewById(R.id.continueButton).performClick();
		// Picks the continue option in the dialog, after which the downloaded list shows Episode 2
		// first.
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_repeat_dn_file).performClick();
		ListView lv = Mp3List.episodeList;
		assertEquals("Episode 2", ((DownloadInfo) lv.getItemAtPosition(0)).getName());
		play(lv, 0);
		assertEquals(DataSource.toDataSource(files[2]), source());
		// Episode 2 lasts 120,000 ms, so 121,000 ms carries playback past its end into Episode 1,
		// whose 60,000 ms becomes the seek bar maximum.
		idle(121000);
		assertTrue(MusicService.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(files[1]), source());
		assertEquals(60000, ((SeekBar) list.findViewById(R.id.progress)).getMax());
		// Episode 1's TIMER row is flagged "Y" once it is the one playing.
		assertEquals("Y", timer("playflag", "Stand-in Comedy Hour", "Episode 1"));
	}

	static Notification notification() {
		// The service's notification has id 1; null once it is cancelled.
		return App.notifications().getNotification(1);
	}

	@Test
	public void notificationButtonsReachCustomNotiBroadCast() throws Exception {
		ActivityController<Mp3List> list = openMp3List();
		play(list.get().findViewById(R.id.Mp3ListView), 0);
		// The screen is gone; the notification's tap must bring back an Mp3List that lists the
		// same episodes.
		list.pause().stop().destroy();
		notification().contentIntent.send();
		Mp3List back = Robolectric.buildActivity(Mp3List.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView episodes = back.findViewById(R.id.Mp3ListView);
		Wait.until("episode list", () -> episodes.getAdapter() != null);
		assertEquals(3, episodes.getAdapter().getCount());
		idle(30000);
		MediaPlayer player = MusicService.mediaPlayer;
		// Inflates the notification's remote views into real views so their buttons can be clicked
		// and their intents sent.
		View panel = notification().contentView.apply(app, new FrameLayout(app));
		int at = player.getCurrentPosition();
		// Back 10,000 ms, then forward 10,000 ms, returning to the same position.
		panel.findViewById(R.id.left_ten_btn).performClick();
		idle(0);
		assertEquals(at - 10000, player.getCurrentPosition());
		panel.findViewById(R.id.right_ten_btn).performClick();
		idle(0);
		assertEquals(at, player.getCurrentPosition());
		panel.findViewById(R.id.servce_pause).performClick();
		idle(0);
		assertFalse(player.isPlaying());
		// Close releases the player and cancels the notification.
		panel.findViewById(R.id.btn_close).performClick();
		idle(0);
		assertNull(MusicService.mediaPlayer);
		assertNull(notification());
	}

	/** A media button press as the host delivers it to the registered receiver: key down, then key up. */
	void press(int keyCode) {
		// Key down then key up, each followed by idle(0) so the receiver's posted work runs before
		// the next event.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			// The explicit component sends the event to RemoteControlReceiver only.
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, RemoteControlReceiver.class))
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
			idle(0);
		}
	}

	@Test
	public void mediaButtonsHeadsetUnplugAndCallsPause() {
		play(openMp3List().get().findViewById(R.id.Mp3ListView), 0);
		MediaPlayer player = MusicService.mediaPlayer;
		// Play/pause pauses the running episode, and the headset hook resumes it.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(player.isPlaying());
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(player.isPlaying());
		// An unplugged headset (state 0) pauses playback.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle(0);
		assertFalse(player.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		// A ringing call pauses; when the call state returns to idle after 5,000 ms, playback
		// resumes.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(0);
		assertFalse(player.isPlaying());
		idle(5000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(0);
		assertTrue(player.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PAUSE); // a call does not resume what the user paused
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(0);
		assertFalse(player.isPlaying());
	}

	/**
	 * An IO error on the player stands for a dropped stream.
	 */
	@Test
	public void droppedStreamResumesWhereItStopped() {
		play(openMp3List().get().findViewById(R.id.Mp3ListView), 0);
		idle(60000);
		MediaPlayer dropped = MusicService.mediaPlayer;
		shadowOf(dropped).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle(0);
		// A new player replaces the dropped one, on the same stream, within 1,000 ms of 59,800,
		// near where playback stopped after 60,000 ms.
		assertNotSame(dropped, MusicService.mediaPlayer);
		assertTrue(MusicService.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(MEDIA + "3.mp3"), source());
		assertEquals(59800, MusicService.mediaPlayer.getCurrentPosition(), 1000);
	}

	@Test
	public void notiPauseActivityPausesAndCloses() {
		play(openMp3List().get().findViewById(R.id.Mp3ListView), 0);
		// Creating the activity is enough: it pauses playback and finishes itself.
		NotiPauseActivity pause = Robolectric.buildActivity(NotiPauseActivity.class).create().get();
		assertFalse(MusicService.mediaPlayer.isPlaying());
		assertTrue(pause.isFinishing());
	}

	/** The window MusicService added over others (lock-screen panel, floating controls) that holds the view. */
	View window(int id) {
		// Searches the views the window manager shadow holds and returns the first containing the
		// id; null when none does.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.get().windowManager)).getViews()) {
			if (v.findViewById(id) != null) return v;
		}
		return null;
	}

	@Test
	public void lockScreenPanelWhileLocked() {
		play(openMp3List().get().findViewById(R.id.Mp3ListView), 0);
		// Marks the device as locked before the screen turns on, so the service adds its
		// lock-screen panel.
		shadowOf((KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		window(R.id.servce_pause).findViewById(R.id.servce_pause).performClick();
		assertFalse(MusicService.mediaPlayer.isPlaying());
		// Unlocking removes the panel.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle(0);
		assertNull(window(R.id.servce_pause));
	}

	@Test
	public void floatingControlsWhenSettingsEnableThem() {
		// The floating controls use android:onClick, which needs the service to be the context's
		// outer context.
		ownServiceContext = true;
		ActivityController<Mp3List> list = openMp3List();
		play(list.get().findViewById(R.id.Mp3ListView), 0);
		// Overlay permission is granted before the setting is enabled.
		ShadowSettings.setCanDrawOverlays(true);
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.floater_checkbox).performClick();
		// Leaving the list screen is what shows the floating controls.
		list.pause().stop();
		idle(0);
		window(R.id.servce_pause_btn).findViewById(R.id.servce_pause_btn).performClick();
		assertFalse(MusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void sleepTimerEndsTheApp() {
		Mp3List list = openMp3List().get();
		play(list.findViewById(R.id.Mp3ListView), 0);
		list.findViewById(R.id.eachinfo).performClick();
		Spinner timer = ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
		idle(0);
		// Index 1 of the sleep timer spinner stores "10" as KILLTIMER, meaning 10 minutes.
		timer.setSelection(1);
		idle(0);
		assertEquals("10", PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(app), "KILLTIMER"));
		// At 570,000 ms, 9.5 minutes, there is no exit yet (-1); 60,000 ms more cross 600,000 ms
		// and the exit status is 1, with the player released.
		assertEquals(-1, App.exitStatusOf(() -> idle(570000)));
		assertEquals(1, App.exitStatusOf(() -> idle(60000)));
		assertNull(MusicService.mediaPlayer);
	}

	@Test
	public void shareEpisodeBySendAndKakaoTalk() {
		Mp3List list = openMp3List().get();
		play(list.findViewById(R.id.Mp3ListView), 0);
		ActivityManager.RunningServiceInfo kakao = new ActivityManager.RunningServiceInfo();
		kakao.service = new ComponentName("com.kakao.talk", "com.kakao.talk.service.MessengerService");
		// The running-services list is set before the info dialog opens and reads it.
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Arrays.asList(kakao));
		list.findViewById(R.id.eachinfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		info.findViewById(R.id.sharesingle).performClick();
		// The share goes through a chooser that wraps the ACTION_SEND intent.
		Intent chooser = shadowOf(list).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Text joins the podcast name, the stored episode title and the stream address.
		assertEquals("#RP_Player Stand-in Comedy Hour-Episode 3_ Holiday Jokes " + MEDIA + "3.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
		info.findViewById(R.id.kakaosingle).performClick();
		// The second share button logs the episode title under this tag.
		assertTrue(ShadowLog.getLogsForTag("KakaoLinkStandIn").get(0).msg.contains("Episode 3_ Holiday Jokes"));
	}

	/** The host's player, which also keeps the speed it is given. */
	@Implements(MediaPlayer.class)
	public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
		/**
		 * Static because the shadow instance belongs to the player; the test reads the last speed
		 * from outside.
		 */
		static float speed;

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			speed = params.getSpeed();
		}
	}

	@Test
	@Config(shadows = ShadowSpeedPlayer.class)
	public void speedButtonChangesPlaybackSpeed() {
		Mp3List list = openMp3List().get();
		play(list.findViewById(R.id.Mp3ListView), 0);
		assertEquals(1f, ShadowSpeedPlayer.speed, 0);
		TextView speed = list.findViewById(R.id.tvSpeed);
		// One tap steps the label to 1.2x; the new speed reaches the player after idle(1000).
		speed.performClick();
		assertEquals("1.2x", speed.getText().toString());
		idle(1000);
		assertEquals(1.2f, ShadowSpeedPlayer.speed, 0.001);
	}

	/** Ten minutes of listening upload a score to the stand-in's ranking of Great Britain, where only this test listens. */
	@Test
	@Config(qualifiers = "en-rGB")
	public void tenMinutesOfStreamingUploadScore() throws Exception {
		int before = App.score("GB", "Stand-in Comedy Hour");
		play(openMp3List().get().findViewById(R.id.Mp3ListView), 0);
		// 590,000 ms of playback plus 500 ms of real time for any upload to show; the score must
		// be unchanged before 600,000 ms.
		idle(590000);
		Thread.sleep(500);
		assertEquals(before, App.score("GB", "Stand-in Comedy Hour"));
		// Crossing 600,000 ms, ten minutes, triggers the upload that raises the score.
		idle(30000);
		Wait.until("score upload", () -> App.score("GB", "Stand-in Comedy Hour") > before);
	}

	@Test
	public void downloadedListPausedThenLeftTwiceUnbindsOnlyWhatItBound() throws Exception {
		ActivityController<Mp3ListForDownloaded> list = openDownloads();
		play(Mp3List.episodeList, 0);
		// Paused, left, returned to and left again; the second stop must unbind only a connection
		// that is really bound.
		list.get().findViewById(R.id.playButton).performClick();
		assertFalse(MusicService.mediaPlayer.isPlaying());
		list.pause().stop();
		list.restart().resume();
		// Android throws for a connection that is not bound
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		list.pause().stop();
	}

	@Test
	public void aSecondStartKeepsOneTickForTheSleepTimer() {
		Mp3List list = openMp3List().get();
		play(list.findViewById(R.id.Mp3ListView), 0);
		Notification first = notification();
		// A second start rebuilds the notification, so a different Notification object shows it
		// was handled.
		service.startCommand(0, 2); // the host delivers another start to the running service
		idle(10);
		Wait.until("the second start", () -> notification() != first);
		list.findViewById(R.id.eachinfo).performClick();
		Spinner timer = ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
		idle(0);
		timer.setSelection(1); // 10 minutes
		idle(0);
		// A second, duplicate tick would count ten minutes twice as fast and exit by about 300,000
		// ms; -1 at 570,000 ms shows only one tick runs.
		assertEquals(-1, App.exitStatusOf(() -> idle(570000)));
	}

	@Test
	public void aStartThatCannotPlayStopsTheService() throws Exception {
		// the host starts the service while no episode is selected
		service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
		// Idles inside the condition so each poll advances the looper and lets the service reach
		// its stop.
		Wait.until("the service to stop", () -> {
			idle(10);
			return shadowOf(service.get()).isStoppedBySelf();
		});
		// Destroyed and cleared so stopService does not destroy it a second time.
		service.destroy();
		service = null;

		// an episode whose stream cannot be opened
		ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "3.mp3"), new IOException("not found"));
		ListView lv = openMp3List().get().findViewById(R.id.Mp3ListView);
		ServiceController<MusicService> next = Robolectric.buildService(MusicService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), next.get().onBind(null));
		shadowOf(lv).performItemClick(0);
		// Takes Stream in the choice dialog, as play() does.
		ShadowDialog.getLatestDialog().findViewById(R.id.p2p_down_btn).performClick();
		App.nextService(MusicService.class);
		service = next.create().startCommand(0, 1);
		Wait.until("the service to stop", () -> {
			idle(10);
			return shadowOf(service.get()).isStoppedBySelf();
		});
		// A stream that cannot be opened leaves no player and no notification.
		assertNull(MusicService.mediaPlayer);
		assertNull(notification());
	}
}
