/*
 * Drives the episode-list screen: each test subscribes a feed through the App helpers, opens the
 * podcast from the main screen and checks what the list, menu, dialogs and toasts show. The
 * episodes helper is the common wait point; it returns the ListView only once an adapter is set
 * and the row count matches exactly, so later assertions never read a list that is still loading.
 * The options menu is reached by id through the activity shadow: Menu.FIRST + 1 opens the feed
 * info and Menu.FIRST + 2 subscribes the open podcast.
 */
package com.dorretra;

import static com.dorretra.App.count;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.next;
import static com.dorretra.App.open;
import static com.dorretra.App.position;
import static com.dorretra.App.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.widget.ListView;

import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.dialog.PodcastInfoDialog;
import com.dorretra.model.DownloadInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Mp3List, the episode list of one podcast, as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class Mp3ListTest {

	/**
	 * Prefix for each feed file name; FEEDS + name is also the address the subscription row and
	 * PodcastManager hold, so assertions compare against the same concatenation.
	 */
	private static final String FEEDS = "http://media.example/feeds/";

	@Before
	public void setUp() {
		// Runs before every test; the row-count assertions assume no subscription from an earlier
		// test is present.
		FreshProcess.start();
	}

	private static ListView episodes(Mp3List screen, int count) {
		ListView list = screen.findViewById(R.id.Mp3ListView);
		// The count must match exactly: a non-null adapter alone could pass while the feed is
		// still being read, and a count of 3 for a three-item feed means no item was dropped.
		Wait.until("the episodes", () -> list.getAdapter() != null && list.getCount() == count);
		return list;
	}

	@Test
	public void subscribedFeedOpensWithItsEpisodes() {
		// The final "0" keeps the feed's own order, as opposed to 1 for oldest-first feeds, so row
		// 0 is the highest-numbered episode.
		subscribe("Morning Tech Talk", FEEDS + "tech-talk.xml", "PC", "2", "0");
		Mp3List screen = open(mainScreen().get(), R.id.install_tv, "Morning Tech Talk", Mp3List.class);

		ListView list = episodes(screen, 3);
		// Names are compared in their stored form, with '_' where the sanitizer replaced a
		// character of the title.
		assertEquals("Tech Talk 12_ Phones", ((DownloadInfo) list.getItemAtPosition(0)).getName());
		assertEquals("Tech Talk 10_ Clouds", ((DownloadInfo) list.getItemAtPosition(2)).getName());
		// open brings the screen to the foreground, so the static flag must be set by now.
		assertTrue(Mp3List.isForeground);
	}

	@Test
	public void podcastOfTheNewListIsSubscribedOnceFromTheMenu() {
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.newlist_btn).performClick();
		ListView list = main.findViewById(R.id.podcast_new_ListView);
		// Waits on the row itself because the new list fills asynchronously; its position is then
		// looked up again once it is there.
		Wait.until("the new podcasts", () -> position(list, "Daily News Brief") > 0);
		int at = position(list, "Daily News Brief");
		list.performItemClick(null, at, at);
		Mp3List screen = next(main, Mp3List.class);
		episodes(screen, 3);
		// Opening a podcast from the new list makes its feed PodcastManager's current one, which
		// is the address the subscribe item later stores.
		assertEquals(FEEDS + "news-brief.xml", PodcastManager.getInstance().getCurrentFeedUrl());

		// Subscribes the open podcast; the stored row must carry both the title and the feed
		// address, with type PC.
		shadowOf(screen).clickMenuItem(Menu.FIRST + 2);
		assertTrue(Mp3List.rssAdded);
		assertEquals(1, count("select * from RSSLIST where rsstitle = ? and addr = ? and typerss = 'PC'",
				"Daily News Brief", FEEDS + "news-brief.xml"));

		// A second subscribe must be refused with the rssexisted toast and still leave a single
		// row for the title.
		shadowOf(screen).clickMenuItem(Menu.FIRST + 2);
		assertEquals(screen.getString(R.string.rssexisted), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("select * from RSSLIST where rsstitle = ?", "Daily News Brief"));
	}

	@Test
	public void feedThatIsNotThereShowsTheFailureMessage() {
		subscribe("Gone Podcast", FEEDS + "gone.xml", "PC", "2", "0");
		Mp3List screen = open(mainScreen().get(), R.id.install_tv, "Gone Podcast", Mp3List.class);

		// No list is awaited; the only outcome is the toast, compared with the app's own string so
		// the wording of any locale matches.
		Wait.until("the failure message", () -> screen.getString(R.string.faile_download_list).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void infoOfAFeedThatIsNotThereClosesItselfAndTapsMeanwhileDoNothing() {
		subscribe("Gone Podcast", FEEDS + "gone.xml", "PC", "2", "0");
		Mp3List screen = open(mainScreen().get(), R.id.install_tv, "Gone Podcast", Mp3List.class);
		// The info dialog shows a LoadingDialog on top while the feed is fetched, so the latest
		// dialog is the loading one and the info dialog is searched among all shown dialogs.
		shadowOf(screen).clickMenuItem(Menu.FIRST + 1);
		Dialog loading = ShadowDialog.getLatestDialog();
		Dialog info = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PodcastInfoDialog).findFirst().get();
		assertTrue(loading instanceof LoadingDialog);

		loading.cancel(); // the user does not wait
		// These taps arrive while the info has nothing loaded; they must not throw or start
		// anything, and the dialog must still close by itself once the fetch fails.
		info.findViewById(R.id.t_email).performClick();
		info.findViewById(R.id.t_website).performClick();
		Wait.until("the info to close", () -> !info.isShowing());
	}

	/** Each episode shows its own publication time, afternoon and noon hours included. */
	@Test
	public void episodesShowTheTimeTheyWerePublished() throws Exception {
		File feed = new File(App.app().getFilesDir(), "timed.xml");
		// Written inline so the times are exact; the hours 15 and 12 are the ones a 12-hour
		// pattern such as hh would turn into 03 and an ambiguous 12.
		Files.write(feed.toPath(), ("<rss><channel><title>Timed Cast</title>\n"
				+ "<item><title>Afternoon</title>\n<enclosure url=\"http://media.example/media/p2.mp3\" type=\"audio/mpeg\"/>\n<pubDate>Fri, 12 Dec 2025 15:30:00 +0000</pubDate></item>\n"
				+ "<item><title>Noon</title>\n<enclosure url=\"http://media.example/media/p1.mp3\" type=\"audio/mpeg\"/>\n<pubDate>Thu, 11 Dec 2025 12:30:00 +0000</pubDate></item>\n"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		subscribe("Timed Cast", feed.toURI().toString(), "PC", "2", "0");
		ListView list = episodes(open(mainScreen().get(), R.id.install_tv, "Timed Cast", Mp3List.class), 2);

		// English locale so day and month names parse on any host; comparing parsed Date values
		// accepts any equivalent zone or spacing in the stored sort name.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		assertEquals(rfc822.parse("Fri, 12 Dec 2025 15:30:00 +0000"), rfc822.parse(((DownloadInfo) list.getItemAtPosition(0)).getSortName()));
		assertEquals(rfc822.parse("Thu, 11 Dec 2025 12:30:00 +0000"), rfc822.parse(((DownloadInfo) list.getItemAtPosition(1)).getSortName()));
	}

	/** An episode whose media file has a short extension is listed with the episodes after it. */
	@Test
	public void episodeWithAShortExtensionIsListedWithTheOthers() throws Exception {
		File feed = new File(App.app().getFilesDir(), "clips.xml");
		// writeFeed takes the channel title, then title and media path pairs, newest first; only
		// the middle item ends in .ts.
		App.writeFeed(feed, "Clip Cast", "Talk", "comedy-hour/ep2.mp3", "Clip", "clips/clip1.ts", "Older", "comedy-hour/ep1.mp3");
		subscribe("Clip Cast", feed.toURI().toString(), "PC", "2", "0");
		episodes(open(mainScreen().get(), R.id.install_tv, "Clip Cast", Mp3List.class), 3);
	}
}
