/*
 * Exercises the background new-episode check end to end: a test stores settings with setProperty,
 * subscribes feeds, optionally records an episode as already seen, starts NewNotifyObserverService
 * the way StartActivity starts it, and then drives its passes. Each pass is released by advancing
 * the paused main looper while the per-feed work sleeps in real time, so tests both idle the
 * looper and sleep the thread. A pass compares each feed's newest episode with its
 * NEWEPISODECHEKER row; a difference gives one notification plus the peep or vibration the
 * prechecker settings ask for, and moves the row on. RecordingSoundPool and the vibrator shadow
 * observe sound and vibration, and the AlarmManager shadow exposes the restart alarm a destroyed
 * service leaves.
 */
package com.dorretra;

import static com.dorretra.App.build;
import static com.dorretra.App.click;
import static com.dorretra.App.db;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.nextService;
import static com.dorretra.App.setProperty;
import static com.dorretra.App.subscribe;
import static com.dorretra.App.value;
import static com.dorretra.App.writeFeed;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.ListView;

import com.dorretra.config.PodcastManager;
import com.dorretra.service.NewNotifyObserverService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Background new-episode checks: NewNotifyObserverService, started by the app's start
 * screen with the settings SetupActivity stores, checks each RSSLIST subscription through
 * EpisodeChecker against the stand-in feeds and what the app stored as already seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewEpisodeCheckTest.RecordingSoundPool.class)
public class NewEpisodeCheckTest {

	/**
	 * Comedy feed shared by several tests; its newest episode is stored as "Episode 3_ Holiday
	 * Jokes".
	 */
	static final String COMEDY = "Stand-in Comedy Hour";
	static final String COMEDY_FEED = "http://media.example/feeds/comedy-hour.xml";

	/** Keeps every SoundPool that loads a sound, so a test can ask whether the app's peep was played. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Static so every pool loaded during a test is visible to peepPlayed, and thread-safe
		 * because loads can come from the service's work while the test thread reads the list.
		 */
		static final List<ShadowSoundPool> pools = new CopyOnWriteArrayList<>();

		@Implementation
		protected int load(Context context, int resId, int priority) {
			// Records the pool, then delegates so loading still behaves as the normal shadow does.
			pools.add(this);
			return super.load(context, resId, priority);
		}
	}

	private Application app;

	@Before
	public void setUp() {
		FreshProcess.start();
		// pools is static, so it is emptied per test or a peep from an earlier test would count
		// here.
		RecordingSoundPool.pools.clear();
		app = RuntimeEnvironment.getApplication();
	}

	/** The newest episode title the app last saw, stored sanitized as EpisodeChecker and FeedLoader2 store it. */
	private static void seen(String podcast, String episode) {
		ContentValues values = new ContentValues();
		values.put("podtitle", podcast);
		// Goes through the app's own sanitizer, so "Episode 2: Office Life" is kept as "Episode 2_
		// Office Life", the form the assertions read back.
		values.put("episodetitle", PodcastManager.getInstance().sanitizeFileName(episode));
		db().insert("NEWEPISODECHEKER", null, values);
	}

	private static String seenTitle(String podcast) {
		// What the check last stored for the podcast; used to see whether a pass moved it on.
		return value("select episodetitle from NEWEPISODECHEKER where podtitle = ?", podcast);
	}

	private static List<Notification> notifications() {
		return App.notifications().getAllNotifications();
	}

	private boolean peepPlayed() {
		for (ShadowSoundPool pool : RecordingSoundPool.pools) {
			// True as soon as any recorded pool played the peep resource; false when sound is off
			// or no pool loaded it.
			if (pool.wasResourcePlayed(R.raw.peep)) {
				return true;
			}
		}
		return false;
	}

	private long vibratedMillis() {
		// Total vibration length the shadow recorded: 0 when nothing vibrated, 500 ms in the
		// oldest-first test.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** The app's start screen starts the observer; it is then run as Android runs a started service. */
	private ServiceController<NewNotifyObserverService> startFromApp() {
		// create() alone is enough for StartActivity to request the service; that recorded intent
		// then builds the service so it sees the same extras, delivered with flags 0 and start id
		// 1.
		Robolectric.buildActivity(StartActivity.class).create();
		Intent started = nextService(NewNotifyObserverService.class);
		return Robolectric.buildService(NewNotifyObserverService.class, started).create().startCommand(0, 1);
	}

	/**
	 * Runs a pass (the first 600 ms after start, the next 30 minutes after the last; the service
	 * sleeps 30 s of real time before each feed) until it ends by scheduling the next pass 30 minutes on.
	 */
	private void runPass(long afterMillis, int feeds) throws InterruptedException {
		// Moves the paused main looper to the moment the pass is due, 600 ms for the first or
		// 1,800,000 ms for later ones, which lets the pass begin.
		ShadowLooper.idleMainLooper(afterMillis, MILLISECONDS);
		// The service sleeps 30 s of real time per feed, so two feeds need 60,000 ms before the
		// end of the pass can appear.
		Thread.sleep(30000L * feeds);
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		// The pass counts as finished only when the last task posted to the main looper is due
		// exactly 1,800,000 ms from now; any other delay keeps waiting.
		Wait.until("the next pass scheduled 30 minutes on",
				() -> mainLooper.getLastScheduledTaskTime().toMillis() == SystemClock.uptimeMillis() + 30 * 60 * 1000);
	}

	/**
	 * Opening a feed in Mp3List stores its newest episode as seen (FeedLoader2), so the first check
	 * after that notifies nothing; an episode added to one feed afterwards is notified once, with
	 * sound as set, and opens StartActivity.
	 */
	@Test
	public void firstCheckAfterOpeningUnchangedFeedsIsSilentAndAnAddedEpisodeIsNotifiedWithSound() throws Exception {
		setProperty("prechecker_sound", "yes");
		setProperty("prechecker_vibr", "no");
		// A file the test owns, so rewriting it later changes what the next pass reads.
		File feed = new File(RuntimeEnvironment.getTempDirectory().create("feed").toFile(), "quiet.xml");
		writeFeed(feed, "Quiet Cast", "Part 2", "p2.mp3", "Part 1", "p1.mp3");
		subscribe(COMEDY, COMEDY_FEED, "PC", "2", "0");
		subscribe("Quiet Cast", feed.toURI().toString(), "PC", "2", "0");
		PodCastList main = mainScreen().get();
		// Opening each podcast once is what records its newest episode as seen; each Mp3List is
		// torn down so the next open starts again from the main screen.
		for (String podcast : new String[] { COMEDY, "Quiet Cast" }) {
			main.findViewById(R.id.install_tv).performClick();
			click(main.findViewById(R.id.podcast_ListView), podcast);
			ActivityController<Mp3List> screen = build(Mp3List.class, shadowOf(main).getNextStartedActivity());
			ListView episodes = screen.get().findViewById(R.id.Mp3ListView);
			Wait.until("the episodes of " + podcast, () -> episodes.getAdapter() != null && episodes.getCount() > 1);
			screen.pause().stop().destroy(); // back to the main screen
		}
		// Enabled only now, after both feeds were opened and before StartActivity starts the
		// service.
		setProperty("prechecker", "yes");

		startFromApp();
		// First pass over two feeds: nothing is new, so no notification, no peep, and the seen
		// title is still the one the list stored.
		runPass(600, 2);
		assertTrue(notifications().isEmpty());
		assertFalse(peepPlayed());
		assertEquals("Episode 3_ Holiday Jokes", seenTitle(COMEDY));

		// Part 3 goes first, which makes it the newest item of this newest-first feed.
		writeFeed(feed, "Quiet Cast", "Part 3", "p3.mp3", "Part 2", "p2.mp3", "Part 1", "p1.mp3");
		runPass(30 * 60 * 1000, 2);
		// Exactly one notification, because only Quiet Cast changed: its title is the episode, its
		// text names the podcast and tapping it opens StartActivity.
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Part 3", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New From Quiet Cast", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(StartActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The seen row moves to Part 3, so a following pass would stay silent; sound was set on
		// and vibration off.
		assertEquals("Part 3", seenTitle("Quiet Cast"));
		assertTrue(peepPlayed());
		assertEquals(0, vibratedMillis());
	}

	/** A feed that lists its oldest episode first (REVERSE_TYPE 1) is judged by its last item; vibration as set. */
	@Test
	public void newEpisodeOfAnOldestFirstFeedIsTheLastItemAndVibrates() throws Exception {
		setProperty("prechecker", "yes");
		setProperty("prechecker_sound", "no");
		setProperty("prechecker_vibr", "yes");
		// The final "1" marks the feed oldest first, so the check reads its last item.
		subscribe("History Lessons", "http://media.example/feeds/history-lessons.xml", "PC", "2", "1");
		// With Lesson 2 stored as seen, the feed's later Lesson 3 is the one that must be
		// notified.
		seen("History Lessons", "Lesson 2: Kingdoms");

		startFromApp();
		runPass(600, 1);
		assertEquals(1, notifications().size());

		// The notification title shows the stored form, with '_' in place of ':'.
		assertEquals("Lesson 3_ Empires", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(500, vibratedMillis());
		assertFalse(peepPlayed());
	}

	@Test
	public void destroyedServiceIsRestartedByTheAlarmWhileTheSettingIsOn() {
		setProperty("prechecker", "yes");
		setProperty("prechecker_sound", "yes");
		ServiceController<NewNotifyObserverService> service = startFromApp();
		// Destroyed while the setting is still on, which is when a restart alarm must be left
		// behind.
		service.destroy();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		// Wakes the device on elapsed time, first 10,000 ms from now, then every 600,000 ms (10
		// minutes).
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 10000, alarm.triggerAtTime);
		assertEquals(10 * 60 * 1000, alarm.interval);

		// Firing the alarm starts the service again; once the new instance is created the alarm is
		// gone, so a running service leaves none scheduled.
		shadowOf(alarmManager).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(NewNotifyObserverService.class.getName(), restart.getComponent().getClassName());
		Robolectric.buildService(NewNotifyObserverService.class, restart).create();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
	}

	/** Turned off in SetupActivity, the service restarted by the alarm stops itself and checks no feed. */
	@Test
	public void serviceRestartedAfterTheSettingIsTurnedOffStopsWithoutChecking() {
		setProperty("prechecker", "yes");
		setProperty("prechecker_sound", "yes");
		subscribe(COMEDY, COMEDY_FEED, "PC", "2", "0");
		// Episode 2 is seen while the feed already has Episode 3, so any check that ran would
		// notify; that makes the empty result below meaningful.
		seen(COMEDY, "Episode 2: Office Life");
		ServiceController<NewNotifyObserverService> service = startFromApp();
		setProperty("prechecker", "no"); // as SetupActivity stores it
		service.destroy();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		ServiceController<NewNotifyObserverService> restarted =
				Robolectric.buildService(NewNotifyObserverService.class, shadowOf(app).getNextStartedService()).create();
		// 600 ms is when a first pass would start; with the setting now "no" the service stops
		// itself instead.
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		Wait.until("the restarted service to stop itself", () -> shadowOf(restarted.get()).isStoppedBySelf());

		// No notification and an unchanged seen title show that no feed was checked.
		assertTrue(notifications().isEmpty());
		assertEquals("Episode 2_ Office Life", seenTitle(COMEDY));
	}
}
