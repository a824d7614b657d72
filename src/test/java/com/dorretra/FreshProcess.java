/*
 * Resets static state so each Robolectric test sees the app as a new process would. Private fields
 * are cleared through reflection in set(), and fields the test package can reach are assigned
 * directly. Storage permission is granted last. start() is the only entry point. A renamed private
 * field fails the test with an AssertionError at once, instead of leaving state from the previous
 * test.
 */
package com.dorretra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.service.MusicService;
import com.dorretra.service.RadioService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * Android starts the app in a new process; Robolectric keeps static fields from one test to the
 * next. This puts the app's process-wide state back as a new process has it (the database and the
 * setup directory of the test's own data directories, a new PodcastManager with the first screen
 * limit 5, an empty download queue and no download titles, no player in MusicService or
 * RadioService, no list in Mp3List or PodCastList), for an app whose storage permission the user
 * gave at its first start.
 * Every test class calls it before each test.
 */
final class FreshProcess {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private FreshProcess() {
	}

	static void start() {
		set(DatabaseManager.class, "helper", null);
		set(DatabaseManager.class, "database", null);
		set(AppSettings.class, "instance", null);
		set(PodcastManager.class, "instance", null);
		set(PodcastManager.class, "limit", 5);
		set(PodcastManager.class, "adList", new ArrayList<Object>());
		set(PodcastManager.class, "player", null);
		set(PodcastManager.class, "currentFeedUrl", "");
		set(PodcastManager.class, "channels", new ArrayList<Object>());
		set(PodcastManager.class, "channelMap", new HashMap<String, Object>());
		set(PodcastManager.class, "categoryMap", new HashMap<String, Object>());
		set(PodcastManager.class, "lastTitle", "");
		set(PodcastManager.class, "downloadedTitle", "");
		set(RadioService.class, "dbHelper", null);
		set(RadioService.class, "database", null);
		// Fields the test can reach are assigned directly, so renaming one breaks compilation
		// rather than failing at run time.
		RadioService.player = null;
		MusicService.mediaPlayer = null;
		MusicService.userPaused = MusicService.pausedByUser = MusicService.sleepTimerPending = false;
		PodCastList.setCurrentItem(null);
		Mp3List.isForeground = Mp3List.rssAdded = false;
		Mp3List.episodeList = null;
		Mp3List.currentItem = null;
		// Granted after every field is reset; a test that needs the denied path overrides this
		// with denyPermissions after start(), as the denial test does.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Writes a static field by name; the null target in f.set works only for static fields, and an
	 * instance field would throw NullPointerException, which is not wrapped here.
	 */
	private static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			// Rethrown unchecked so start() needs no throws clause, and a missing or inaccessible
			// field fails the test with the cause attached.
			throw new AssertionError(e);
		}
	}
}
