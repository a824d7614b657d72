/*
 * Tests the main screen's radio view under Robolectric: each test starts a fresh process,
 * registers the three episode files with ShadowMediaPlayer, opens the radio view, picks a channel
 * in the cover flow and then checks the screen, the notification with id 2 and the RADIOLIST
 * table. Robolectric records started services but never runs them, so the helpers take each
 * started or stopped intent from the application shadow in order and build the service from it by
 * hand. RADIOLIST rows and the stored year_week together decide whether opening the view downloads
 * the list again.
 */
package com.dorretra;

import static com.dorretra.App.count;
import static com.dorretra.App.db;
import static com.dorretra.App.drainServices;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.nextService;
import static com.dorretra.App.notifications;
import static com.dorretra.App.property;
import static com.dorretra.App.setProperty;
import static com.dorretra.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.dialog.LoadingDialog;
import com.dorretra.lib.base.util.TimeUtils;
import com.dorretra.lib.base.view.coverflow.FancyCoverFlow;
import com.dorretra.service.MusicService;
import com.dorretra.service.RadioListDownloadService;
import com.dorretra.service.RadioService;
import com.dorretra.ui.radio.RadioPresenter;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio view of the main screen: the channel cover flow, the radio list download,
 * and RadioService playing the station of the chosen channel against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/**
	 * Base URL of the episode files; MEDIA + slug + "/ep3.mp3" must equal the URL the player is
	 * given, or its data source will not match the media registered in newProcess.
	 */
	private static final String MEDIA = "http://media.example/media/";
	/**
	 * Channel numbers are both cover flow positions and the category column's values; position 0
	 * holds the prompt, not a channel.
	 */
	private static final int ALL = 1, BUSINESS = 3, COMEDY = 4, EDUCATION = 5, TECHNOLOGY = 17;

	private Application app;
	private PodCastList main;
	/**
	 * The RadioService built by power or by the last test, kept so a later start command or
	 * destroy reaches the same instance.
	 */
	private ServiceController<RadioService> radio;

	@Before
	public void newProcess() {
		// Must run before the application is used, so that no static state from an earlier test
		// carries over.
		FreshProcess.start();
		app = RuntimeEnvironment.getApplication();
		for (String slug : new String[] { "comedy-hour", "tech-talk", "history-lessons" }) {
			// Robolectric's media player rejects a data source that has no registered info, so
			// each episode gets 1,500,000 ms of duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + slug + "/ep3.mp3"), new ShadowMediaPlayer.MediaInfo(1500000, 0));
		}
	}

	// ---- the jobs

	@Test
	public void coverFlowShowsTheChannelsWithReflectionsAndTheChosenOneIsKept() {
		radioView();
		FancyCoverFlow flow = main.findViewById(R.id.fancyCoverFlow);
		// The prompt at position 0 plus one item per channel.
		assertEquals(18, flow.getAdapter().getCount());
		assertTrue(flow.isReflectionEnabled());
		// The selected view wraps the item so the reflection can be drawn; the title helper relies
		// on the same two-level nesting.
		ViewGroup reflection = (ViewGroup) flow.getSelectedView();
		ViewGroup item = (ViewGroup) reflection.getChildAt(0);
		assertEquals("Scroll to select a CHANNEL", ((TextView) item.getChildAt(0)).getText().toString());
		assertEquals(R.drawable.toright, shadowOf(((ImageView) item.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertTrue(reflection.getWidth() < item.getLayoutParams().width); // narrowed to leave room for the reflection
		// Drawing into an off-screen bitmap runs the reflection drawing path; the test passes as
		// long as drawing does not throw.
		flow.draw(new Canvas(Bitmap.createBitmap(flow.getWidth(), flow.getHeight(), Bitmap.Config.ARGB_8888)));

		channel(COMEDY);
		assertEquals("Comedy CHANNEL", title(flow.getSelectedView()));
		// The chosen channel is saved as its number in decimal under CATEGORY_TYPE_KEY.
		assertEquals(String.valueOf(COMEDY), property(RadioPresenter.CATEGORY_TYPE_KEY));
		channel(0); // the prompt is no channel
		assertEquals(String.valueOf(COMEDY), property(RadioPresenter.CATEGORY_TYPE_KEY));
		main.findViewById(R.id.imgbtnRadionPower).performClick(); // plays the chosen one
		nextService(RadioService.class);
	}

	@Test
	public void anEmptyRadioListIsDownloadedFromTheTopListsWhileLoadingShows() {
		radioView();
		// With no list stored for this week, opening the view starts the download service, and
		// that must be the first start recorded.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RadioListDownloadService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1, the first start command the service receives.
		RadioListDownloadService service = Robolectric.buildService(RadioListDownloadService.class, started).create().startCommand(0, 1).get();
		waitFor("the loading dialog", () -> ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		// The loading dialog closes once the download has finished, after which the service must
		// have stopped itself.
		waitFor("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(service).isStoppedBySelf());

		assertTrue(stations(ALL) >= 4);
		assertEquals(1, stations(COMEDY));
		assertEquals(1, stations(TECHNOLOGY));
		assertEquals(0, stations(BUSINESS));
		// The category is compared as text, the same way stored() writes it.
		assertEquals(1, count("select * from RADIOLIST where category = ? and podtitle = ?", "" + COMEDY, "Stand-in Comedy Hour"));
	}

	@Test
	public void powerOnPlaysTheChannelsStationWithNotificationAndShowsIt() {
		playComedy();
		assertTrue(RadioService.player.isPlaying());
		// The player must have opened the comedy episode registered in newProcess.
		assertEquals(DataSource.toDataSource(MEDIA + "comedy-hour/ep3.mp3"), shadowOf(RadioService.player).getDataSource());
		View shown = notificationView();
		// The notification's top title is "Radio-" followed by the station title.
		assertEquals("Radio-Stand-in Comedy Hour", text(shown, R.id.top_title));
		assertEquals("Episode 3_ Holiday Jokes", text(shown, R.id.title_txt));

		assertEquals("Stand-in Comedy Hour", text(main, R.id.tvRadioTitle));
		ImageView cover = main.findViewById(R.id.ivPodImg);
		// the station's cover (170 px as the stand-in serves it), not the radio icon
		waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 170);
		// This label is hidden while a station plays; the power-off test shows it becoming visible
		// again.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tvratpodradioTitle).getVisibility());
	}

	@Test
	public void theNotificationsCloseButtonStopsTheRadio() {
		playComedy();
		notificationView().findViewById(R.id.btnclose).performClick();
		// Runs the work the close click posted before the player and the notification are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(RadioService.player);
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void switchingTheChannelPlaysItsStationAndPowerOffStopsTheRadio() {
		// Gives the technology channel a stored station before playback starts.
		stored(TECHNOLOGY, "Morning Tech Talk");
		playComedy();
		channel(TECHNOLOGY);
		// A channel switch stops MusicService first and then starts RadioService again, and both
		// intents must be consumed in that order.
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(RadioService.class.getName(), again.getComponent().getClassName());
		// Sends the new intent to the running service as its second start command instead of
		// building a new service.
		radio.withIntent(again).startCommand(0, 2);
		waitFor("the new station", () -> episode().equals("Tech Talk 12_ Phones"));
		assertEquals(DataSource.toDataSource(MEDIA + "tech-talk/ep3.mp3"), shadowOf(RadioService.player).getDataSource());
		assertEquals("Radio-Morning Tech Talk", text(notificationView(), R.id.top_title));

		main.findViewById(R.id.imgbtnRadionPower).performClick();
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stop request, so destroy() runs onDestroy, which is what
		// clears the player and the notification.
		radio.destroy();
		assertNull(RadioService.player);
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertEquals("", episode());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvratpodradioTitle).getVisibility());
	}

	// ---- rules and error paths

	@Test
	public void aStoredListIsKeptForItsWeekAndDownloadedAgainTheWeekAfter() {
		stored(COMEDY, "Stand-in Comedy Hour");
		radioView();
		// A list stored for this week means no download service is started.
		assertNull(shadowOf(app).getNextStartedService());

		// Stores a week other than the current one, e.g. week 10 gives 11 and week 52 gives 1, so
		// the stored list looks out of date.
		setProperty("year_week", "" + (TimeUtils.getTimeInfo().getWeekOfYear() % 52 + 1));
		// Opening the radio view again reads the week again and finds the list stale.
		main.findViewById(R.id.ll_navi_radio).performClick();
		assertEquals(RadioListDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The stale rows are removed before the new download starts.
		assertEquals(0, count("select * from RADIOLIST"));
	}

	@Test
	public void aPodcastListedOldestFirstPlaysItsLastEpisode() {
		stored(EDUCATION, "History Lessons"); // REVERSE_TYPE 1 at the backend
		power(EDUCATION);
		waitFor("the station", () -> episode().equals("Lesson 3_ Empires"));
		assertEquals(DataSource.toDataSource(MEDIA + "history-lessons/ep3.mp3"), shadowOf(RadioService.player).getDataSource());
	}

	@Test
	public void aTitleTheBackendDoesNotKnowIsLookedUpOnITunes() {
		// This title is stored under the comedy channel, yet the technology episode plays; the
		// screen still shows the stored title.
		stored(COMEDY, "Morning Tech");
		power(COMEDY);
		waitFor("the station", () -> episode().equals("Tech Talk 12_ Phones"));
		assertEquals("Morning Tech", text(main, R.id.tvRadioTitle));
		assertEquals(DataSource.toDataSource(MEDIA + "tech-talk/ep3.mp3"), shadowOf(RadioService.player).getDataSource());
	}

	@Test
	public void aStationFoundNowhereIsDroppedAndTheChannelsListFetchedAgain() {
		stored(COMEDY, "Gone Podcast");
		power(COMEDY);
		waitFor("the station", () -> episode().equals("Episode 3_ Holiday Jokes"));
		// The unknown title's row is removed and the channel's list comes back with the comedy
		// station.
		assertEquals(0, count("select * from RADIOLIST where podtitle = 'Gone Podcast'"));
		assertEquals(1, count("select * from RADIOLIST where category = ? and podtitle = ?", "" + COMEDY, "Stand-in Comedy Hour"));
	}

	@Test
	public void aChannelWithNoStationsKeepsLoadingAndPlaysNothing() {
		stored(COMEDY, "Stand-in Comedy Hour"); // the list is there, but none for Business
		power(BUSINESS);
		waitFor("the loading dialog", () -> ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		// Time is measured by the wall clock because the top-list request runs off the main
		// looper.
		long asked = System.currentTimeMillis();
		waitFor("the empty top list", () -> System.currentTimeMillis() - asked > 1500);
		// With no station, the dialog stays up and neither a player nor a notification appears.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Loading Next Podcast...", text(main, R.id.tvRadioTitle));
		assertNull(RadioService.player);
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertEquals(0, stations(BUSINESS));
	}

	@Test
	public void powerOnBeforeAChannelIsChosenPlaysTheOneChosenLastTime() {
		// Saved before the view opens, as if a channel had been chosen in an earlier run.
		setProperty(RadioPresenter.CATEGORY_TYPE_KEY, String.valueOf(COMEDY));
		stored(COMEDY, "Stand-in Comedy Hour");
		radioView();
		main.findViewById(R.id.imgbtnRadionPower).performClick();
		// This path does not go through power(), so the MusicService stop is not checked here.
		radio = Robolectric.buildService(RadioService.class, nextService(RadioService.class)).create().startCommand(0, 1);
		waitFor("the station", () -> episode().equals("Episode 3_ Holiday Jokes"));
	}

	// ---- helpers

	private void radioView() {
		// Idling lets the start screens finish their posted work before their services are
		// drained.
		main = mainScreen().get();
		idle();
		drainServices(); // what the start screens started and stopped
		main.findViewById(R.id.navigation_btn).performClick();
		main.findViewById(R.id.ll_navi_radio).performClick();
		idle(); // the cover flow gets its adapter a moment after it is shown
	}

	/** Scrolls the cover flow to the channel and lets it settle, as a user's scroll ends. */
	private void channel(int number) {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // else Robolectric reports it at once, and again when it settles
		try {
			((FancyCoverFlow) main.findViewById(R.id.fancyCoverFlow)).setSelection(number);
		} finally {
			// Cleared in the finally block so that only this selection uses the real spinner
			// behaviour, even if setSelection throws.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// Lets the selection settle and its listener save the channel.
		idle();
	}

	/** Chooses the channel, switches the power on and runs the RadioService it starts. */
	private void power(int number) {
		radioView();
		channel(number);
		main.findViewById(R.id.imgbtnRadionPower).performClick();
		// Power first stops MusicService, and only then starts RadioService.
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
		radio = Robolectric.buildService(RadioService.class, started).create().startCommand(0, 1);
	}

	private void playComedy() {
		stored(COMEDY, "Stand-in Comedy Hour");
		power(COMEDY);
		// The notification can appear before the episode title is shown, so the test waits for
		// both.
		waitFor("the notification", () -> notifications().getNotification(2) != null);
		waitFor("the station", () -> episode().equals("Episode 3_ Holiday Jokes"));
	}

	private View notificationView() {
		Notification n = notifications().getNotification(2);
		// contentView is a RemoteViews; applying it inflates real views whose text can be read and
		// whose buttons can be clicked, with the FrameLayout serving only as the parent.
		return n.contentView.apply(app, new FrameLayout(app));
	}

	private String episode() {
		return text(main, R.id.tvEpisodeTitle);
	}

	private static String title(View reflection) {
		// Reflection wrapper, then item, then its first TextView, the nesting also checked in the
		// cover flow test.
		return ((TextView) ((ViewGroup) ((ViewGroup) reflection).getChildAt(0)).getChildAt(0)).getText().toString();
	}

	/** A radio list row as a download earlier this week stored it. */
	private void stored(int category, String title) {
		// Storing the current week marks the list as downloaded this week, so opening the view
		// starts no download.
		setProperty("year_week", "" + TimeUtils.getTimeInfo().getWeekOfYear());
		ContentValues values = new ContentValues();
		values.put("podtitle", title);
		values.put("category", String.valueOf(category));
		db().insert("RADIOLIST", null, values);
	}

	private int stations(int category) {
		return count("select * from RADIOLIST where category = ?", String.valueOf(category));
	}

	private static void idle() {
		// Moves the main looper's clock forward 300 ms and runs every delayed post that falls due
		// within it, which a plain idle() would leave waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Wait.until, letting the main looper's clock run too (Picasso and the fragments post with delays). */
	private static void waitFor(String what, BooleanSupplier condition) {
		// Idling inside the condition moves the clock forward on every check Wait.until makes.
		Wait.until(what, () -> {
			idle();
			return condition.getAsBoolean();
		});
	}

	@Test
	public void aFinishedEpisodeReleasesItsPlayerBeforeTheNext() {
		stored(COMEDY, "Stand-in Comedy Hour");
		// Two stations on one channel; which plays first is not fixed, so either episode is
		// accepted.
		stored(COMEDY, "Morning Tech Talk");
		power(COMEDY);
		String[] episodes = { "Episode 3_ Holiday Jokes", "Tech Talk 12_ Phones" };
		waitFor("a station", () -> Arrays.asList(episodes).contains(episode()));
		String played = episode();
		MediaPlayer first = RadioService.player;
		// Simulates the end of playback of the first episode.
		shadowOf(first).invokeCompletionListener();
		waitFor("the other station", () -> Arrays.asList(episodes).contains(episode()) && !episode().equals(played));
		assertTrue(RadioService.player != first && RadioService.player.isPlaying());
		// END is the state ShadowMediaPlayer gives a released player, so the old player was
		// released and not merely replaced.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}
}
