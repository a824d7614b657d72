/*
 * Downloads title lists for 17 categories on a background thread and stores each non-empty list in
 * the database, keyed by its category index. handleIntent starts a ListDownloadTask. The task
 * reads the stored "list_contry_code" property once, builds one feed URL per index and parses it
 * with TitleFeedParser. The static downloading flag and listener report start and end. The service
 * stops itself when the loop finishes.
 */
package com.dorretra.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.dorretra.config.PodcastManager;
import com.dorretra.feed.TitleFeedParser;
import com.dorretra.lib.base.service.BaseIntentService;

import java.util.ArrayList;

public class RadioListDownloadService extends BaseIntentService {

    /**
     * Static, so one listener is shared by every instance. It must be set through setListener
     * before an intent is handled, because run() calls it without a null check.
     */
    private static DownloadListener listener;
    /**
     * Public and static so other code can poll it. The task sets it to true when it starts and to
     * false after the last category.
     */
    public static boolean downloading = false;

    public interface DownloadListener {
        void onDownloadingChanged(boolean download);
    }

    public static void setListener(DownloadListener dl) {
        listener = dl;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void handleIntent(Intent intent) {
        // Only resets the flag; the worker thread sets it to true once it actually begins.
        downloading = false;
        // The work runs on a new thread, so handleIntent returns at once. The service ends only
        // when the task calls stopSelf.
        new Thread(new ListDownloadTask()).start();
    }

    @Override
    public Context provideContext() {
        return this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class ListDownloadTask implements Runnable {

        @Override
        public void run() {
            downloading = true;
            listener.onDownloadingChanged(true);

            // The database and the code are read once here and reused for every category URL in
            // the loop.
            SQLiteDatabase db = null;
            String code = null;

            try {
                db = RadioService.openDatabase(appContext);
                code = PodcastManager.getInstance().queryPropertyValue(db, "list_contry_code");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            String genrePath;
            // Each index picks one path, and the same index, as a string, becomes the category key
            // for the stored list. For example, i = 2 uses genre1301Path and stores its titles
            // under "2".
            for (int i = 1; i <= 17; i++) {

                if (i == 1) {
                    genrePath = PodcastManager.getInstance().topPodcastsPath;
                } else if (i == 2) {
                    genrePath = PodcastManager.getInstance().genre1301Path;
                } else if (i == 3) {
                    genrePath = PodcastManager.getInstance().genre1321Path;
                } else if (i == 4) {
                    genrePath = PodcastManager.getInstance().genre1303Path;
                } else if (i == 5) {
                    genrePath = PodcastManager.getInstance().genre1304Path;
                } else if (i == 6) {
                    genrePath = PodcastManager.getInstance().genre1323Path;
                } else if (i == 7) {
                    genrePath = PodcastManager.getInstance().genre1325Path;
                } else if (i == 8) {
                    genrePath = PodcastManager.getInstance().genre1307Path;
                } else if (i == 9) {
                    genrePath = PodcastManager.getInstance().genre1305Path;
                } else if (i == 10) {
                    genrePath = PodcastManager.getInstance().genre1310Path;
                } else if (i == 11) {
                    genrePath = PodcastManager.getInstance().genre1311Path;
                } else if (i == 12) {
                    genrePath = PodcastManager.getInstance().genre1314Path;
                } else if (i == 13) {
                    genrePath = PodcastManager.getInstance().genre1315Path;
                } else if (i == 14) {
                    genrePath = PodcastManager.getInstance().genre1324Path;
                } else if (i == 15) {
                    genrePath = PodcastManager.getInstance().genre1316Path;
                } else if (i == 16) {
                    genrePath = PodcastManager.getInstance().genre1309Path;
                } else if (i == 17) {
                    genrePath = PodcastManager.getInstance().genre1318Path;
                } else {
                    break;
                }

                // The URL is the base URL, the code and the path joined with no separator in
                // between.
                TitleFeedParser parser = new TitleFeedParser(PodcastManager.getInstance().itunesBaseUrl + code + genrePath);
                ArrayList<String> list = parser.parseTitles();

                // If a category returns null or no titles, nothing is written for that index and
                // the loop moves on to the next one.
                if (list == null || list.size() == 0) {
                    continue;
                }

                // openDatabase hands back the shared cached connection and reopens it first if it
                // was closed.
                PodcastManager.getInstance().insertRadioList(RadioService.openDatabase(appContext), list, String.valueOf(i));
            }

            downloading = false;
            listener.onDownloadingChanged(false);
            // Called only after all 17 indexes are processed, so the service outlives handleIntent
            // until the loop is done.
            RadioListDownloadService.this.stopSelf();
        }
    }
}
