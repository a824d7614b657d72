/*
 * Streams one audio episode chosen from a stored list of titles, then moves on to the next when it
 * completes or fails. handleIntent registers media-button, headset and call-state listeners, opens
 * the shared database and calls loadNextStation. That method reads the country code, the category
 * index and the stored list; an empty list is fetched from the network by StationListLoader, which
 * posts to the handler. playRandomStation picks an entry by time slot and resolves it on a worker
 * thread through SinglePodcastParser, ITunesLookupParser and FeedParser3. startStream then
 * prepares the MediaPlayer and shows a notification. Completion loops back to loadNextStation; a
 * failure deletes the entry first. cleanup sets the cancelled flag that worker threads check
 * between steps.
 */
package com.dorretra.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.dorretra.PodCastList;
import com.dorretra.R;
import com.dorretra.broadcastreceiver.RemoteControlReceiver;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.feed.FeedParser3;
import com.dorretra.feed.TitleFeedParser;
import com.dorretra.lib.base.service.BaseIntentService;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.ServiceUtils;
import com.dorretra.lib.base.util.TimeUtils;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.RadioItem;
import com.dorretra.ui.radio.RadioPresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioService extends BaseIntentService
{
    /**
     * Static so that stopPlayback can reach it without an instance. startStream replaces it for
     * every new stream.
     */
    public static MediaPlayer player = null;

    private static PlaybackListener listener;
    /**
     * The helper is created once, from the first context passed to openDatabase.
     */
    private static PodcastDatabaseHelper dbHelper = null;
    /**
     * Shared connection used by both services; each access here first reopens it if it was found
     * closed.
     */
    private static SQLiteDatabase database = null;
    private static NotificationManager notificationManager;

    /**
     * Status strings sent to the listener are fields joined by this marker; loadNextStation sends
     * four fields, the first being "LOADING".
     */
    public static String divider = "_ratdivider_";
    /**
     * When true, the call-state listener does not resume playback after a call ends.
     */
    public static boolean suppressResume = false;

    /**
     * Record whether playback was paused by a ringing or an off-hook call; playback resumes on
     * idle only if one of them is set.
     */
    private boolean pausedForRinging, pausedForOffhook;

    public Notification notification = null;
    private final int notificationId = 2;
    private RemoteViews notificationViews;
    private PendingIntent contentIntent = null;

    /**
     * countryIndex is the category key read from the database. currentUrl is the chosen list
     * entry: it is used as the feed query and is deleted if that entry fails.
     */
    private String countryIndex = "", currentUrl = "";
    private DownloadInfo currentStation = null;
    private RadioItem currentInfo = null;

    /**
     * Set by cleanup and cleared by handleIntent; the worker thread in playRandomStation checks it
     * after each network step.
     */
    private boolean cancelled = false;
    /**
     * lastUrl holds the last stream address started; startStream treats the same address twice in
     * a row as a failure.
     */
    private String lastUrl = "", countryCode = "";
    /**
     * False on the first start, so the stream seeks to a clock-based offset. Set to true on
     * completion, so the following episodes start from the beginning.
     */
    private boolean resumeAfterCompletion = false;
    private HeadsetReceiver headsetReceiver;
    private ArrayList<String> stationList = null;

    /**
     * Creates the helper lazily and reopens the writable database when it is null or closed. Both
     * services receive the same shared instance.
     */
    public static SQLiteDatabase openDatabase(Context appContext) {
        if (dbHelper == null) {
            dbHelper = new PodcastDatabaseHelper(appContext);
        }

        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        return database;
    }

    public interface PlaybackListener {
        void onStatusMessage(String message);
        void onLoadingChanged(boolean loading);
    }

    public RadioService() {
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<String, String> unusedMap = new HashMap<String, String>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clears the loading state that StationListLoader set to true before fetching.
            listener.onLoadingChanged(false);
            playRandomStation();
        }
    };

    /**
     * Builds a custom-view notification showing the station name and "Radio-" plus its
     * description. Tapping it opens PodCastList, and its close button sends a broadcast with the
     * action "closing". It reuses notificationId, so each new station replaces the previous
     * notification.
     */
    private void showNotification(DownloadInfo info) {
        Context appContext = getApplicationContext();
        contentIntent = PendingIntent.getActivity(
                appContext, 0, new Intent(appContext, PodCastList.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new Notification();
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.icon = R.drawable.ic_launcher;

        Intent closeIntent = new Intent("closing");
        closeIntent.putExtra("RadioBdString", "closing");
        closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(
                getApplicationContext(), 0, closeIntent, 0);

        notificationViews = new RemoteViews(getPackageName(), R.layout.service_notiview_radio);
        notificationViews.setOnClickPendingIntent(R.id.btnclose, pendingIntentClose);

        notificationViews.setTextViewText(R.id.title_txt, info.getName());
        notificationViews.setTextViewText(R.id.top_title, "Radio-" + info.getDescription());
        notification.contentView = notificationViews;
        notification.contentIntent = contentIntent;

        notificationManager.notify(notificationId, notification);
    }

    public static void setListener(PlaybackListener pl) {
        RadioService.listener = pl;
    }

    /**
     * Static, so it can be called without an instance. Clearing player makes the next startStream
     * create a fresh one. Exceptions, such as stop() in an invalid player state, are printed and
     * ignored.
     */
    public static void stopPlayback() {
        Logger.log("DUER", "CLOSEEEEEEEEEEEEEEEEE");
        try {
            if (player != null) {
                player.stop();
                player.release();
            }

            player = null;

            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the loading status, then reads the country code, the category index and that
     * category's stored titles. If reading the code throws, it returns without starting playback.
     */
    private void loadNextStation() {
        listener.onStatusMessage("LOADING" + divider + "Loading Next Podcast..." + divider + " " + divider + " ");

        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        try {
            countryCode = PodcastManager.getInstance().queryPropertyValue(database, "list_contry_code");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        countryIndex = PodcastManager.getInstance().getOrCreateProperty(database, RadioPresenter.CATEGORY_TYPE_KEY);

        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        stationList = PodcastManager.getInstance().getRadioList(database, countryIndex);

        // A missing or empty list is fetched from the network on a new thread; otherwise playback
        // starts from the stored list.
        if (stationList == null || stationList.size() <= 0) {
            fetchStationList();
        } else {
            playRandomStation();
        }
    }

    /**
     * The entry is chosen by the current time slot, so the same slot always gives the same
     * position in the list.
     */
    private void playRandomStation() {
        if (stationList == null || stationList.size() == 0) {
            return;
        }

        // The list is doubled in place until it holds at least 200 entries, so the time slot
        // from getTimeSlot() can index it. For example, 30 titles grow to 60, 120, then 240.
        while (stationList.size() < 200) {
            ArrayList<String> another = (ArrayList<String>) stationList.clone();
            stationList.addAll(another);
        }

        // If getTimeSlot throws or its value is out of range, the exception is printed and
        // currentUrl keeps its previous value.
        try {
            int yearWeek = PodcastManager.getInstance().getTimeSlot();
            currentUrl = stationList.get(yearWeek);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Network parsing runs off the calling thread; returning at each cancelled check lets
        // cleanup stop the chain between requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }

                SinglePodcastParser parser = new SinglePodcastParser();
                currentInfo = parser.parseFirst(currentUrl);

                if (cancelled) {
                    return;
                }

                // If the first parser gives no result or an empty album, the entry is looked up by
                // title with ITunesLookupParser for "US".
                if (currentInfo == null || currentInfo.getAlbum().equals("")) {
                    ITunesLookupParser itunesParser = new ITunesLookupParser("US");
                    currentInfo = itunesParser.parseByTitle(currentUrl);
                }

                if (cancelled) {
                    return;
                }

                if (currentInfo != null) {
                    FeedParser3 feedParser = new FeedParser3(currentUrl, countryCode, RadioService.this);
                    // A duration of 0 selects parseFirstItem; any other value selects
                    // parseAllItems. Both receive the album value from the lookup.
                    if (currentInfo.getDuration() == 0) {
                        currentStation = feedParser.parseFirstItem(currentInfo.getAlbum());
                    } else {
                        currentStation = feedParser.parseAllItems(currentInfo.getAlbum());
                    }
                }

                if (cancelled) {
                    return;
                }

                // A result with no usable album address is handled like a failed stream: the entry
                // is deleted and the next one is loaded.
                if (currentStation == null || currentStation.getAlbum() == null || currentStation.getAlbum().equals("")) {
                    skipFailedStation();
                } else {
                    startStream();
                }
            }
        }).start();
    }

    /**
     * Addresses containing any of the listed extensions, or equal to lastUrl, are rejected by
     * throwing. The catch then sends them to skipFailedStation.
     */
    private void startStream() {
        try {
            if (currentStation.getAlbum().indexOf(".pdf") != -1
                    || currentStation.getAlbum().indexOf(".PDF") != -1
                    || currentStation.getAlbum().indexOf(".mov") != -1
                    || currentStation.getAlbum().indexOf(".mp4") != -1
                    || currentStation.getAlbum().indexOf(".m4v") != -1) {

                throw new Exception();
            }

            if (lastUrl.equals(currentStation.getAlbum())) {
                throw new Exception();
            }

            lastUrl = currentStation.getAlbum();

            // Any old player is released before a new one is made, so only one MediaPlayer is held
            // at a time.
            if (player == null) {
                player = new MediaPlayer();
            } else {
                player.release();
                player = new MediaPlayer();
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(currentStation.getAlbum());
            // prepare() blocks, but startStream runs on the worker thread started by
            // playRandomStation.
            player.prepare();

            if (!resumeAfterCompletion) {
                // The offset is the clock's current minute and second in milliseconds. At 12:34:56
                // it is 34*60000 + 56*1000 = 2,096,000 ms. The seek happens only if the episode is
                // longer than that; otherwise playback starts at zero.
                int startMilliseconds = (TimeUtils.getTimeInfo().getMinute() * 60 * 1000) + (TimeUtils.getTimeInfo().getSecond() * 1000);

                if (player.getDuration() > startMilliseconds) {
                    player.seekTo(startMilliseconds);
                }
            }

            // While MusicService is running, the player is prepared but neither started nor shown
            // in a notification.
            if (!ServiceUtils.isServiceRunning(appContext, "com.dorretra.service.MusicService")) {
                player.start();
                showNotification(currentStation);
            }

            // On completion the player is stopped and reset, and the next station is loaded
            // without the clock-based seek.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resumeAfterCompletion = true;
                    player.stop();
                    player.reset();
                    loadNextStation();
                }
            });

            // The four fields are the station's extra, description and name, then the album from
            // the lookup result.
            String status = currentStation.getExtra()
                    + divider + currentStation.getDescription()
                    + divider + currentStation.getName()
                    + divider + currentInfo.getAlbum();

            listener.onStatusMessage(status);

        } catch (Exception e) {
            e.printStackTrace();
            skipFailedStation();
        }
    }

    /**
     * Removes currentUrl from the stored list, printing any error, then calls loadNextStation,
     * which reads the list again.
     */
    private void skipFailedStation() {
        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        try {
            PodcastManager.getInstance().deleteRadioItem(database, currentUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadNextStation();
    }

    private void fetchStationList() {
        new Thread(new StationListLoader()).start();
    }

    /**
     * Maps the category index "1" to "17" onto the same paths that RadioListDownloadService uses.
     * An unrecognised index leaves the path empty, so the URL is only the base URL plus the
     * country code.
     */
    private class StationListLoader implements Runnable {

        @Override
        public void run() {
            listener.onLoadingChanged(true);

            String genrePath = "";

            if (countryIndex.equals("1")) {
                genrePath = PodcastManager.getInstance().topPodcastsPath;
            } else if (countryIndex.equals("2")) {
                genrePath = PodcastManager.getInstance().genre1301Path;
            } else if (countryIndex.equals("3")) {
                genrePath = PodcastManager.getInstance().genre1321Path;
            } else if (countryIndex.equals("4")) {
                genrePath = PodcastManager.getInstance().genre1303Path;
            } else if (countryIndex.equals("5")) {
                genrePath = PodcastManager.getInstance().genre1304Path;
            } else if (countryIndex.equals("6")) {
                genrePath = PodcastManager.getInstance().genre1323Path;
            } else if (countryIndex.equals("7")) {
                genrePath = PodcastManager.getInstance().genre1325Path;
            } else if (countryIndex.equals("8")) {
                genrePath = PodcastManager.getInstance().genre1307Path;
            } else if (countryIndex.equals("9")) {
                genrePath = PodcastManager.getInstance().genre1305Path;
            } else if (countryIndex.equals("10")) {
                genrePath = PodcastManager.getInstance().genre1310Path;
            } else if (countryIndex.equals("11")) {
                genrePath = PodcastManager.getInstance().genre1311Path;
            } else if (countryIndex.equals("12")) {
                genrePath = PodcastManager.getInstance().genre1314Path;
            } else if (countryIndex.equals("13")) {
                genrePath = PodcastManager.getInstance().genre1315Path;
            } else if (countryIndex.equals("14")) {
                genrePath = PodcastManager.getInstance().genre1324Path;
            } else if (countryIndex.equals("15")) {
                genrePath = PodcastManager.getInstance().genre1316Path;
            } else if (countryIndex.equals("16")) {
                genrePath = PodcastManager.getInstance().genre1309Path;
            } else if (countryIndex.equals("17")) {
                genrePath = PodcastManager.getInstance().genre1318Path;
            }

            TitleFeedParser titleFeedParser = new TitleFeedParser(PodcastManager.getInstance().itunesBaseUrl + countryCode + genrePath);
            stationList = titleFeedParser.parseTitles();

            if (stationList == null || stationList.size() == 0) {
                // When no titles come back, no list is stored and the handler is not signalled.
                return;
            }

            // The list is saved before playback is posted, since playback doubles it in place.
            PodcastManager.getInstance().insertRadioList(database, stationList, countryIndex);
            // Hands control back to the handler's thread, which clears the loading state and plays
            // from the new list.
            handler.sendEmptyMessage(0);
        }
    }

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intent.ACTION_HEADSET_PLUG carries "state": 0 means unplugged, 1 means plugged in.
            // Only unplugging acts, stopping the player if it is playing.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        // Headphones have been unplugged
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        // Headphones have been plugged in
                    }
                }
            }
        }
    }

    /**
     * Pauses playback on ringing or off-hook and records the reason. On idle it resumes only if a
     * call caused the pause, resuming is not suppressed, and the position is past zero but not at
     * the end. Both flags are cleared on every idle.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (player != null && !suppressResume
                        && player.getCurrentPosition() > 0
                        && player.getCurrentPosition() != player.getDuration()
                        && (pausedForRinging || pausedForOffhook)) {
                    player.start();
                }

                pausedForRinging = false;
                pausedForOffhook = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (player != null && player.isPlaying()) {
                    pausedForOffhook = true;
                    player.pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (player != null && player.isPlaying()) {
                    pausedForRinging = true;
                    player.pause();
                }
            }
        }
    }

    @Override
    public void cleanup() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        if (player != null) {
            player.release();
            player = null;
        }

        // Worker threads started by playRandomStation see this at their next check and stop
        // without playing.
        cancelled = true;

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
    }

    /**
     * Resets the per-run flags, then registers the media-button receiver, the headset receiver and
     * the call-state listener before loading a station.
     */
    @Override
    public void handleIntent(Intent intent) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        resumeAfterCompletion = false;
        cancelled = false;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(
                new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));

        headsetReceiver = new HeadsetReceiver();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        PhoneCallListener callListener = new PhoneCallListener();
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Must come before loadNextStation, because that method reads the static database and
        // dbHelper fields directly.
        openDatabase(this);
        loadNextStation();
    }

    @Override
    public Context provideContext() {
        return this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
