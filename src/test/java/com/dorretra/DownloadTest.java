/*
 * Tests the download paths under Robolectric. Episodes are queued from Mp3List's choice dialog, a
 * service is then built by hand from the intent that nextService returns, and results are read
 * back from the DOWNLOADED table, the files under media_dir and PodcastManager's channel list,
 * which holds the queue. Robolectric only records started services, so each test calls create()
 * itself. The work then runs on background threads and main-looper posts, which Wait.until, await
 * and idleMainLooper wait for or run. Helpers find rows by name prefix, build row views straight
 * from the adapter and look up a title's stored file path.
 */
package com.dorretra;

import static com.dorretra.App.await;
import static com.dorretra.App.count;
import static com.dorretra.App.db;
import static com.dorretra.App.drainServices;
import static com.dorretra.App.handlesOn;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.nextService;
import static com.dorretra.App.notifications;
import static com.dorretra.App.saveDownload;
import static com.dorretra.App.score;
import static com.dorretra.App.subscribe;
import static com.dorretra.App.value;
import static com.dorretra.App.writeFeed;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.model.DownloadInfo;
import com.dorretra.service.DownloadObserverService;
import com.dorretra.service.DownloadService;
import com.dorretra.service.MusicService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Downloads: the download choice from an episode of Mp3List, DownloadService with its
 * Range resume, notification and download score, DownloadQueueActivity, auto-download through
 * DownloadObserverService, the downloaded list (Mp3ListForDownloaded) and a download the stand-in
 * answers with 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Most tests use this subscription. The tests expect its episodes to appear as "Episode 1_
	 * Hello", "Episode 2_ Office Life" and "Episode 3_ Holiday Jokes".
	 */
	static final String COMEDY = "Stand-in Comedy Hour";
	static final String COMEDY_FEED = "http://media.example/feeds/comedy-hour.xml";

	private Application app;

	@Before
	public void setUp() {
		FreshProcess.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void episodeDownloadShowsSizeResumesIntoPodcastFolderAndScores() throws Exception {
		int scoreBefore = score("US", COMEDY); // the device's country under Robolectric
		Mp3List list = openEpisodes(COMEDY, COMEDY_FEED, 3, "y");
		ListView rows = list.findViewById(R.id.Mp3ListView);
		// Tapping an episode opens the choice dialog that the following lines read.
		int pos = clickRow(rows, "Episode 3");
		DownloadInfo track = (DownloadInfo) rows.getItemAtPosition(pos);

		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView size = dialog.findViewById(R.id.tvSize);
		Wait.until("the size from HEAD", () -> size.getVisibility() == View.VISIBLE);
		assertEquals("0MB", size.getText().toString()); // 62,550 bytes in whole megabytes

		// An earlier, stopped attempt left the first 20,000 bytes in the temporary file.
		byte[] media = get("http://media.example/media/comedy-hour/ep3.mp3");
		File folder = new File(AppSettings.getInstance(app).getSetting("media_dir") + track.getDescription());
		// mkdirs must create the folder, so it must not exist yet. The folder is media_dir
		// followed by the track's description.
		assertTrue(folder.mkdirs());
		// The temporary name comes from the same buildTruncatedName call with a ".tmp" suffix, so
		// the service should find this partial file and fetch only the bytes after 20,000.
		try (OutputStream out = new FileOutputStream(new File(folder, PodcastManager.getInstance()
				.buildTruncatedName(track.getDescription(), "ep3", track.getName() + ".tmp", ".tmp")))) {
			out.write(media, 0, 20000);
		}

		// Queuing the episode changes the row's subtitle to the "indownloader" text.
		dialog.findViewById(R.id.server_downbtn).performClick();
		assertEquals(app.getString(R.string.indownloader), subtitle(rows, pos));

		Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create();
		String path = await("the DOWNLOADED row", () -> downloaded(track.getName()));
		// The final file sits in the podcast folder, has exactly the episode's bytes (the 20,000
		// kept plus the rest), and is the folder's only file, so no .tmp is left beside it.
		assertEquals(folder, new File(path).getParentFile());
		assertArrayEquals(media, Files.readAllBytes(new File(path).toPath()));
		assertEquals(1, folder.list().length);
		// The finished download leaves the queue empty.
		assertTrue(PodcastManager.getInstance().getChannels().isEmpty());
		Wait.until("the download score", () -> score("US", COMEDY) >= scoreBefore + 2); // computeRating("0:25:00")
	}

	@Test
	public void choiceDialogObeysStreamingFlagAndCancels() throws Exception {
		// The streaming flag is written to RSSLIST's column1 by openEpisodes.
		Mp3List list = openEpisodes(COMEDY, COMEDY_FEED, 3, "o"); // "o": streaming only
		ListView rows = list.findViewById(R.id.Mp3ListView);

		clickRow(rows, "Episode 1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With streaming only, the download button is hidden, and cancelling queues nothing.
		assertEquals(View.GONE, dialog.findViewById(R.id.server_downbtn).getVisibility());
		dialog.findViewById(R.id.download_cancel_btn).performClick();
		assertTrue(PodcastManager.getInstance().getChannels().isEmpty());
	}

	@Test
	public void queueScreenListsStopsRemovesAndResumes() throws Exception {
		Mp3List list = openEpisodes(COMEDY, COMEDY_FEED, 3, "y");
		ListView rows = list.findViewById(R.id.Mp3ListView);
		// Queues Episode 2 first and then Episode 1, so the queue screen lists them in that order.
		for (String name : new String[] { "Episode 2", "Episode 1" }) {
			clickRow(rows, name);
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.server_downbtn).performClick();
		}

		Activity queue = Robolectric.buildActivity(DownloadQueueActivity.class, new Intent(app, DownloadQueueActivity.class)).setup().get();
		ListView queued = queue.findViewById(R.id.addrss_list_row);
		Wait.until("the queue listed", () -> queued.getAdapter() != null && queued.getAdapter().getCount() == 2);
		assertEquals(COMEDY, ((TextView) queued.getAdapter().getView(1, null, queued).findViewById(R.id.podcast_title)).getText().toString());

		// Drains the service starts recorded while queuing, so the null check after the removal
		// only sees starts made after this point.
		drainServices();
		// While the service runs, this button stops it; the second press further down starts it
		// again.
		queue.findViewById(R.id.stopbtn).performClick();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Removing the waiting episode frees it to be queued again from the episode list.
		queued.performItemClick(queued.getAdapter().getView(1, null, queued), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the refresh posted by the confirmation before the count is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, queued.getAdapter().getCount());
		assertEquals(null, shadowOf(app).getNextStartedService()); // still paused
		int pos = clickRow(rows, "Episode 1");
		ShadowDialog.getLatestDialog().findViewById(R.id.server_downbtn).performClick();
		// Episode 1 could be queued again, so the queue is back to two entries.
		assertEquals(2, PodcastManager.getInstance().getChannels().size());
		assertEquals(app.getString(R.string.indownloader), subtitle(rows, pos));

		queue.findViewById(R.id.stopbtn).performClick();
		Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create();
		Wait.until("both downloads", () -> downloaded("Episode 2_ Office Life") != null && downloaded("Episode 1_ Hello") != null);
		// One idle second lets the queue screen close itself once both downloads have finished.
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertTrue(queue.isFinishing());
	}

	@Test
	public void autoDownloadOnWifiFetchesNewestUnplayedEpisodes() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is reported, which auto-download is expected to need.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		subscribe(COMEDY, COMEDY_FEED, "PC", "2", "0");
		ContentValues played = new ContentValues(); // the newest episode was already heard
		played.put("podtitle", COMEDY);
		played.put("filetitle", "Episode 3_ Holiday Jokes");
		played.put("playflag", "Y");
		// A TIMER row with playflag "Y" marks Episode 3 as already played.
		db().insert("TIMER", null, played);

		Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.autodownload_checkbox).performClick();
		((EditText) setup.findViewById(R.id.download_cnt)).setText("2");
		// Turning auto-download on with a count of 2 and saving starts DownloadObserverService,
		// whose recorded start is built below.
		setup.findViewById(R.id.save_btn).performClick();

		Robolectric.buildService(DownloadObserverService.class, nextService(DownloadObserverService.class)).create();
		ShadowLooper.idleMainLooper(6, SECONDS); // first pass, which waits 30 s before each feed
		Intent download = nextService(DownloadService.class, 60);
		// Only one entry is queued: the count of 2 picks the newest two episodes, 3 and 2, and
		// Episode 3 is dropped as played, so Episode 1 is never considered.
		assertEquals(1, PodcastManager.getInstance().getChannels().size());
		Robolectric.buildService(DownloadService.class, download).create();
		Wait.until("the DOWNLOADED row", () -> downloaded("Episode 2_ Office Life") != null);
		assertEquals(null, downloaded("Episode 3_ Holiday Jokes"));
	}

	@Test
	public void downloadedListPlaysDeletesAndHandsBooksAndVideosToOtherApps() throws Exception {
		String mp3 = saveDownload(COMEDY, "Episode 2_ Office Life", COMEDY + "_Episode 2_ Office Life.mp3");
		String epub = saveDownload("Book Cast", "Chapter 1", "Book Cast_Chapter 1.epub");
		String mp4 = saveDownload("Video Cast", "Clip 1", "Video Cast_Clip 1.mp4");
		saveDownload("Gone Cast", "Lost", "Gone Cast_Lost.mp3");
		// The file behind the Gone Cast row is deleted, so the list is expected to drop that row
		// and its DOWNLOADED entry; 4 saved minus 1 leaves 3 rows.
		new File(AppSettings.getInstance(app).getSetting("media_dir") + "Gone Cast/Gone Cast_Lost.mp3").delete();
		// Registering a 60,000 ms duration for the mp3 lets ShadowMediaPlayer prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(60000, 0));

		Activity downloads = Robolectric.buildActivity(Mp3ListForDownloaded.class, new Intent(app, Mp3ListForDownloaded.class)).setup().get();
		ListView rows = downloads.findViewById(R.id.Mp3ListView);
		Wait.until("the downloaded files", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		assertEquals(0, count("select * from DOWNLOADED where podtitle = 'Gone Cast'"));

		clickRow(rows, "Chapter 1");
		// The book and the video are handed to other apps through ACTION_VIEW intents that carry
		// the stored file paths, and the epub also carries its MIME type.
		Intent book = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, book.getAction());
		assertEquals("application/epub+zip", book.getType());
		assertEquals(epub, book.getData().getPath());

		clickRow(rows, "Clip 1");
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(mp4, video.getData().getPath());

		clickRow(rows, "Episode 2_ Office Life");
		// An mp3 row starts MusicService instead; startCommand delivers the recorded intent, and
		// the player's data source must be the downloaded file.
		Robolectric.buildService(MusicService.class, nextService(MusicService.class)).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(10, MILLISECONDS);
		Wait.until("the file playing", () -> MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(mp3), shadowOf(MusicService.mediaPlayer).getDataSource());

		int pos = rowOf(rows, "Episode 2_ Office Life");
		// the press is consumed, so the tap does not also play the row
		assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(pos, null, rows), pos, pos));
		// Confirming the long-press dialog deletes both the row and the file on disk.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("the list without the deleted file", () -> rows.getAdapter().getCount() == 2);
		assertFalse(new File(mp3).exists());
	}

	@Test
	public void downloadAnswered404IsDroppedWithoutRetryAndTheQueueGoesOnAndStops() throws Exception {
		File feed = new File(RuntimeEnvironment.getTempDirectory().create("feed").toFile(), "lost.xml");
		// The feed's middle item points to nothing.mp3, which the server answers with 404. The
		// items before and after it use real episode files.
		writeFeed(feed, "Lost Cast", "Before", "comedy-hour/ep1.mp3", "Gone", "nothing.mp3", "After", "comedy-hour/ep2.mp3");
		Mp3List list = openEpisodes("Lost Cast", feed.toURI().toString(), 3, "y");
		ListView rows = list.findViewById(R.id.Mp3ListView);
		for (String name : new String[] { "Before", "Gone", "After" }) {
			clickRow(rows, name);
			ShadowDialog.getLatestDialog().findViewById(R.id.server_downbtn).performClick();
		}

		// the host holds the first download back until the status notification's first refresh
		List<Runnable> held = new ArrayList<>();
		// The executor is swapped for one that only collects tasks, so the download cannot start
		// until the notification has been checked.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		DownloadService service = Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create().get();
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		// The notification with id 2 is the download status; its title is the "downloader" string
		// and tapping it opens DownloadQueueActivity.
		Notification notification = notifications().getNotification(2);
		assertEquals(app.getString(R.string.downloader), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(DownloadQueueActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		ShadowPausedAsyncTask.reset();
		// The held tasks run in their original order on the normal serial executor once the
		// override is reset.
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);

		Wait.until("the service to stop itself", () -> shadowOf(service).isStoppedBySelf());
		assertTrue(PodcastManager.getInstance().getChannels().isEmpty());
		// Only "Before" and "After" get DOWNLOADED rows, and "Gone" is neither stored nor retried.
		assertEquals(2, count("select * from DOWNLOADED"));
		assertEquals(null, downloaded("Gone"));
		File folder = new File(AppSettings.getInstance(app).getSetting("media_dir") + "Lost Cast");
		// File.length() is 0 both for an empty file and for a missing one, so either outcome
		// passes.
		assertEquals(0, new File(folder, "Lost Cast_Gone.tmp").length());
		assertTrue(new File(downloaded("After")).exists());
		// The dropped episode's row no longer shows the "indownloader" subtitle.
		assertFalse(app.getString(R.string.indownloader).equals(subtitle(rows, rowOf(rows, "Gone"))));
		ShadowLooper.idleMainLooper(1, SECONDS);
		// A second after the service stops, the status notification is gone.
		assertEquals(null, notifications().getNotification(2));
	}

	// ---------------------------------------------------------------- helpers

	/** Mp3List as the main screen's row opens a subscription with the given streaming flag (RSSLIST's column1). */
	private Mp3List openEpisodes(String title, String feed, int episodes, String streaming) {
		subscribe(title, feed, "PC", "2", "0");
		// The streaming flag is written directly into RSSLIST after subscribing: "y" allows
		// downloads, and "o" means streaming only.
		db().execSQL("update RSSLIST set column1 = ? where rsstitle = ?", new Object[] { streaming, title });
		Mp3List list = App.open(mainScreen().get(), R.id.install_tv, title, Mp3List.class);
		ListView rows = list.findViewById(R.id.Mp3ListView);
		// Waiting for the exact episode count ensures the rows are loaded before any test taps
		// them.
		Wait.until("the episodes of " + title, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == episodes);
		return list;
	}

	private static int rowOf(ListView rows, String namePrefix) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((DownloadInfo) rows.getItemAtPosition(i)).getName().startsWith(namePrefix)) return i;
		}
		// fail throws, so the return below it is never reached.
		fail("no row " + namePrefix);
		return -1;
	}

	private static int clickRow(ListView rows, String namePrefix) {
		int i = rowOf(rows, namePrefix);
		// The row view, position and id are all passed as i, as a tap on that row would give.
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		return i;
	}

	private static String subtitle(ListView rows, int pos) {
		return ((TextView) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.subtitle)).getText().toString();
	}

	private static String downloaded(String fileTitle) {
		// Returns null until a DOWNLOADED row exists for that exact title.
		return value("select fileposition from DOWNLOADED where filetitle = ?", fileTitle);
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body into memory.
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadedListTappedTwiceThenLeftKeepsNoPlayerNorRefresh() throws Exception {
		saveDownload("Book Cast", "Chapter 1", "Book Cast_Chapter 1.epub");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener collects the shadow of every MediaPlayer the screen creates, so each one
		// can be checked after the screen is destroyed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<Mp3ListForDownloaded> screen = Robolectric.buildActivity(Mp3ListForDownloaded.class, new Intent(app, Mp3ListForDownloaded.class)).setup();
		ListView rows = screen.get().findViewById(R.id.Mp3ListView);
		Wait.until("the downloaded file", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		clickRow(rows, "Chapter 1");
		// Tapping the same row twice may create a second player, which must be released as well.
		clickRow(rows, "Chapter 1");

		// The handler is read before the screen is destroyed so that its queue can still be
		// checked afterwards.
		Handler progress = ReflectionHelpers.getField(screen.get(), "progressHandler");
		screen.pause().stop().destroy();
		// No what=0 message may remain after destroy, and every player must have reached END.
		assertFalse(progress.hasMessages(0));
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void autoDownloadQueuesAnEpisodeWithAShortExtensionAndClosesTheFeed() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File feed = new File(RuntimeEnvironment.getTempDirectory().create("feed").toFile(), "short.xml");
		// The second item's file ends in ".ts", a two-letter extension, and it must still be
		// queued under the name "Clip".
		writeFeed(feed, "Clip Cast", "Talk", "comedy-hour/ep2.mp3", "Clip", "clips/clip1.ts");
		subscribe("Clip Cast", feed.toURI().toString(), "PC", "2", "0");

		Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.autodownload_checkbox).performClick();
		((EditText) setup.findViewById(R.id.download_cnt)).setText("2");
		setup.findViewById(R.id.save_btn).performClick();

		Robolectric.buildService(DownloadObserverService.class, nextService(DownloadObserverService.class)).create();
		ShadowLooper.idleMainLooper(6, SECONDS);
		nextService(DownloadService.class, 60);
		Wait.until("both episodes queued", () -> PodcastManager.getInstance().getChannels().size() == 2);
		assertEquals("Clip", PodcastManager.getInstance().getChannels().get(1).getName());
		// handlesOn counts handles still open on the feed file; 0 means the feed was closed after
		// it was read.
		Wait.until("the feed closed", () -> handlesOn(feed) == 0);
	}

	@Test
	public void resumedDownloadsEndWithTheWholeFileAndHoldNotTheMainThread() throws Exception {
		// the part on disk is as long as the rest of the episode; the picture's server ignores Range
		File feed = new File(RuntimeEnvironment.getTempDirectory().create("feed").toFile(), "resume.xml");
		writeFeed(feed, "Resume Cast", "Half", "comedy-hour/ep3.mp3", "Cover", "art/cover.png");
		Mp3List list = openEpisodes("Resume Cast", feed.toURI().toString(), 2, "y");
		ListView rows = list.findViewById(R.id.Mp3ListView);
		File folder = new File(AppSettings.getInstance(app).getSetting("media_dir") + "Resume Cast");
		assertTrue(folder.mkdirs());
		String[] names = { "Half", "Cover" }, files = { "comedy-hour/ep3.mp3", "art/cover.png" };
		byte[][] media = new byte[2][];
		for (int i = 0; i < 2; i++) {
			media[i] = get("http://media.example/media/" + files[i]);
			DownloadInfo track = (DownloadInfo) rows.getItemAtPosition(clickRow(rows, names[i]));
			// Keeps only the file name without its folder and extension, for example
			// "comedy-hour/ep3.mp3" becomes "ep3" and "art/cover.png" becomes "cover", matching
			// the name the service builds.
			String file = files[i].substring(files[i].lastIndexOf('/') + 1, files[i].lastIndexOf('.'));
			try (OutputStream out = new FileOutputStream(new File(folder, PodcastManager.getInstance()
					.buildTruncatedName(track.getDescription(), file, track.getName() + ".tmp", ".tmp")))) {
				// Writes the first half of each file as the partial .tmp before the episode is
				// queued.
				out.write(media[i], 0, media[i].length / 2);
			}
			ShadowDialog.getLatestDialog().findViewById(R.id.server_downbtn).performClick();
		}

		Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create();
		// Runs the main looper for up to 20 s until Cover is stored, timing each run; the longest
		// run must stay under 2,000 ms, so no step of either download blocks the main thread for
		// long.
		long longest = 0, end = System.currentTimeMillis() + 20000;
		while (downloaded("Cover") == null && System.currentTimeMillis() < end) {
			long start = System.currentTimeMillis();
			ShadowLooper.idleMainLooper();
			longest = Math.max(longest, System.currentTimeMillis() - start);
			// The sleep gives the background download threads time to progress between looper
			// runs.
			Thread.sleep(20);
		}
		for (int i = 0; i < 2; i++) {
			assertTrue(names[i] + " downloaded", downloaded(names[i]) != null);
			// Both files must equal the full original, whether the server honoured Range or sent
			// the whole file again.
			assertArrayEquals(names[i], media[i], Files.readAllBytes(new File(downloaded(names[i])).toPath()));
		}
		assertTrue("the main thread was held " + longest + " ms", longest < 2000);
	}

	@Test
	public void aRetryWaitingWhenTheServiceStopsDownloadsNothing() throws Exception {
		Mp3List list = openEpisodes(COMEDY, COMEDY_FEED, 3, "y");
		ListView rows = list.findViewById(R.id.Mp3ListView);
		clickRow(rows, "Episode 1");
		ShadowDialog.getLatestDialog().findViewById(R.id.server_downbtn).performClick();
		// a file where the podcast's folder belongs fails the first attempt, which is retried after 3 s
		File blocker = new File(AppSettings.getInstance(app).getSetting("media_dir") + COMEDY);
		Files.write(blocker.toPath(), new byte[] { 1 });

		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create();
		// The queue manager's last title shows this text while the retry waits.
		Wait.until("the retry", () -> "Disconnected..trying again...".equals(PodcastManager.getInstance().getLastTitle()));
		// Removing the blocker means a retry would succeed if it still ran after the service is
		// destroyed.
		assertTrue(blocker.delete());
		service.destroy();
		// Runs the looper for 6 s, twice the 3 s retry delay, so a retry still scheduled would
		// have fired.
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(null, downloaded("Episode 1_ Hello"));
		// Nothing was downloaded, and the episode stays queued.
		assertEquals(1, PodcastManager.getInstance().getChannels().size());
	}

	@Test
	public void autoDownloadTurnedOffBeforeItsFirstPassRunsNoPass() throws Exception {
		Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.autodownload_checkbox).performClick();
		// Checking the box starts the observer, and this builds it from the recorded start.
		ServiceController<DownloadObserverService> observer = Robolectric.buildService(DownloadObserverService.class, nextService(DownloadObserverService.class)).create();
		setup.findViewById(R.id.autodownload_checkbox).performClick();
		// Unchecking the box before any pass stops the observer.
		assertEquals(DownloadObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		observer.destroy();
		// Six seconds matches the idle time the other auto-download tests give a first pass.
		ShadowLooper.idleMainLooper(6, SECONDS);
		Thread.sleep(3000); // a pass would find the setting off at once and stop the service
		// The service never stopped itself, which shows that no pass ran after it was destroyed.
		assertFalse(shadowOf(observer.get()).isStoppedBySelf());
	}
}
