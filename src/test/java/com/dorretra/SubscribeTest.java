package com.dorretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.RadioItem;
import com.dorretra.model.SortableItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Subscribing from the main screen: by address, YouTube feeds, the suggested lists, the country, delete and sort. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

	private static final String FEEDS = "http://media.example/feeds/";

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void newProcess() {
		// Robolectric keeps static fields between tests; a new process has them fresh.
		set(DatabaseManager.class, "helper", null);
		set(DatabaseManager.class, "database", null);
		set(PodcastManager.class, "instance", null);
		set(PodcastManager.class, "limit", 5);
		set(PodcastManager.class, "player", null);
		set(PodcastManager.class, "currentFeedUrl", "");
		PodCastList.setCurrentItem(null);
		Mp3List.rssAdded = false;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		db = DatabaseManager.getDatabase(app);
	}

	@Test
	public void podcastAddedByAddressShowsItsChannelAndJoinsTheUserTab() {
		ActivityController<PodCastList> controller = mainScreen();
		PodCastList main = controller.get();
		int before = score("Morning Tech Talk");
		IndivitualPodcastInfoActivity info = addByAddress(main, FEEDS + "tech-talk.xml");

		Wait.until("the channel and its episodes", () -> text(info, R.id.t_name).equals("Morning Tech Talk")
				&& ((ListView) info.findViewById(R.id.lv_episode)).getCount() == 4);
		assertEquals("Alex Kim", text(info, R.id.t_author));
		assertEquals("Technology", text(info, R.id.t_category));
		assertEquals("tech-talk@media.example", text(info, R.id.t_email));
		assertEquals("Ten minutes of tech news each morning.", text(info, R.id.t_desc));
		assertEquals("Tech Talk 12_ Phones", ((DownloadInfo) ((ListView) info.findViewById(R.id.lv_episode)).getItemAtPosition(1)).getName());
		Wait.until("the cover", () -> !MemoryCacheUtils.findCachedBitmapsForImageUri("http://media.example/img/tech-talk.png",
				ImageLoader.getInstance().getMemoryCache()).isEmpty());

		info.findViewById(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.rssexisted), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Morning Tech Talk|Alex Kim|" + FEEDS + "tech-talk.xml|PC|http://media.example/img/tech-talk.png"),
				rows("select rsstitle, rsssubtitle, addr, typerss, column2 from RSSLIST"));
		// addPlus and podcasttocoutryinsert each count 1 in the backend's ranking of the country
		Wait.until("the backend reports", () -> score("Morning Tech Talk") >= before + 2);

		info.findViewById(R.id.btn_close).performClick();
		assertTrue(info.isFinishing());
		controller.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.added_add_tv).getVisibility());
		main.findViewById(R.id.install_tv).performClick();
		assertTrue(position(main.findViewById(R.id.podcast_ListView), "Morning Tech Talk") > 0);
	}

	@Test
	public void emptyBadOrNonPodcastAddressAddsNothing() {
		PodCastList main = mainScreen().get();
		Dialog dialog = addDialog(main);

		((EditText) dialog.findViewById(R.id.edittext)).setText("");
		dialog.findViewById(R.id.btn_add).performClick();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edittext)).setText("media.example/feeds/tech-talk.xml");
		dialog.findViewById(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.err_nothttp), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		IndivitualPodcastInfoActivity info = addByAddress(main, "http://media.example/media/nothing.mp3");
		Wait.until("the info screen to close", info::isFinishing);
		assertEquals(List.of(), rows("select rsstitle from RSSLIST"));
	}

	@Test
	public void youtubeFeedsAddedByKeywordAndUserOpenInVideoList() {
		PodCastList main = mainScreen().get();
		ListView list = main.findViewById(R.id.podcast_ListView);
		AddYouTubeList suggestions = open(main, list, R.id.showing_btn, "Subscribe YouTube", AddYouTubeList.class);

		addYouTube(suggestions, false, "Standin Cooking");
		addYouTube(suggestions, true, "standinmusic");
		assertEquals(List.of("YouTube:StandinCooking|http://gdata.youtube.com/feeds/base/videos/-/Standin+Cooking"
						+ "?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2|UT|2",
				"YouTube:standinmusic|http://gdata.youtube.com/feeds/base/users/standinmusic/uploads|UT|5"),
				rows("select rsstitle, addr, typerss, videotype from RSSLIST order by rsstitle"));

		VideoList videos = open(main, list, R.id.showing_btn, "YouTube:StandinCooking", VideoList.class);
		ListView episodes = videos.findViewById(R.id.VideoListView);
		Wait.until("the videos", () -> episodes.getCount() == 2);
		assertEquals("Bibimbap", ((DownloadInfo) episodes.getItemAtPosition(0)).getName());
	}

	@Test
	public void suggestedPodcastsOfTheCountryFilterByCategoryAndAddThePick() {
		PodCastList main = mainScreen().get();
		AddPodcastList suggestions = open(main, main.findViewById(R.id.podcast_ListView), R.id.install_tv, "Sort", AddPodcastList.class);
		ListView list = suggestions.findViewById(R.id.addrss_list_row);
		Wait.until("the suggested podcasts", () -> suggested(list).contains("History Lessons"));
		assertFalse(suggested(list).contains("쥐약 라디오")); // a KR podcast is not suggested in the US

		suggestions.findViewById(R.id.category_comedybtn).performClick();
		assertEquals(List.of("Stand-in Comedy Hour"), suggested(list));
		list.performItemClick(null, 0, 0);
		IndivitualPodcastInfoActivity info = started(suggestions, IndivitualPodcastInfoActivity.class);
		Wait.until("the channel", () -> text(info, R.id.t_name).equals("Stand-in Comedy Hour"));
		info.findViewById(R.id.btn_add).performClick();
		assertEquals(List.of("Stand-in Comedy Hour|Jamie Park|" + FEEDS + "comedy-hour.xml|2|0"),
				rows("select rsstitle, rsssubtitle, addr, videotype, columns3 from RSSLIST"));
	}

	@Test
	public void suggestedListThatCannotBeFetchedClosesWithAMessage() {
		PodCastList main = mainScreen().get();
		String backend = PodcastManager.baseUrl;
		PodcastManager.baseUrl = "http://unknown-host.example/";
		try {
			AddPodcastList suggestions = open(main, main.findViewById(R.id.podcast_ListView), R.id.install_tv, "Sort", AddPodcastList.class);
			Wait.until("the screen to close", suggestions::isFinishing);
			assertEquals(app.getString(R.string.faile_download_list), ShadowToast.getTextOfLatestToast());
		} finally {
			PodcastManager.baseUrl = backend;
		}
	}

	@Test
	public void suggestedYouTubeChannelIsAddedWhenConfirmed() {
		PodCastList main = mainScreen().get();
		AddYouTubeList suggestions = open(main, main.findViewById(R.id.podcast_ListView), R.id.showing_btn, "Subscribe YouTube", AddYouTubeList.class);
		ListView list = suggestions.findViewById(R.id.addrss_list_row);
		Wait.until("the suggested channels", () -> suggested(list).equals(List.of("Standin Cooking", "Standin Music")));

		list.performItemClick(null, 1, 1);
		confirm();
		assertEquals(List.of("YouTube:Standin Music|http://gdata.youtube.com/feeds/base/videos/-/StandinMusic"
						+ "?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2|UT|Music"),
				rows("select rsstitle, addr, typerss, rsssubtitle from RSSLIST"));
	}

	@Test
	public void pickedCountryIsStoredAndTheAppRestarts() {
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.newlist_btn).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.ll_country).performClick();
		CountryListActivity countries = started(main, CountryListActivity.class);
		ListView list = countries.findViewById(R.id.country_row);
		Wait.until("the countries", () -> list.getCount() == 3);

		int japan = 0;
		while (!"JP".equals(((SortableItem) list.getItemAtPosition(japan)).getKey())) {
			japan++;
		}
		final int picked = japan;
		assertEquals(0, exitStatusOf(() -> list.performItemClick(null, picked, picked)));
		assertEquals("JP", PodcastManager.getInstance().queryPropertyValue(db, "list_contry_code"));
	}

	@Test
	public void longPressDeletesASubscription() {
		subscribe("Daily News Brief", FEEDS + "news-brief.xml");
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.install_tv).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		int at = position(list, "Daily News Brief");

		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		confirm();
		assertEquals(List.of(), rows("select rsstitle from RSSLIST"));
		assertEquals(-1, position(list, "Daily News Brief"));
	}

	@Test
	public void sortModeMovesASubscriptionUpAndStoresTheOrder() {
		subscribe("History Lessons", FEEDS + "history-lessons.xml");
		subscribe("Morning Tech Talk", FEEDS + "tech-talk.xml");
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.install_tv).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		ShadowLooper.idleMainLooper();
		list.getChildAt(0).findViewById(R.id.ll_sort).performClick();
		confirm();

		list.getChildAt(1).findViewById(R.id.tv_sort_up).performClick(); // the first row cannot move up
		list.getChildAt(2).findViewById(R.id.tv_sort_up).performClick();
		assertEquals(List.of("Morning Tech Talk|01", "History Lessons|02"), rows("select rsstitle, sort_value from RSSLIST order by sort_value"));
		main.findViewById(R.id.install_tv).performClick();
		assertTrue(position(list, "Morning Tech Talk") < position(list, "History Lessons"));
	}

	// ---- the app's own way there

	private ActivityController<PodCastList> mainScreen() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ActivityController<PodCastList> main = Robolectric.buildActivity(PodCastList.class, shadowOf(start).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The add-by-address dialog, from the new tab's header. */
	private static Dialog addDialog(PodCastList main) {
		main.findViewById(R.id.newlist_btn).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.user_addbtn).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static IndivitualPodcastInfoActivity addByAddress(PodCastList main, String address) {
		Dialog dialog = addDialog(main);
		((EditText) dialog.findViewById(R.id.edittext)).setText(address);
		dialog.findViewById(R.id.btn_add).performClick();
		return started(main, IndivitualPodcastInfoActivity.class);
	}

	private static void addYouTube(AddYouTubeList screen, boolean user, String name) {
		screen.findViewById(R.id.youtube_addbtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(user ? R.id.radio_channel : R.id.radio_word)).setChecked(true);
		((EditText) dialog.findViewById(R.id.edittext)).setText(name);
		dialog.findViewById(R.id.add_youtube_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Shows a tab, clicks its row with that title and builds the screen the click starts. */
	private static <T extends Activity> T open(PodCastList main, ListView list, int tab, String title, Class<T> screen) {
		main.findViewById(tab).performClick();
		int at = position(list, title);
		assertTrue(title, at >= 0);
		list.performItemClick(null, at, at);
		return started(main, screen);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	// ---- what the user sees and what is stored

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof MediaInfo && title.equals(((MediaInfo) item).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> suggested(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			titles.add(((RadioItem) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	private static String text(Activity screen, int id) {
		TextView view = screen.findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	private List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				List<String> columns = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					columns.add(c.getString(i));
				}
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	private void subscribe(String title, String feed) {
		ContentValues values = new ContentValues();
		values.put("rsstitle", title);
		values.put("rsssubtitle", "test");
		values.put("addr", feed);
		values.put("typerss", "PC");
		db.insert("RSSLIST", null, values);
	}

	/** The podcast's score in the backend's ranking of the US (the stand-in's state, through its own endpoint). */
	private static int score(String title) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://stats-host.example/statistic/searchRackingAtRealTime.do").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write("countryCode=US&categoryType=%25%25&intStart=0&intEnd=1000".getBytes(StandardCharsets.UTF_8));
			JSONArray result = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				if (title.equals(result.getJSONObject(i).getString("PODCAST_TITLE"))) {
					return result.getJSONObject(i).getInt("SCORE");
				}
			}
			return 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the action; the status the app passes to System.exit, which must end the app's process but not the tests. */
	@SuppressWarnings("removal")
	private static int exitStatusOf(Runnable action) {
		class Exit extends SecurityException {
			final int status;

			Exit(int status) {
				this.status = status;
			}
		}
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		try {
			action.run();
			throw new AssertionError("the app did not exit");
		} catch (Exit exit) {
			return exit.status;
		} finally {
			System.setSecurityManager(previous);
		}
	}

	private static void set(Class<?> owner, String name, Object value) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
