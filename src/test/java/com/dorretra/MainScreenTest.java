/*
 * Drives the start screens and PodCastList under Robolectric. Each test starts from FreshProcess
 * and seeds rows or settings through the App helpers db, subscribe and setProperty. It builds the
 * screen with mainScreen(), clicks views, then reads list rows, started intents, started or
 * stopped services and stored settings. Results that load in the background are awaited with
 * Wait.until, often while the main looper is advanced. The private helpers find rows by title,
 * read badge drawables and unwrap the next started intent's MediaInfo.
 */
package com.dorretra;

import static com.dorretra.App.db;
import static com.dorretra.App.handlesOn;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.opened;
import static com.dorretra.App.position;
import static com.dorretra.App.property;
import static com.dorretra.App.setProperty;
import static com.dorretra.App.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.MusicItem;
import com.dorretra.service.DownloadObserverService;
import com.dorretra.service.NewNotifyObserverService;
import com.dorretra.service.RadioListDownloadService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

/** The start screens and the main screen PodCastList, tab by tab, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Base URL that every feed used in these tests is appended to.
	 */
	private static final String FEEDS = "http://media.example/feeds/";

	private Application app;

	/**
	 * Runs before every test, so each test gets reset statics and fetches the application object
	 * after the reset.
	 */
	@Before
	public void newProcess() {
		FreshProcess.start();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- start

	@Test
	public void deniedStoragePermissionClosesWithoutStarting() {
		// Denied before the activity is built, so its onCreate finds no permission and asks for
		// it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity permission = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		// The screen's request names the storage permission, and the screen stays open waiting for
		// the answer.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(permission.isFinishing());

		// The answer is delivered by hand, with the request code read back from the recorded
		// request so it matches whatever code the screen used.
		permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(permission.isFinishing());
		shadowOf(permission).getNextStartedActivity(); // the host's permission dialog
		// Nothing further was started after the host dialog, so StartActivity never opened.
		assertNull(shadowOf(permission).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void koreanStartShowsNoticesAndBannersAndOpensMainScreenOnTap() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup().get();
		assertEquals("KR", property("contry_code"));
		assertEquals("KR", property("list_contry_code"));
		// Nothing opens by itself; the main screen comes only from the tap further down.
		assertNull(shadowOf(start).getNextStartedActivity());
		assertEquals(View.VISIBLE, start.findViewById(R.id.btn_mute).getVisibility());

		TextView notice = start.findViewById(R.id.notification);
		// The notices load in the background, so the text is polled until it holds the expected
		// line.
		Wait.until("the notices", () -> notice.getText().toString().contains("스탠드인 서버에 오신 것을 환영합니다"));
		// getRandomAd can return another kind of item until the banners arrive, so the wait
		// requires a MusicItem whose sourceId contains /banner-.
		Wait.until("the banner ads", () -> PodcastManager.getInstance().getRandomAd() instanceof MusicItem
				&& ((MusicItem) PodcastManager.getInstance().getRandomAd()).sourceId.contains("/banner-"));
		// Ten random draws must each be one of the two banner titles, showing that no other ad was
		// loaded.
		for (int i = 0; i < 10; i++) {
			MusicItem ad = (MusicItem) PodcastManager.getInstance().getRandomAd();
			assertTrue(ad.getTitle(), ad.getTitle().equals("쥐약 라디오") || ad.getTitle().equals("Stand-in Comedy Hour"));
		}

		start.findViewById(R.id.killrat).performClick();
		// soundPool is a private field of StartActivity, read through field().
		ShadowSoundPool sound = shadowOf((SoundPool) field(start, "soundPool"));
		assertTrue(sound.wasResourcePlayed(R.raw.peep));
		assertTrue(start.isFinishing());
		Intent main = shadowOf(start).getNextStartedActivity();
		assertEquals(PodCastList.class.getName(), main.getComponent().getClassName());
		// the Korean main screen (no ad request) comes up as well
		assertFalse(Robolectric.buildActivity(PodCastList.class, main).setup().get().isFinishing());
	}

	/**
	 * With autoDownload at no, the download observer is stopped and nothing is started; with both
	 * switches at yes, both observers start, download observer first.
	 */
	@Test
	public void observerServicesStartAsTheSettingsSay() {
		Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup();
		assertEquals("no", property("autoDownload"));
		assertEquals(DownloadObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// The first start's stopped-service record was already consumed, so the started services
		// read next come from the second start.
		setProperty("autoDownload", "yes");
		setProperty("prechecker_sound", "yes");
		Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup();
		assertEquals(DownloadObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(NewNotifyObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// ---- tabs

	@Test
	public void fixedTabShowsTheStoredListUnderTheChatRoomHeader() {
		// The video and reverse flags are stored as text ("0", "1") and come back on the opened
		// item as sample rate 0 and bitrate 1.
		fixed("Fixed History i7", FEEDS + "history-lessons.xml", "0", "1");
		PodCastList main = mainScreen().get();

		main.findViewById(R.id.fixed_btn).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		// Idling the looper runs the posted list refresh, so the header and rows exist before they
		// are searched.
		ShadowLooper.idleMainLooper();
		assertNotNull(list.findViewById(R.id.ll_fixed_header));
		int at = position(list, "Fixed History i7");

		// a long press opens the fixed podcast from what is stored (offline)
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		// The long press starts Mp3List, and its MediaInfo carries the feed URL in the artist
		// field and the row's flags in sample rate and bitrate.
		MediaInfo opened = startedItem(main, Mp3List.class);
		assertEquals(FEEDS + "history-lessons.xml", opened.getArtist());
		assertEquals(0, opened.getSampleRate());
		assertEquals(1, opened.getBitrate());
	}

	@Test
	public void userTabMarksTheFeedsThatChanged() throws Exception {
		// Both are PC subscriptions with the same arguments; only whether a stored copy exists
		// differs.
		subscribe("Badge Same i7", FEEDS + "comedy-hour.xml", "PC", "2", null);
		subscribe("Badge New i7", FEEDS + "tech-talk.xml", "PC", "2", null);
		// the episode list stored the first feed as it is now; the second was never opened
		try (InputStream in = new URL(FEEDS + "comedy-hour.xml").openStream()) {
			// The stored copy sits in the setup directory as title plus .xml, which is the file
			// the check compares against; REPLACE_EXISTING keeps a rerun from failing.
			Files.copy(in, Paths.get(AppSettings.getInstance(app).getSetupDirPath() + "Badge Same i7.xml"), StandardCopyOption.REPLACE_EXISTING);
		}
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.install_tv).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		// the list is redrawn every 2 s while the check runs in the background
		Wait.until("the update badges", () -> {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// badge() returns 0 while a row is not laid out, so the wait keeps polling until both
			// rows show their drawables.
			return badge(list, "Badge New i7") == R.drawable.new_item && badge(list, "Badge Same i7") == R.drawable.thumb_transparent;
		});
		// the check closed the stored feed it read
		assertEquals(0, handlesOn(new File(AppSettings.getInstance(app).getSetupDirPath() + "Badge Same i7.xml")));
	}

	@Test
	public void newTabPagesTheBackendList() {
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.newlist_btn).performClick();
		ListView list = main.findViewById(R.id.podcast_new_ListView);
		// -1 is the not-found value of position, as the last search assertion shows.
		Wait.until("the new podcasts", () -> position(list, "Daily News Brief") > 0 && position(list, "History Lessons") > 0);
		// Backend order is kept: Daily News Brief comes before the comedy podcast.
		assertTrue(position(list, "Daily News Brief") < position(list, "Stand-in Comedy Hour"));
		// the page is in: the footer no longer shows its loading bar
		assertEquals(View.INVISIBLE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());

		// scrolled to the end, the next page (from 50) is asked for; it comes back empty and ends paging
		list.setSelection(list.getCount() - 1);
		// Idling lets the scroll reach the list's load-more point, which asks for the next page in
		// the background.
		ShadowLooper.idleMainLooper();
		View footerContent = list.findViewById(R.id.xlistview_footer_content);
		// The wait ends once the footer content has been collapsed to height 0 after the empty
		// page.
		Wait.until("the end of paging", () -> footerContent.getLayoutParams().height == 0);
	}

	@Test
	public void searchMergesBackendAndItunesAndIgnoresAnEmptyWord() {
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.newlist_btn).performClick();
		ListView list = main.findViewById(R.id.podcast_new_ListView);
		EditText word = list.findViewById(R.id.et_search);

		word.setText("   ");
		list.findViewById(R.id.btn_newSearch).performClick();
		// No dialog appeared, so a word of only spaces never started a search.
		assertNull(ShadowAlertDialog.getLatestDialog());

		word.setText("Stand-in");
		list.findViewById(R.id.btn_newSearch).performClick();
		// the backend knows both, iTunes only the comedy podcast: one row each
		Wait.until("the search results", () -> position(list, "Stand-in Cartoon Blog") > 0);
		List<String> titles = titles(list);
		titles.removeIf(t -> t == null);
		// Header and footer rows give null titles and are dropped first; a set of the rest with
		// the same size shows the merge left no duplicate title.
		assertEquals(titles.toString(), titles.size(), new java.util.HashSet<>(titles).size());
		assertTrue(titles.contains("Stand-in Comedy Hour"));
		assertFalse(titles.contains("History Lessons"));

		// iTunes gets the whole word, '#' and all: no podcast is called "Tech Talk #12"
		word.setText("Tech Talk #12");
		list.findViewById(R.id.btn_newSearch).performClick();
		// Taken right after the click; its closing marks the end of the search.
		Dialog loading = ShadowDialog.getLatestDialog();
		Wait.until("the search", () -> !loading.isShowing());
		// A result for part of the word would have listed this row.
		assertEquals(-1, position(list, "Morning Tech Talk"));
	}

	@Test
	public void radioFromTheDrawerShowsTheRadioView() {
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.navigation_btn).performClick();
		main.findViewById(R.id.ll_navi_radio).performClick();
		ShadowLooper.idleMainLooper();

		// Opening radio sets the first-screen limit to 7, replacing the 5 that FreshProcess set.
		assertEquals(7, PodcastManager.getInstance().getLimit());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_ratdion_frames).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.podcast_ListView).getVisibility());
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.frameCenter));
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.frameBottom));
		// The next service start recorded for the app is the radio list download.
		assertEquals(RadioListDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theLastTabIsShownAgainOnTheNextStart() {
		// A UT subscription that should reappear under the reopened tab.
		subscribe("YouTube:standincook", "http://gdata.youtube.com/feeds/base/users/standincook/uploads", "UT", "5", null);
		ActivityController<PodCastList> first = mainScreen();
		first.get().findViewById(R.id.showing_btn).performClick();
		// Taking the screen through pause, stop and destroy lets it save the shown tab, which
		// reads back as 3.
		first.pause().stop().destroy();
		assertEquals("3", property("last_screen"));

		// Second start in the same test: statics are reset as in a new process, but the stored
		// settings and rows remain, so the saved tab comes back as limit 3.
		FreshProcess.start();
		PodCastList again = mainScreen().get();
		assertEquals(3, PodcastManager.getInstance().getLimit());
		assertTrue(position((ListView) again.findViewById(R.id.podcast_ListView), "YouTube:standincook") > 0);
	}

	@Test
	public void drawerEntriesOpenWhatTheyName() {
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.navigation_btn).performClick();

		// opened() taps one drawer entry and returns the intent that tap started.
		assertEquals(Mp3ListForDownloaded.class.getName(), opened(main, R.id.ll_navi_downloaded).getComponent().getClassName());
		assertEquals(CandleActivity.class.getName(), opened(main, R.id.ll_navi_candle).getComponent().getClassName());
		assertEquals(DonationActivity.class.getName(), opened(main, R.id.ll_navi_donation).getComponent().getClassName());
		assertEquals(SetupActivity.class.getName(), opened(main, R.id.ll_navi_settings).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), opened(main, R.id.ll_navi_about).getComponent().getClassName());
		Intent twitter = opened(main, R.id.ll_navi_twitter);
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertTrue(twitter.getDataString().startsWith("https://twitter.com/"));
		Intent privacy = opened(main, R.id.ll_private_policy);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getDataString().contains("privateinfo"));
		Intent mail = opened(main, R.id.ll_navi_mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		Intent share = opened(main, R.id.ll_navi_share);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is inside the chooser's EXTRA_INTENT and ends with cd=US under this
		// test's default qualifiers.
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("cd=US"));
	}

	// ---- helpers

	/** A row of the fixed tab's list (FIXEDLIST). */
	private static void fixed(String title, String url, String video, String reverse) {
		ContentValues row = new ContentValues();
		row.put("title", title);
		row.put("url", url);
		row.put("video", video);
		row.put("reverse", reverse);
		// All four values go into FIXEDLIST as text; callers pass the flags as strings such as "0"
		// and "1".
		db().insert("FIXEDLIST", null, row);
	}

	/** The row titles, by list position (null for header and footer rows). */
	private static List<String> titles(ListView list) {
		// Walks getCount(), so it covers the whole adapter including rows not laid out, unlike
		// row(), which sees only the children on screen.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			titles.add(item instanceof MediaInfo ? ((MediaInfo) item).getTitle() : null);
		}
		return titles;
	}

	private static View row(ListView list, String title) {
		// Only children currently laid out are searched, so a row scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.podcast_title);
			// Children without a podcast_title view, such as headers, are skipped by the null
			// check.
			if (name != null && title.equals(name.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static int badge(ListView list, String title) {
		View row = row(list, title);
		// Returns 0 for a missing row, otherwise the resource id the badge drawable was created
		// from, for example R.drawable.new_item.
		return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.new_itemid)).getDrawable()).getCreatedFromResId();
	}

	private static MediaInfo startedItem(PodCastList main, Class<?> screen) {
		// Consumes the next started intent, so two calls read two different starts.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// MyClass is the extra key under which the list passes the opened MediaInfo.
		return intent.getParcelableExtra("MyClass");
	}

	private static Object field(Object owner, String name) {
		try {
			// Looks only at fields declared on the object's own class; an inherited field is not
			// found and fails the test.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void fixedVideoFeedCheckClosesTheRepairedCopy() {
		// Video flag 2 and reverse 0; the check works on a .pre2 file in the setup directory,
		// which must be closed afterwards.
		fixed("Fixed Video i7", FEEDS + "comedy-hour.xml", "2", "0");
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.fixed_btn).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		// The list redraws every 2 s while the check runs, so the looper is advanced by that step
		// on each poll.
		Wait.until("the update badge", () -> {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			return badge(list, "Fixed Video i7") == R.drawable.new_item;
		});
		// No handle remains open on the .pre2 file once the badge has appeared.
		assertEquals(0, handlesOn(new File(AppSettings.getInstance(app).getSetupDirPath() + "Fixed Video i7.pre2")));
	}
}
