package com.dorretra;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Android starts the app in a new process; Robolectric keeps static fields from one test to the
 * next. This puts the app's process-wide state back as a new process has it (the database and the
 * setup directory of the test's own data directories, a new PodcastManager with the first screen
 * limit 5).
 */
final class FreshProcess {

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
		PodCastList.setCurrentItem(null);
		Mp3List.isForeground = false;
	}

	private static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
