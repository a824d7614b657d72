/*
 * Drives the screens reached from the main subscription list through Robolectric and checks what
 * each one shows, what it stores in the database and which intents it fires. Every test starts
 * from a fresh process and seeds subscriptions with App.subscribe. It then opens a screen the way
 * a user would from PodCastList and uses Wait.until for work that ends off the main thread. The
 * tests share state through the app database, the image loader's memory cache and Robolectric's
 * records of toasts, speech and started activities, so each assertion reads these after the click
 * that should change them.
 */
package com.dorretra;

import static com.dorretra.App.click;
import static com.dorretra.App.drainServices;
import static com.dorretra.App.exitStatusOf;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.next;
import static com.dorretra.App.open;
import static com.dorretra.App.opened;
import static com.dorretra.App.start;
import static com.dorretra.App.subscribe;
import static com.dorretra.App.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.db.AppSettings;
import com.dorretra.model.BlogPost;
import com.dorretra.model.DownloadInfo;
import com.dorretra.service.MusicService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens PodCastList opens: VideoList (YouTube subscriptions), CartoonCastList and CartoonImgActivity,
 * WebViewActivity (an episode's article), and the drawer's candle, donation and about screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs before every test, so each test begins without the state an earlier one left behind.
	 */
	@Before
	public void freshApp() {
		FreshProcess.start();
	}

	/**
	 * Finds a bitmap in Universal Image Loader's memory cache by its source address. Cache keys
	 * carry a size suffix after an underscore, so the match is on the address plus "_" rather than
	 * on the whole key. It returns the first match in key order, or null when the image has not
	 * been loaded yet, which the wait loops treat as not ready.
	 */
	static Bitmap cachedImage(String url) {
		for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
			if (key.startsWith(url + "_")) return ImageLoader.getInstance().getMemoryCache().get(key);
		}
		return null;
	}

	/** A keyword feed (video type 2) lists its videos and opens one; a channel's uploads (type 5) carry their page links. */
	@Test
	public void youtubeSubscriptionsListTheirVideosAndOpenOne() {
		// Both subscriptions are of the YouTube kind "UT", and the fourth argument is the video
		// type the doc comment names: 2 for the keyword feed and 5 for the channel's uploads.
		subscribe("YouTube:StandinMusic", "http://gdata.youtube.com/feeds/base/videos/-/StandinMusic?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2", "UT", "2", "0");
		subscribe("YouTube:standincook", "http://gdata.youtube.com/feeds/base/users/standincook/uploads", "UT", "5", "0");
		PodCastList main = mainScreen().get();
		VideoList videos = open(main, R.id.showing_btn, "YouTube:StandinMusic", VideoList.class);

		ListView list = videos.findViewById(R.id.VideoListView);
		// The adapter appears only once the feed has been read, so the count is checked after it
		// is set.
		Wait.until("the videos", () -> list.getAdapter() != null);
		assertEquals(2, list.getCount());
		// newest first, as the feed has them, each with its thumbnail
		assertEquals("Live Session 2", ((DownloadInfo) list.getItemAtPosition(0)).getName());
		assertEquals("Live Session 1", ((DownloadInfo) list.getItemAtPosition(1)).getName());
		// Robolectric lays out no rows by itself; populateItems builds the visible children so
		// that getChildAt(0) exists.
		shadowOf(list).populateItems();
		ImageView thumb = list.getChildAt(0).findViewById(R.id.rowicon);
		// The first row must hold the very bitmap object cached for vidM0002, compared by
		// identity, which shows the row was filled from the loader and not with some other
		// drawable.
		Wait.until("the thumbnail", () -> cachedImage("http://media.example/img/yt/vidM0002.jpg") != null
				&& thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap() == cachedImage("http://media.example/img/yt/vidM0002.jpg"));

		// The service queues are emptied first, so the stopped service asserted after the click
		// comes from the click itself.
		drainServices();
		// Tapping the newest video sends its watch address out with ACTION_VIEW, stops
		// MusicService and puts the title in the header.
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.youtube.com/watch?v=vidM0002", view.getDataString());
		assertEquals(MusicService.class.getName(), shadowOf(videos).getNextStoppedService().getComponent().getClassName());
		assertEquals("Live Session 2", ((TextView) videos.findViewById(R.id.videotitle)).getText().toString());

		// Menu item id 1 opens the settings screen.
		shadowOf(videos).clickMenuItem(1);
		assertEquals(SetupActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());

		// The channel-uploads feed (type 5) goes through the same list screen; its entries keep
		// the page link in album and the thumbnail address in lyrics.
		ListView uploads = open(main, R.id.showing_btn, "YouTube:standincook", VideoList.class).findViewById(R.id.VideoListView);
		Wait.until("the uploads", () -> uploads.getAdapter() != null);
		assertEquals(2, uploads.getCount());
		DownloadInfo first = (DownloadInfo) uploads.getItemAtPosition(0);
		assertEquals("Bibimbap", first.getName());
		// the entry's page link, not the gdata links of the feed
		assertEquals("http://www.youtube.com/watch?v=vidC0002", first.getAlbum());
		assertEquals("http://media.example/img/yt/vidC0002.jpg", first.getLyrics());
	}

	/**
	 * A cartoon blog lists its posts. Tapping one marks it read, recolours its row and shows only
	 * that post's images.
	 */
	@Test
	public void cartoonSubscriptionShowsPostsAndOpensTheImagesOfOneMarkedRead() throws Exception {
		// Kind "PC" with video type 30 makes the install tab's row open CartoonCastList, where the
		// type 2 podcast below opens Mp3List.
		subscribe("Stand-in Cartoon Blog", "http://media.example/feeds/cartoon-blog.xml", "PC", "30", "0");
		CartoonCastList posts = open(mainScreen().get(), R.id.install_tv, "Stand-in Cartoon Blog", CartoonCastList.class);

		ListView list = posts.findViewById(R.id.VideoListView);
		Wait.until("the posts", () -> list.getAdapter() != null);
		assertEquals(2, list.getCount());
		// Posts come newest first, so position 0 is the feed's second post, with its three images
		// parsed out.
		BlogPost post = (BlogPost) list.getItemAtPosition(0);
		assertEquals("3컷 만화_ 출근길", post.title);
		assertEquals("http://media.example/pages/cartoon-blog/post2.html", post.link);
		assertEquals(3, post.images.size());
		shadowOf(list).populateItems();
		// An unread row is drawn on the dark green rgb(20, 34, 29) background.
		assertEquals(Color.rgb(20, 34, 29), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

		// The tap marks the post read at once in TIMER, keyed by podcast title and post title,
		// with playflag Y.
		shadowOf(list).performItemClick(0);
		assertEquals("Y", value("select playflag from TIMER where podtitle = ? and filetitle = ?", "Stand-in Cartoon Blog", post.title));
		// The list redraws on a timer (once a second, as the refresh test shows), so one second of
		// main-looper time lets the read state reach the row, which then turns black.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		shadowOf(list).populateItems();
		assertEquals(Color.BLACK, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

		// The same tap starts CartoonImgActivity, which writes the post's images into
		// cartoon_temp.html in the setup folder and loads that file.
		CartoonImgActivity viewer = next(posts, CartoonImgActivity.class);
		WebView web = viewer.findViewById(R.id.webview1);
		File page = new File(AppSettings.setupDirPath + "cartoon_temp.html");
		// The WebView loading the file is taken as the sign that the file is written, so the file
		// is read only after that load.
		Wait.until("the image page", () -> ("file://" + page.getPath()).equals(shadowOf(web).getLastLoadedUrl()));
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		// All three image addresses of post 2 appear as img tags and none of post 1's do, so only
		// the tapped post is shown.
		for (int i = 1; i <= 3; i++) assertTrue(html.contains("<img src=\"http://media.example/img/cartoon/2_" + i + "_600.png\""));
		assertFalse(html.contains("1_1_600.png"));
	}

	/**
	 * An episode's article button opens WebViewActivity, which can read the page aloud and pass it
	 * to the browser.
	 */
	@Test
	public void episodeArticleOpensInWebViewThatReadsItAloudAndOpensTheBrowser() {
		// A plain podcast of type 2 opens Mp3List, whose rows carry an article button.
		subscribe("Stand-in Comedy Hour", "http://media.example/feeds/comedy-hour.xml", "PC", "2", "0");
		Mp3List episodes = open(mainScreen().get(), R.id.install_tv, "Stand-in Comedy Hour", Mp3List.class);
		ListView list = episodes.findViewById(R.id.Mp3ListView);
		Wait.until("the episodes", () -> list.getAdapter() != null && list.getCount() > 0);
		shadowOf(list).populateItems();
		// The button on the newest episode's row starts WebViewActivity with that episode's page
		// in the "url" extra.
		list.getChildAt(0).findViewById(R.id.btn_article).performClick();

		String article = "http://media.example/pages/comedy-hour/ep3.html";
		Intent intent = shadowOf(episodes).getNextStartedActivity();
		assertEquals(article, intent.getStringExtra("url"));
		// The recorded intent is started by hand, because Robolectric records started activities
		// without creating them.
		WebViewActivity reader = start(WebViewActivity.class, intent);
		WebView web = reader.findViewById(R.id.webView);
		assertEquals(article, shadowOf(web).getLastLoadedUrl());

		// the host's WebView tells the page is loaded
		shadowOf(web).getWebViewClient().onPageFinished(web, article);
		// The test waits for the speech button because it only becomes visible once the finished
		// page has been handled.
		View speak = reader.findViewById(R.id.btn_tts);
		Wait.until("the speech button", () -> speak.getVisibility() == View.VISIBLE);
		speak.performClick();
		// Idles the main looper so the work the click queued runs before the spoken list is read.
		ShadowLooper.idleMainLooper();
		// The utterances are joined with "|" so that the assertion's message shows everything
		// spoken if the episode title is missing.
		String spoken = String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		assertTrue(spoken, spoken.contains("Episode 3: Holiday Jokes - notes"));

		// The outside-browser button hands the same page to ACTION_VIEW.
		reader.findViewById(R.id.btn_outbrowser).performClick();
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(article, browser.getDataString());
	}

	@Test
	public void candleFromTheDrawerFlickersAndKeepsTheScreenOn() {
		// The drawer's candle entry is clicked, and the intent it records is then started as a
		// real activity.
		CandleActivity candle = start(CandleActivity.class, opened(mainScreen().get(), R.id.ll_navi_candle));
		// Keep-screen-on is one bit among the window flags, so it is masked out instead of
		// comparing the whole value.
		assertTrue((candle.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ImageView flame = candle.findViewById(R.id.candle_img);
		// The flame frames advance on main-looper time: after 100 ms the background comes from
		// render001, and 80 ms later from render002. The first id is read before the second idle
		// because the background is replaced.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		int first = shadowOf(flame.getBackground()).getCreatedFromResId();
		ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
		assertEquals(R.drawable.render001, first);
		assertEquals(R.drawable.render002, shadowOf(flame.getBackground()).getCreatedFromResId());
	}

	@Test
	public void donationFromTheDrawerOpensTheStoreOrGoesOn() {
		PodCastList main = mainScreen().get();
		DonationActivity donation = start(DonationActivity.class, opened(main, R.id.ll_navi_donation));
		donation.findViewById(R.id.donation_btn).performClick();
		Intent store = shadowOf(donation).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.donateapp", store.getDataString());
		assertTrue(donation.isFinishing());

		// A second instance is needed to test the other button, since the first is already
		// finishing.
		DonationActivity again = start(DonationActivity.class, opened(main, R.id.ll_navi_donation));
		again.findViewById(R.id.continue_btn).performClick();
		// Continue goes back to PodCastList and also finishes the screen.
		assertEquals(PodCastList.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void aboutFromTheDrawerShowsTheApp() {
		AboutActivity about = start(AboutActivity.class, opened(mainScreen().get(), R.id.ll_navi_about));
		// The content view's first child is expected to be a lone TextView holding the app's name.
		TextView content = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.app_name), content.getText().toString());
	}

	@Test
	public void articleReadAloudKeepsTheTextBetweenTwoStyleBlocks() throws Exception {
		// The page is written into the setup folder and loaded by file URI, so no feed is
		// involved.
		File page = new File(AppSettings.getInstance(RuntimeEnvironment.getApplication()).getSetupDirPath(), "styled.html");
		// The text sits between a style element in the head and another in the body, and it must
		// still reach the speech engine.
		Files.write(page.toPath(), ("<html><head><style>h1 { color: red }</style></head><body><p>Between the styles</p>"
				+ "<style>p { margin: 0 }</style><p>After them</p></body></html>").getBytes(StandardCharsets.UTF_8));
		WebViewActivity reader = start(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", page.toURI().toString()));
		WebView web = reader.findViewById(R.id.webView);
		// The page-finished callback is fired by hand because the shadow WebView loads nothing.
		shadowOf(web).getWebViewClient().onPageFinished(web, page.toURI().toString());
		View speak = reader.findViewById(R.id.btn_tts);
		Wait.until("the speech button", () -> speak.getVisibility() == View.VISIBLE);
		speak.performClick();
		ShadowLooper.idleMainLooper();
		String spoken = String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		assertTrue(spoken, spoken.contains("Between the styles"));
	}

	/** A cartoon blog or a YouTube channel whose feed is not there: the failure shows and the list closes, the app goes on. */
	@Test
	public void cartoonAndVideoListsWhoseFeedIsMissingShowTheFailureAndClose() {
		// Neither feed address has anything behind it.
		subscribe("Lost Cartoon Blog", "http://media.example/feeds/lost-blog.xml", "PC", "30", "0");
		subscribe("YouTube:nobodyhere", "http://gdata.youtube.com/feeds/base/users/nobodyhere/uploads", "UT", "5", "0");
		PodCastList main = mainScreen().get();
		// A one-slot array lets the lambdas store the opened activity, since a captured local must
		// be effectively final.
		Activity[] list = new Activity[1];
		// The expected status of -1 is what exitStatusOf reports for this failure path, and the
		// list must reach isFinishing within it.
		assertEquals(-1, exitStatusOf(() -> {
			list[0] = open(main, R.id.install_tv, "Lost Cartoon Blog", CartoonCastList.class);
			Wait.until("the cartoon list to close", list[0]::isFinishing);
		}));
		assertEquals(main.getString(R.string.faile_download_list), ShadowToast.getTextOfLatestToast());

		// Cleared so that the second toast check cannot pass on the cartoon list's message.
		ShadowToast.reset();
		assertEquals(-1, exitStatusOf(() -> {
			list[0] = open(main, R.id.showing_btn, "YouTube:nobodyhere", VideoList.class);
			Wait.until("the video list to close", list[0]::isFinishing);
		}));
		assertEquals(main.getString(R.string.faile_download_list), ShadowToast.getTextOfLatestToast());
	}

	/** In offline mode a YouTube channel or a cartoon blog closes its list, and the app goes on. */
	@Test
	public void cartoonAndVideoListsOpenedOfflineCloseAndTheAppGoesOn() {
		subscribe("Stand-in Cartoon Blog", "http://media.example/feeds/cartoon-blog.xml", "PC", "30", "0");
		subscribe("YouTube:standincook", "http://gdata.youtube.com/feeds/base/users/standincook/uploads", "UT", "5", "0");
		// Offline mode is switched on through the stored property before the main screen is
		// created.
		App.setProperty("offlineModeChecker", "yes");
		PodCastList main = mainScreen().get();
		assertEquals(-1, exitStatusOf(() -> {
			// Both lists are already finishing when open returns.
			assertTrue(open(main, R.id.install_tv, "Stand-in Cartoon Blog", CartoonCastList.class).isFinishing());
			assertTrue(open(main, R.id.showing_btn, "YouTube:standincook", VideoList.class).isFinishing());
		}));
	}

	@Test
	public void cartoonListStopsRefreshingOnceDestroyed() {
		subscribe("Stand-in Cartoon Blog", "http://media.example/feeds/cartoon-blog.xml", "PC", "30", "0");
		PodCastList main = mainScreen().get();
		// Opened by hand instead of with open, so the test holds the ActivityController and can
		// take the list through pause, stop and destroy.
		main.findViewById(R.id.install_tv).performClick();
		click(main.findViewById(R.id.podcast_ListView), "Stand-in Cartoon Blog");
		ActivityController<CartoonCastList> posts = App.build(CartoonCastList.class, shadowOf(main).getNextStartedActivity());
		ListView list = posts.get().findViewById(R.id.VideoListView);
		Wait.until("the posts", () -> list.getAdapter() != null);
		// A one-element array serves as a counter the anonymous observer can change.
		int[] refreshes = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		// One second of main-looper time gives exactly one refresh while the list is alive.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, refreshes[0]);

		// After destroy, three more seconds add no refresh, so the timer must end with the
		// activity.
		posts.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, refreshes[0]);
	}

	/** A cartoon blog of the content:encoded kind (video type 31): the channel's own title, link and description take nothing from its first post. */
	@Test
	public void encodedCartoonBlogKeepsItsFirstPostsLink() throws Exception {
		// The feed is a file in the app's files folder, subscribed by its file URI with video type
		// 31, so the channel and its items come from this text alone.
		File feed = new File(App.app().getFilesDir(), "diary.xml");
		// In this kind of feed the post images sit as escaped HTML inside content:encoded.
		Files.write(feed.toPath(), ("<rss>\n<channel>\n<title>Stand-in Diary</title>\n<link>http://media.example/pages/diary/index.html</link>\n<description>A diary</description>\n"
				+ "<item>\n<title>Day 2</title>\n<link>http://media.example/pages/diary/day2.html</link>\n<dc:date>2025-12-12</dc:date>\n"
				+ "<content:encoded>&lt;img src=\"http://media.example/img/cartoon/2_1_600.png\"/&gt;</content:encoded>\n</item>\n"
				+ "<item>\n<title>Day 1</title>\n<link>http://media.example/pages/diary/day1.html</link>\n<dc:date>2025-12-05</dc:date>\n"
				+ "<content:encoded>&lt;img src=\"http://media.example/img/cartoon/1_1_600.png\"/&gt;</content:encoded>\n</item>\n"
				+ "</channel>\n</rss>\n").getBytes(StandardCharsets.UTF_8));
		subscribe("Stand-in Diary", feed.toURI().toString(), "PC", "31", "0");
		CartoonCastList posts = open(mainScreen().get(), R.id.install_tv, "Stand-in Diary", CartoonCastList.class);

		ListView list = posts.findViewById(R.id.VideoListView);
		Wait.until("the posts", () -> list.getAdapter() != null);
		assertEquals(2, list.getCount());
		BlogPost post = (BlogPost) list.getItemAtPosition(0);
		assertEquals("Day 2", post.title);
		assertEquals("http://media.example/pages/diary/day2.html", post.link);
		// Each post gets one TIMER row under the podcast title, two in all.
		assertEquals(2, App.count("select * from TIMER where podtitle = ?", "Stand-in Diary"));
	}
}
