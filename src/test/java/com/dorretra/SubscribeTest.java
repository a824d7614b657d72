/*
 * Walks the ways a subscription enters or leaves RSSLIST from the main screen: typing an address,
 * adding YouTube keyword or user feeds, picking from suggested lists, choosing a country, deleting
 * by long press and reordering in sort mode. Each test starts a fresh process and drives
 * PodCastList and the screens it starts through the helpers at the end. It checks results with
 * rows over the database and position over the visible list. Dialogs are reached through
 * Robolectric's latest-dialog shadows, so each helper has to run right after the click that shows
 * its dialog.
 */
package com.dorretra;

import static com.dorretra.App.exitStatusOf;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.next;
import static com.dorretra.App.open;
import static com.dorretra.App.position;
import static com.dorretra.App.property;
import static com.dorretra.App.rows;
import static com.dorretra.App.score;
import static com.dorretra.App.subscribe;
import static com.dorretra.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dorretra.config.PodcastManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.RadioItem;
import com.dorretra.model.SortableItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

	/**
	 * The address prefix shared by the feeds these tests subscribe to.
	 */
	private static final String FEEDS = "http://media.example/feeds/";

	/**
	 * The application, used to read the expected toast strings.
	 */
	private Application app;

	@Before
	public void newProcess() {
		FreshProcess.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void podcastAddedByAddressShowsItsChannelAndJoinsTheUserTab() {
		// The controller is kept so the main screen can be paused and resumed after the info
		// screen closes.
		ActivityController<PodCastList> controller = mainScreen();
		PodCastList main = controller.get();
		// The podcast's US score before the add, used to measure the increase the add causes.
		int before = score("US", "Morning Tech Talk");
		IndivitualPodcastInfoActivity info = addByAddress(main, FEEDS + "tech-talk.xml");

		// The channel details and the four episodes fill in asynchronously, and the wait needs
		// both.
		Wait.until("the channel and its episodes", () -> text(info, R.id.t_name).equals("Morning Tech Talk")
				&& ((ListView) info.findViewById(R.id.lv_episode)).getCount() == 4);
		assertEquals("Alex Kim", text(info, R.id.t_author));
		assertEquals("Technology", text(info, R.id.t_category));
		assertEquals("tech-talk@media.example", text(info, R.id.t_email));
		assertEquals("Ten minutes of tech news each morning.", text(info, R.id.t_desc));
		assertEquals("Tech Talk 12_ Phones", ((DownloadInfo) ((ListView) info.findViewById(R.id.lv_episode)).getItemAtPosition(1)).getName());
		// The cover counts as loaded when its address appears under any size key in the image
		// memory cache.
		Wait.until("the cover", () -> !MemoryCacheUtils.findCachedBitmapsForImageUri("http://media.example/img/tech-talk.png",
				ImageLoader.getInstance().getMemoryCache()).isEmpty());

		// A second add of the same feed is refused with rssexisted and leaves a single row.
		info.findViewById(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.btn_add).performClick();
		assertEquals(app.getString(R.string.rssexisted), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Morning Tech Talk|Alex Kim|" + FEEDS + "tech-talk.xml|PC|http://media.example/img/tech-talk.png"),
				rows("select rsstitle, rsssubtitle, addr, typerss, column2 from RSSLIST"));
		// addPlus and podcasttocoutryinsert each count 1 in the backend's ranking of the country
		Wait.until("the backend reports", () -> score("US", "Morning Tech Talk") >= before + 2);

		// After the close and the pause and resume, the added marker shows and the user tab lists
		// the podcast below its header row at position 0.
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
		// Three inputs are refused in three ways. An empty field keeps the dialog open. An address
		// without http gives err_nothttp and starts nothing. An address that is no feed opens the
		// info screen, which closes itself and stores nothing.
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
	public void youtubeFeedsAddedByKeywordAndUserAreStored() {
		PodCastList main = mainScreen().get();
		// The showing tab's "Subscribe YouTube" row opens the screen for adding YouTube feeds.
		AddYouTubeList suggestions = open(main, R.id.showing_btn, "Subscribe YouTube", AddYouTubeList.class);

		// A keyword feed drops the space from its title, turns it into + in the videos/-/ address
		// and gets type 2; a user feed points at users/<name>/uploads and gets type 5.
		addYouTube(suggestions, false, "Standin Cooking");
		addYouTube(suggestions, true, "standinmusic");
		// Ordered by title so the two rows always compare in the same order.
		assertEquals(List.of("YouTube:StandinCooking|http://gdata.youtube.com/feeds/base/videos/-/Standin+Cooking"
						+ "?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2|UT|2",
				"YouTube:standinmusic|http://gdata.youtube.com/feeds/base/users/standinmusic/uploads|UT|5"),
				rows("select rsstitle, addr, typerss, videotype from RSSLIST order by rsstitle"));
	}

	@Test
	public void suggestedPodcastsOfTheCountryFilterByCategoryAndAddThePick() {
		PodCastList main = mainScreen().get();
		// The install tab's "Sort" row opens the suggested podcasts of the current country, which
		// is the US here.
		AddPodcastList suggestions = open(main, R.id.install_tv, "Sort", AddPodcastList.class);
		ListView list = suggestions.findViewById(R.id.addrss_list_row);
		Wait.until("the suggested podcasts", () -> suggested(list).contains("History Lessons"));
		assertFalse(suggested(list).contains("쥐약 라디오")); // a KR podcast is not suggested in the US

		// The comedy category leaves one podcast. Picking it opens its info screen, and adding
		// stores it with video type 2 and columns3 0.
		suggestions.findViewById(R.id.category_comedybtn).performClick();
		assertEquals(List.of("Stand-in Comedy Hour"), suggested(list));
		list.performItemClick(null, 0, 0);
		IndivitualPodcastInfoActivity info = next(suggestions, IndivitualPodcastInfoActivity.class);
		Wait.until("the channel", () -> text(info, R.id.t_name).equals("Stand-in Comedy Hour"));
		info.findViewById(R.id.btn_add).performClick();
		assertEquals(List.of("Stand-in Comedy Hour|Jamie Park|" + FEEDS + "comedy-hour.xml|2|0"),
				rows("select rsstitle, rsssubtitle, addr, videotype, columns3 from RSSLIST"));
	}

	@Test
	public void suggestedListThatCannotBeFetchedClosesWithAMessage() {
		PodCastList main = mainScreen().get();
		// baseUrl is static, so it is restored in finally; otherwise later tests in the same JVM
		// would keep the unknown host.
		String backend = PodcastManager.baseUrl;
		PodcastManager.baseUrl = "http://unknown-host.example/";
		try {
			AddPodcastList suggestions = open(main, R.id.install_tv, "Sort", AddPodcastList.class);
			// An unreachable backend makes the screen close itself with the faile_download_list
			// toast.
			Wait.until("the screen to close", suggestions::isFinishing);
			assertEquals(app.getString(R.string.faile_download_list), ShadowToast.getTextOfLatestToast());
		} finally {
			PodcastManager.baseUrl = backend;
		}
	}

	@Test
	public void suggestedYouTubeChannelIsAddedWhenConfirmed() {
		PodCastList main = mainScreen().get();
		AddYouTubeList suggestions = open(main, R.id.showing_btn, "Subscribe YouTube", AddYouTubeList.class);
		ListView list = suggestions.findViewById(R.id.addrss_list_row);
		// Waits until both suggested channels are shown in this order.
		Wait.until("the suggested channels", () -> suggested(list).equals(List.of("Standin Cooking", "Standin Music")));

		// Picking the second channel asks for confirmation; the stored row gets StandinMusic's
		// keyword feed address and Music as its subtitle.
		list.performItemClick(null, 1, 1);
		confirm();
		assertEquals(List.of("YouTube:Standin Music|http://gdata.youtube.com/feeds/base/videos/-/StandinMusic"
						+ "?orderby=published&alt=rss&client=ytapi-youtube-rss-redirect&v=2|UT|Music"),
				rows("select rsstitle, addr, typerss, rsssubtitle from RSSLIST"));
	}

	@Test
	public void pickedCountryIsStoredAndTheAppRestarts() {
		PodCastList main = mainScreen().get();
		// The new tab has to be shown, and the looper idled, before its country row can be tapped.
		main.findViewById(R.id.newlist_btn).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.ll_country).performClick();
		CountryListActivity countries = next(main, CountryListActivity.class);
		ListView list = countries.findViewById(R.id.country_row);
		// Waits for the three countries the list loads.
		Wait.until("the countries", () -> list.getCount() == 3);

		// Searches for JP by key instead of assuming its row.
		int japan = 0;
		while (!"JP".equals(((SortableItem) list.getItemAtPosition(japan)).getKey())) {
			japan++;
		}
		// Copied into a final local so the lambda can capture it.
		final int picked = japan;
		// Picking a country ends with status 0 from exitStatusOf, and JP is stored as
		// list_contry_code.
		assertEquals(0, exitStatusOf(() -> list.performItemClick(null, picked, picked)));
		assertEquals("JP", property("list_contry_code"));
	}

	@Test
	public void longPressDeletesASubscription() {
		// The last two arguments are null here, unlike the typed subscriptions elsewhere.
		subscribe("Daily News Brief", FEEDS + "news-brief.xml", "PC", null, null);
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.install_tv).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		int at = position(list, "Daily News Brief");

		// the header row above it is no subscription: a long press on it asks nothing
		int header = position(list, "Sort");
		// The header row is found by its "Sort" label; the listener returns false for it and shows
		// no dialog.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, header, header));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A long press on the subscription asks for confirmation; once confirmed, the row leaves
		// both RSSLIST and the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		confirm();
		assertEquals(List.of(), rows("select rsstitle from RSSLIST"));
		assertEquals(-1, position(list, "Daily News Brief"));
	}

	@Test
	public void sortModeMovesASubscriptionUpAndStoresTheOrder() {
		// Starts with History Lessons above Morning Tech Talk, both below the header row at child
		// 0.
		PodCastList main = sortMode();
		ListView list = main.findViewById(R.id.podcast_ListView);

		list.getChildAt(1).findViewById(R.id.tv_sort_up).performClick(); // the first row cannot move up
		// Child 2 is Morning Tech Talk. Moving it up swaps the two, and the new order is stored in
		// sort_value as the zero-padded strings 01 and 02.
		list.getChildAt(2).findViewById(R.id.tv_sort_up).performClick();
		assertEquals(List.of("Morning Tech Talk|01", "History Lessons|02"), rows("select rsstitle, sort_value from RSSLIST order by sort_value"));
		// Reopening the tab reads the stored order back.
		main.findViewById(R.id.install_tv).performClick();
		assertTrue(position(list, "Morning Tech Talk") < position(list, "History Lessons"));
	}

	@Test
	public void longPressInSortModeDeletesTheSubscription() {
		PodCastList main = sortMode();
		ListView list = main.findViewById(R.id.podcast_ListView);

		// A long press deletes the same way in sort mode, and only History Lessons goes.
		int at = position(list, "History Lessons");
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		confirm();
		assertEquals(List.of("Morning Tech Talk"), rows("select rsstitle from RSSLIST"));
		main.findViewById(R.id.install_tv).performClick();
		assertEquals(-1, position(list, "History Lessons"));
	}

	// ---- the app's own way there

	/** The user tab in sort mode, with two subscriptions. */
	private static PodCastList sortMode() {
		// History Lessons is added first, which places it above Morning Tech Talk in the list.
		subscribe("History Lessons", FEEDS + "history-lessons.xml", "PC", null, null);
		subscribe("Morning Tech Talk", FEEDS + "tech-talk.xml", "PC", null, null);
		PodCastList main = mainScreen().get();
		main.findViewById(R.id.install_tv).performClick();
		ListView list = main.findViewById(R.id.podcast_ListView);
		// The looper is idled so the rows are laid out before child 0, the header, is used; its
		// sort control asks for confirmation before entering sort mode.
		ShadowLooper.idleMainLooper();
		list.getChildAt(0).findViewById(R.id.ll_sort).performClick();
		confirm();
		return main;
	}

	/** The add-by-address dialog, from the new tab's header. */
	private static Dialog addDialog(PodCastList main) {
		// The new tab's header must be shown and laid out before its add button exists.
		main.findViewById(R.id.newlist_btn).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.user_addbtn).performClick();
		// The latest dialog is the one the add button just opened.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the address into the add dialog and returns the info screen that the add button
	 * starts.
	 */
	private static IndivitualPodcastInfoActivity addByAddress(PodCastList main, String address) {
		Dialog dialog = addDialog(main);
		((EditText) dialog.findViewById(R.id.edittext)).setText(address);
		dialog.findViewById(R.id.btn_add).performClick();
		return next(main, IndivitualPodcastInfoActivity.class);
	}

	/**
	 * When user is true the channel radio button is chosen, otherwise the keyword one; the dialog
	 * must close after the add.
	 */
	private static void addYouTube(AddYouTubeList screen, boolean user, String name) {
		screen.findViewById(R.id.youtube_addbtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(user ? R.id.radio_channel : R.id.radio_word)).setChecked(true);
		((EditText) dialog.findViewById(R.id.edittext)).setText(name);
		dialog.findViewById(R.id.add_youtube_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Presses the positive button on the newest alert dialog and idles the looper so the work it
	 * queues runs before the caller checks.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// ---- what the user sees

	private static List<String> suggested(ListView list) {
		// Reads each row's title as a RadioItem; while the adapter is not yet set the result is an
		// empty list, so the waits can poll before loading ends.
		List<String> titles = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			titles.add(((RadioItem) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}
}
