/*
 * Static helpers shared by Robolectric tests: they start screens the way the app does, read what
 * is shown, query the app database and send HTTP form requests to a backend. Screens are built
 * from the intent an earlier screen started, taken from the shadow's queue of started activities,
 * and the main looper is idled so posted work has run before a test looks. The service helpers
 * consume the shadow's started and stopped service queues, so entries they pass over are gone for
 * later calls. await retries Wait.until up to its own deadline, and exitStatusOf replaces the JVM
 * security manager for the length of one action.
 */
package com.dorretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * What several test classes do the same way: the app's way from its start to the screen a test
 * needs, what a user reads there, the rows the app stores, and the stand-in backend's state.
 */
final class App {

	/**
	 * No instances; every member is static.
	 */
	private App() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// ---- the app's own way from screen to screen

	/** StartActivity as PermissionActivity starts it, then the main screen it starts (outside Korea at once). */
	static ActivityController<PodCastList> mainScreen() {
		// setup() runs the activity through create, start and resume, so StartActivity has already
		// started the next screen when its intent is taken.
		Activity start = Robolectric.buildActivity(StartActivity.class, new Intent(app(), StartActivity.class)).setup().get();
		return build(PodCastList.class, shadowOf(start).getNextStartedActivity());
	}

	/** The screen an intent the app started names, built as the host builds it. */
	static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
		// Fails with the screen's name when nothing was started, then checks that the intent names
		// exactly this class before building it.
		assertNotNull(screen.getSimpleName() + " started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Runs messages already posted to the main looper during setup before the caller reads the
		// screen.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return build(screen, intent).get();
	}

	/** The screen the activity started last, which must be of this class. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		return start(screen, shadowOf(from).getNextStartedActivity());
	}

	/** Clicks the view (a drawer entry, a button) and gives the intent of the screen it started. */
	static Intent opened(Activity screen, int viewId) {
		// The click must start an activity synchronously; otherwise the assertion below fails.
		screen.findViewById(viewId).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** Shows a tab of the main screen, clicks its row with this title and builds the screen the click starts. */
	static <T extends Activity> T open(PodCastList main, int tab, String title, Class<T> screen) {
		// The tab click switches the list before the row is searched.
		main.findViewById(tab).performClick();
		click(main.findViewById(R.id.podcast_ListView), title);
		return next(main, screen);
	}

	/** Clicks the row with this title, as a tap does. */
	static void click(ListView list, String title) {
		// Pending main-thread messages run first, so the list shows its current rows.
		ShadowLooper.idleMainLooper();
		int at = position(list, title);
		assertTrue(title, at >= 0);
		// Passes a null view, and the row index as both position and id, to the list's item click
		// listener.
		list.performItemClick(null, at, at);
	}

	/** The list position of the row with this title, -1 when there is none. */
	static int position(ListView list, String title) {
		// Only MediaInfo rows match, by exact title, and the first match wins; with two rows
		// titled "News", the lower position is returned.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof MediaInfo && title.equals(((MediaInfo) item).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	// ---- what the user sees

	/** The text of a view, "" while the screen does not have it. */
	static String text(View root, int id) {
		TextView view = root.findViewById(id);
		// A missing view gives "", so assertions can compare text without a null check.
		return view == null ? "" : view.getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// ---- services the app starts

	/** Passes over the services the app started and stopped so far. */
	static void drainServices() {
		ShadowApplication app = shadowOf(app());
		// The body is empty because the condition does the work. The || short-circuits, so started
		// services are popped first and stopped ones only once no started one is left; the loop
		// ends when both queues are empty.
		while (app.getNextStartedService() != null || app.getNextStoppedService() != null) {
		}
	}

	/** The next service the app started that is of the given class (others are passed over). */
	static Intent nextService(Class<?> service) {
		// Waits up to 20 seconds by default.
		return nextService(service, 20);
	}

	static Intent nextService(Class<?> service, int seconds) {
		// Each attempt consumes started services up to the first match, and skipped ones of other
		// classes are lost to later calls; with no match it returns null, so await tries again.
		return await(seconds, service.getSimpleName() + " started", () -> {
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(service.getName())) return intent;
			}
			return null;
		});
	}

	static <T> T await(String what, Supplier<T> value) {
		return await(20, what, value);
	}

	/** Wait.until for a value, for up to the given time (the auto-download pass sleeps 30 s). */
	@SuppressWarnings("unchecked")
	static <T> T await(int seconds, String what, Supplier<T> value) {
		// A one-element array lets the lambda hand the value out, since a lambda can capture only
		// effectively final locals.
		Object[] found = new Object[1];
		// seconds * 1000L is computed as a long, so a large timeout does not overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try {
				// A failed Wait.until surfaces as an AssertionError. It is retried until the
				// overall deadline, then the last error is rethrown.
				Wait.until(what, () -> (found[0] = value.get()) != null);
				return (T) found[0];
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	/** Runs the action; the status the app passed to System.exit meanwhile (-1 for none), which ends the app's process but not the tests. */
	@SuppressWarnings("removal")
	static int exitStatusOf(Runnable action) {
		// A local exception type, so only the exit this method triggers is caught here and other
		// SecurityExceptions still propagate.
		class Exit extends SecurityException {
		}
		int[] status = { -1 };
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every permission keeps the action running as it would with no manager; only
			// the exit is intercepted.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// The status is stored before the throw unwinds the action; System.exit(3) leaves
				// 3.
				status[0] = code;
				throw new Exit();
			}
		});
		try {
			action.run();
		} catch (Exit exit) {
			// the app's process ends here
		} finally {
			// The previous manager is restored even when the action throws something else, which
			// then propagates.
			System.setSecurityManager(previous);
		}
		// -1 means the action returned without calling System.exit.
		return status[0];
	}

	// ---- what the app stores

	static SQLiteDatabase db() {
		return DatabaseManager.getDatabase(app());
	}

	/** The first column of the first row the query gives, null for none. */
	static String value(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			// moveToNext moves from before the first row onto it; an empty result gives null, and
			// try-with-resources closes the cursor.
			return c.moveToNext() ? c.getString(0) : null;
		}
	}

	static int count(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			return c.getCount();
		}
	}

	/** The rows the query gives, each as its columns joined by "|". */
	static List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = db().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				List<String> columns = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A null column comes back as null, which String.join writes as "null", so a
					// row (a, NULL) reads "a|null".
					columns.add(c.getString(i));
				}
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	static String property(String name) {
		return PodcastManager.getInstance().queryPropertyValue(db(), name);
	}

	/** A setting stored as SetupActivity stores it. */
	static void setProperty(String name, String value) {
		PodcastManager.getInstance().saveProperty(db(), name, value);
	}

	/**
	 * A subscription row as the app stores it: 'PC' podcasts as IndivitualPodcastInfoActivity's "Add",
	 * 'UT' YouTube feeds as AddRssDialog (video type 2 a keyword, 5 a user; 30 a cartoon blog;
	 * reverse type "1" a feed that lists its oldest episode first).
	 */
	static void subscribe(String title, String feed, String typerss, String videoType, String reverseType) {
		// Only the six columns given are written, so column2, the image, stays empty in rows made
		// here.
		ContentValues values = new ContentValues();
		values.put("rsstitle", title);
		values.put("rsssubtitle", "");
		values.put("addr", feed);
		values.put("typerss", typerss);
		values.put("videotype", videoType);
		values.put("columns3", reverseType);
		db().insert("RSSLIST", null, values);
	}

	/** A file in the media folder with its DOWNLOADED row, as DownloadService leaves a finished download. */
	static String saveDownload(String podcast, String title, String fileName) throws Exception {
		// The podcast title is appended to the media_dir setting with no separator added between
		// them.
		File folder = new File(AppSettings.getInstance(app()).getSetting("media_dir") + podcast);
		folder.mkdirs();
		File file = new File(folder, fileName);
		// Three bytes are enough for the file to exist with a non-zero size.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		ContentValues row = new ContentValues();
		row.put("podtitle", podcast);
		row.put("filetitle", title);
		row.put("fileposition", file.getPath());
		// Spaces in the podcast title become hyphens in the image name, so "Daily Talk" gives
		// "Daily-Talk.png".
		row.put("podcastimg", "http://media.example/img/" + podcast.replace(' ', '-') + ".png");
		row.put("podcastxml", "");
		db().insert("DOWNLOADED", null, row);
		// Returns the same full path that is stored in fileposition.
		return file.getPath();
	}

	/** A podcast feed file, newest item first: a title and its media path under http://media.example/media/ for each item. */
	static void writeFeed(File feed, String channel, String... titlesAndMedia) throws Exception {
		StringBuilder items = new StringBuilder();
		// Arguments come in pairs, a title then a media path; an odd count reads past the end of
		// the array and throws.
		for (int i = 0; i < titlesAndMedia.length; i += 2) {
			// Titles and paths go in without escaping. Every item gets length 100, type audio/mpeg
			// and a ten-minute duration.
			items.append("<item><title>").append(titlesAndMedia[i]).append("</title><enclosure url=\"http://media.example/media/")
					.append(titlesAndMedia[i + 1]).append("\" length=\"100\" type=\"audio/mpeg\"/><itunes:duration>0:10:00</itunes:duration></item>");
		}
		// Written as UTF-8, replacing whatever the file held before.
		Files.write(feed.toPath(), ("<rss><channel><title>" + channel + "</title>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
	}

	// ---- the stand-in backend

	/** A form request to the stand-in backend (a path under http://stats-host.example/), as another user's app sends it. */
	static String backend(String path, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				// Pairs are URL-encoded and joined with '&' only between pairs, so ("a", "1", "b",
				// "x y") gives a=1&b=x+y.
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://stats-host.example/" + path).openConnection();
			// With output enabled, writing the body sends the request as a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				// The whole response body is read and decoded as UTF-8.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Any network or I/O failure fails the test as an AssertionError carrying the cause.
			throw new AssertionError(e);
		}
	}

	/** The podcast's score in the backend's ranking of the country over its last 7 days, 0 while it has none. */
	static int score(String country, String title) {
		// categoryType "%%" asks for all categories, and rows 0 to 1000 are requested in one call.
		String body = backend("statistic/searchRackingAtRealTime.do", "countryCode", country, "categoryType", "%%", "intStart", "0", "intEnd", "1000");
		try {
			JSONArray rows = new JSONObject(body).getJSONArray("result");
			for (int i = 0; i < rows.length(); i++) {
				// Titles match exactly, and the first matching row's SCORE is returned.
				if (title.equals(rows.getJSONObject(i).getString("PODCAST_TITLE"))) return rows.getJSONObject(i).getInt("SCORE");
			}
			return 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The process's open file handles on this file (Linux's /proc/self/fd). */
	static long handlesOn(File file) {
		// Each entry under /proc/self/fd is a link to what its descriptor holds, so counting links
		// to the file's real path counts its open handles.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			// toRealPath resolves links so it can match the targets readSymbolicLink returns; it
			// throws when the file no longer exists.
			Path real = file.toPath().toRealPath();
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					return false; // a handle closed meanwhile
				}
			}).count();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
