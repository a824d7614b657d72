/*
 * Tests the main screen's two ranking tabs and the title, episode and iTunes ranking screens under
 * Robolectric, with the Korean locale and a 4000dp-tall screen so every row of a page is laid out.
 * Each test goes through openMainScreen, pages a tab's ViewPager with page, finds a row by its
 * visible title and taps it with real touch events, then reads the started intent's MediaInfo
 * extra, the dialogs, the toasts or the backend's ad click counts. The ranking screens read the
 * static PodCastList.pendingItem and PodcastManager's state, which the tests also reset or change
 * directly, restoring baseUrl afterwards.
 */
package com.dorretra;

import static com.dorretra.App.backend;
import static com.dorretra.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.model.AppListItem;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.service.DownloadService;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The two ranking tabs of the main screen and the three ranking screens, in Korea (banners, comment room), against
 * the stand-in servers. A tall screen lays out every row of a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w360dp-h4000dp")
public class RankingTest {
	private static final String COMEDY = "Stand-in Comedy Hour";
	private static final String COMEDY_FEED = "http://media.example/feeds/comedy-hour.xml";
	/**
	 * The pager position at which both tabs list the comedy podcast.
	 */
	private static final int COMEDY_PAGE = 3;

	private final Application app = RuntimeEnvironment.getApplication();

	/** Each test gets a new data directory, but the app keeps its database and country code in statics: start as a new process. */
	@Before
	public void newProcess() {
		FreshProcess.start();
	}

	@Test
	public void itunesTabPagesCategoriesAndOpensTheEpisodeListOfARow() {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.itunesranking_btn).performClick();
		ViewGroup list = page(main, COMEDY_PAGE).findViewById(R.id.title_list_row);

		// The page label puts arrows on both sides of the category name.
		assertEquals("◀   " + main.getString(R.string.itunes_comedy) + "   ▶", text(main, R.id.tv_position));
		assertEquals(Color.rgb(0, 51, 102), ((ColorDrawable) main.findViewById(R.id.ll_itunes_comedy).getBackground()).getColor());
		tap(list, row(list, COMEDY));
		// The opened episode list carries the podcast's feed URL in its MediaInfo artist field.
		assertEquals(COMEDY_FEED, episodeListOf(started(main)).getArtist());
	}

	@Test
	public void trailingRowOfAnItunesPageOpensNothing() {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.itunesranking_btn).performClick();
		ViewGroup list = page(main, COMEDY_PAGE).findViewById(R.id.title_list_row);
		row(list, COMEDY);

		// The trailing row, the last child of the list.
		tap(list, list.getChildAt(list.getChildCount() - 1));
		// Two seconds gives any delayed screen start or dialog time to appear before the test
		// asserts that none did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void ownRankingTabOpensARowPagesToTheEndAndOpensTheCommentRoom() {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.rpranking_btn).performClick();
		ViewGroup rows = page(main, 0).findViewById(R.id.rv);

		tap(rows, row(rows, COMEDY));
		assertEquals(COMEDY_FEED, episodeListOf(started(main)).getArtist());
		// the second page (from row 50) comes back empty: the loading row gives way to the big empty row
		Wait.until("the end of the ranking", () -> rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.pb) == null);

		// The fixed header above the own ranking opens the comment room dialog.
		main.findViewById(R.id.ll_fixed_header).performClick();
		CommentDialog room = (CommentDialog) ShadowDialog.getLatestDialog();
		assertEquals("\t별빛공방  전체 채팅방", ((TextView) room.findViewById(R.id.podcast_title)).getText().toString());
	}

	@Test
	public void adRowsOfBothTabsReportTheirClickAndOpenTheirPodcast() {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.itunesranking_btn).performClick();
		ViewGroup list = page(main, 0).findViewById(R.id.title_list_row);
		// Each tab reports its ad click with its own click type.
		clickAd(main, list, "CB");

		main.findViewById(R.id.rpranking_btn).performClick();
		ViewGroup rows = page(main, 0).findViewById(R.id.rv);
		clickAd(main, rows, "CA");
	}

	/** The episode ranking names, for each podcast, the episode the app uploaded a score for (here a download's). */
	@Test
	public void rankingScreensShowTheCategoryPickedOnTheMainScreenAndOpenTheInfoScreen() throws Exception {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.rpranking_btn).performClick();
		ViewGroup rows = page(main, COMEDY_PAGE).findViewById(R.id.rv);
		tap(rows, row(rows, COMEDY));
		ListView episodes = App.start(Mp3List.class, started(main)).findViewById(R.id.Mp3ListView);
		// The list fills in asynchronously, so the test waits for the adapter and all three
		// episodes.
		Wait.until("the episodes", () -> episodes.getAdapter() != null && episodes.getCount() == 3);
		// The second episode, whose name the episode ranking must show later.
		episodes.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.server_downbtn).performClick();
		int before = App.score("KR", COMEDY);
		// Building the download service from its intent runs the download, and with it the score
		// upload.
		Robolectric.buildService(DownloadService.class, App.nextService(DownloadService.class)).create();
		Wait.until("the download score", () -> App.score("KR", COMEDY) > before);

		// true: the title and episode screens show a date range, and the iTunes screen does not.
		openComedyFrom(TitleRankingActivity.class, R.id.title_list_row, true);
		View row = openComedyFrom(EpisodeRankingActivity.class, R.id.episode_list_row, true);
		assertEquals(((DownloadInfo) episodes.getItemAtPosition(1)).getName(), text(row, R.id.episode_title));

		main.findViewById(R.id.itunesranking_btn).performClick();
		page(main, COMEDY_PAGE);
		openComedyFrom(ItunesRankingActivity.class, R.id.title_list_row, false);
	}

	/** A scrolled list hands the trailing row a row view that showed the ad or a podcast: it shows neither. */
	@Test
	public void trailingRowInAReusedRowViewShowsNothingOfTheOldRow() {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.itunesranking_btn).performClick();
		ListView list = page(main, 0).findViewById(R.id.title_list_row);
		Wait.until("the ad row", () -> list.getChildCount() > 1 && list.getChildAt(0).findViewById(R.id.row).isShown());
		int last = list.getCount() - 1;

		// Passing the ad row's view as convertView imitates a scrolled list reusing that row for
		// the trailing position.
		View row = list.getAdapter().getView(last, list.getChildAt(0), list);
		assertEquals(View.GONE, row.findViewById(R.id.row).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.rowTop).getVisibility());

		// Reuses a podcast row the same way; tapping its wall_id must open no dialog.
		row = list.getAdapter().getView(last, row(list, COMEDY), list);
		row.findViewById(R.id.wall_id).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The start screen (in Korea it loads the banners and waits for a tap), then the main screen it starts. */
	private PodCastList openMainScreen() {
		// setup() creates, starts and resumes the start screen.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup().get();
		Intent main = shadowOf(start).getNextStartedActivity();
		if (main == null) {
			// The banners are loaded once the random ad is a sponsored one.
			Wait.until("the banners", () -> PodcastManager.getInstance().getRandomAd().viewType == AppListItem.TYPE_SPONSORED);
			start.findViewById(R.id.log_background).performClick();
			main = shadowOf(start).getNextStartedActivity();
		}
		// visible() attaches the window so views are measured, which tap needs for its
		// coordinates.
		return Robolectric.buildActivity(PodCastList.class, main).setup().visible().get();
	}

	/** Pages the tab's pager to position as a swipe does, and gives that page's view. */
	private static View page(PodCastList main, int position) {
		// Runs pending fragment work first so the pager and its adapter exist.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = main.findViewById(R.id.frameBottom).findViewById(R.id.viewPager);
		pager.setCurrentItem(position);
		// For a position already created, instantiateItem gives back the existing fragment, so
		// this returns the page shown and not a new one.
		return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position)).getView();
	}

	private static View row(ViewGroup list, String title) {
		Wait.until(title + " listed", () -> find(list, title) != null);
		return find(list, title);
	}

	private static View find(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.title);
			// isShown skips title views hidden in reused rows, such as the trailing row's.
			if (t != null && t.isShown() && title.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** A finger tap on a row of the list. */
	private static void tap(ViewGroup list, View row) {
		// The row's left and top are relative to the list, the coordinate space dispatchTouchEvent
		// expects.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN 50 ms later at the same point, so the list sees a tap and not a long
		// press or a scroll.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static Intent started(Activity from) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps it for the
		// caller.
		Wait.until("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static MediaInfo episodeListOf(Intent intent) {
		assertEquals(Mp3List.class.getName(), intent.getComponent().getClassName());
		return intent.getParcelableExtra("MyClass");
	}

	/** The first row of the list is a banner ad: a tap opens its podcast and adds one to the stand-in's click count. */
	private void clickAd(PodCastList main, ViewGroup list, String clickType) {
		Wait.until("the ad row", () -> list.getChildCount() > 1 && list.getChildAt(0).findViewById(R.id.row).isShown());
		// Read before the tap; the report is sent asynchronously, so the wait below polls for it.
		int before = adClicks(clickType);
		tap(list, list.getChildAt(0));
		assertTrue(episodeListOf(started(main)).getArtist().startsWith("http://media.example/feeds/"));
		Wait.until(clickType + " click counted", () -> adClicks(clickType) > before);
	}

	/** The stand-in's click counts this hour of the Korean banners (count 0 reads a count without adding). */
	private int adClicks(String clickType) {
		int sum = 0;
		// Sums both banners, since either may be the one shown first.
		for (String banner : new String[] {"쥐약 라디오", COMEDY}) {
			try {
				sum += new JSONObject(backend("mergeAdvertismentLog", "podcastTitle", banner, "countryCode", "KR",
						"date", PodcastManager.getInstance().getCurrentHour(), "clickType", clickType, "count", "0")).getInt("count");
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		}
		return sum;
	}

	/** The screen (registered, started as the manifest names it) shows the pending category's ranking; a row opens the info screen. */
	private View openComedyFrom(Class<? extends Activity> screen, int listId, boolean dated) throws Exception {
		// Throws NameNotFoundException if the screen is not declared in the manifest.
		app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0);
		Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().visible().get();
		ViewGroup list = activity.findViewById(listId);
		View row = row(list, COMEDY);

		// The header shows the pending category's title.
		assertEquals("\tComedy1", text(activity, R.id.ranking_top));
		assertEquals(dated, text(activity, R.id.ranking_title).contains("   TO   "));
		tap(list, row);
		assertEquals(IndivitualPodcastInfoActivity.class.getName(), started(activity).getComponent().getClassName());
		// Tapping the row also makes the podcast's feed the current one.
		assertEquals(COMEDY_FEED, PodcastManager.getInstance().getCurrentFeedUrl());
		return row;
	}

	/** A page the pager builds again (after paging three pages away and back) lists its rows once, with one trailing row. */
	@Test
	public void itunesPageBuiltAgainListsItsRowsOnce() {
		PodCastList main = openMainScreen();
		main.findViewById(R.id.itunesranking_btn).performClick();
		ListView list = page(main, COMEDY_PAGE).findViewById(R.id.title_list_row);
		row(list, COMEDY);
		int rows = list.getCount();

		// Paging three pages away lets the pager drop the comedy page's fragment, so paging back
		// builds it again.
		page(main, 0);
		ListView again = page(main, COMEDY_PAGE).findViewById(R.id.title_list_row);
		row(again, COMEDY);
		assertEquals(rows, again.getCount());
	}

	/** A tapped row whose lookup cannot reach the backend closes the loading dialog with a message, in both tabs. */
	@Test
	public void rowWhoseLookupFailsClosesTheLoadingDialogWithAMessage() {
		PodCastList main = openMainScreen();
		// Saved so the finally block restores it even if an assertion fails.
		String backend = PodcastManager.baseUrl;
		try {
			for (int tab : new int[] {R.id.itunesranking_btn, R.id.rpranking_btn}) {
				// Set back each time so the list loads before the host is broken for the tap.
				PodcastManager.baseUrl = backend;
				main.findViewById(tab).performClick();
				ViewGroup list = page(main, COMEDY_PAGE).findViewById(tab == R.id.rpranking_btn ? R.id.rv : R.id.title_list_row);
				View comedy = row(list, COMEDY);
				// An unreachable host makes the row's lookup fail.
				PodcastManager.baseUrl = "http://unknown-host.example/";
				// Clears the previous tab's toast so it cannot satisfy this tab's wait.
				ShadowToast.reset();

				tap(list, comedy);
				Wait.until("the message", () -> "connection Error".equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		} finally {
			PodcastManager.baseUrl = backend;
		}
	}

	/**
	 * A ranking screen without a pending category (as the host makes it again in a new process) or whose list does not
	 * download shows the failure and stays, empty, and the app goes on.
	 */
	@Test
	public void rankingScreensWithoutAListShowTheFailureAndStayEmpty() {
		// With no pending category, both screens have nothing to load.
		PodCastList.pendingItem = null;
		showsTheFailureAndStays(TitleRankingActivity.class);
		showsTheFailureAndStays(ItunesRankingActivity.class);

		PodCastList.pendingItem = new MediaInfo();
		PodCastList.pendingItem.setTitle("Comedy1");
		PodCastList.pendingItem.setUrl("https://itunes.apple.com/kr/rss/toppodcasts/xml"); // the stand-in has no such list
		showsTheFailureAndStays(ItunesRankingActivity.class);
	}

	private void showsTheFailureAndStays(Class<? extends Activity> screen) {
		Activity[] shown = new Activity[1];
		ShadowToast.reset();
		assertEquals(-1, App.exitStatusOf(() -> {
			shown[0] = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
			Wait.until("the failure", () -> app.getString(R.string.faile_download_list).equals(ShadowToast.getTextOfLatestToast())
					&& !ShadowDialog.getLatestDialog().isShowing());
		}));
		// The screen neither closes nor gets an adapter after the failure.
		assertFalse(shown[0].isFinishing());
		assertNull(((ListView) shown[0].findViewById(R.id.title_list_row)).getAdapter());
	}
}
