/*
 * Shows one podcast's channel details and episode list, and lets the user play or open episodes
 * and subscribe to the podcast. onCreate wires the header views and listeners, then
 * loadPodcastInfo parses the channel on a worker thread. podcastInfoHandler fills the header on
 * the main thread and calls loadEpisodes, whose worker posts to episodesHandler to install the
 * adapter; any parse failure goes to errorHandler, which closes the screen. The feed URL, the
 * current RadioItem and the ready flag live in the PodcastManager singleton, and playback state is
 * shared with MusicService and Mp3List through their static fields. Tapping an audio episode goes
 * through playHandler, which restarts MusicService and binds to it so the play, pause and next
 * buttons can drive it.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.adapter.IndividualListAdapter;
import com.dorretra.aidl.Mp3Controller;
import com.dorretra.config.ImageFadeInListener;
import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.FeedParser4;
import com.dorretra.feed.PodcastFeedParser;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.PodcastInfo;
import com.dorretra.model.RadioItem;
import com.dorretra.service.MusicService;
import com.dorretra.service.RadioService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The handlers below are anonymous inner classes created with the activity on the main thread, so
 * each is bound to the main looper and may touch views. Worker threads only post empty messages to
 * them.
 */
@SuppressLint("HandlerLeak")
public class IndivitualPodcastInfoActivity extends Activity {
    /**
     * Passed to the cover image's displayImage call so the loaded bitmap fades in.
     */
    private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageDisplayer = new ImageFadeInListener();
    /**
     * Created on each loadEpisodes run on the worker thread, from the current feed URL and player
     * item in PodcastManager.
     */
    private FeedParser4 episodeListLoader;
    /**
     * Built in onCreate on the initial empty list, then replaced by episodesHandler with a new
     * adapter over the loaded episodes. playHandler calls notifyDataSetChanged on whichever
     * adapter is current.
     */
    private IndividualListAdapter episodeAdapter;
    private ImageView coverImage = null;
    private TextView nameText = null;
    private TextView categoryText = null;
    private TextView languageText = null;
    private TextView websiteText = null;
    private TextView emailText = null;
    private TextView descText = null;
    private TextView authorText = null;
    private TextView closeBtn = null;
    private TextView addBtn = null;
    private TextView listBtn = null;
    /**
     * Null until the channel parse succeeds. podcastInfoHandler closes the screen when it is still
     * null, and the add, e-mail and website handlers test it.
     */
    private PodcastInfo podcastInfo = null;
    private PodcastFeedParser podcastInfoLoader = null;
    /**
     * Time and coordinates of the last ACTION_DOWN and ACTION_UP. The list touch listener writes
     * them, and both the touch handler and the item-click handler read them to detect the right
     * swipe that closes the screen.
     */
    private long pressStartTime = 0;
    private long pressEndTime = 0;
    private float downX = 0;
    private float upX = 0;
    private float downY = 0;
    private float upY = 0;
    /**
     * Kept as a field so onDestroy can close the RSSLIST lookup cursor opened by the add button.
     */
    private Cursor cursor = null;
    private ContentValues values = null;
    /**
     * Taken from the PodcastManager player item in onCreate. The add button fills it from the name
     * text when empty and rewrites it in place, so TIMER lookups made later use the sanitized
     * form.
     */
    private String podcastTitle = null;
    /**
     * Remote interface to MusicService, set only in onServiceConnected. While it is null, the
     * play, pause and next buttons do nothing.
     */
    private Mp3Controller musicService;
    public static boolean rssAdded = false;
    /**
     * Non-null once a bind has been attempted, either in onStart or by playHandler. The pause and
     * next buttons test this before touching musicService.
     */
    private ServiceConnection musicConnection;
    private ListView episodeList;
    public String pendingText = "";
    private ProgressBar progressBar;
    /**
     * Captured from the configuration in onCreate and passed to FeedParser4.
     */
    private Locale locale;

    private LinearLayout controllerLayout;
    private LinearLayout categoryLayout;
    private LinearLayout languageLayout;
    private LinearLayout authorLayout;
    private LinearLayout emailLayout;
    private LinearLayout websiteLayout;
    private LinearLayout descLayout;
    private View headerView;
    /**
     * Replaced as a whole by the loaded list in loadEpisodes. DownloadInfo.total serves as the
     * now-playing marker: 1 on the selected episode and 0 elsewhere.
     */
    private List<DownloadInfo> episodes = new ArrayList<DownloadInfo>();
    private LoadingDialog loadingDialog;
    private Button leftButton;
    private Button playBtn;
    private Button rightButton;
    private TextView commentButton;
    /**
     * ListView position of the chosen episode. The header counts as position 0, so the first
     * episode is 1. Stays -1 until an audio episode is tapped.
     */
    private int selectedPosition = -1;
    private DownloadInfo selectedEpisode;

    /**
     * Reports the podcast title and the device locale's country code to the statistic endpoint.
     * Any exception is printed and dropped, so the add flow carries on.
     */
    private void sendStatistics() {
        try {
            QueryParams params = new QueryParams();
            params.put("podcastTitle", podcastTitle);
            params.put("countrycd", getResources().getConfiguration().locale.getCountry());
            RequestSender requestSender = new RequestSender();
            requestSender.send(this, params, "statistic/podcasttocoutryinsert.do");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and needs getPlayer() to be non-null, because its duration is
     * read below. podcastInfoHandler sets that item before calling this.
     */
    private void loadEpisodes() {
        // The parser is built from the current feed URL, which loadPodcastInfo may already have
        // switched to a fallback, so this has to run after that parse finishes.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    episodeListLoader = new FeedParser4(PodcastManager.getInstance().getCurrentFeedUrl(), IndivitualPodcastInfoActivity.this, PodcastManager.getInstance().getPlayer(), locale);

                    // Any exception here, including one from a null player item, ends in
                    // errorHandler, which shows a toast and closes the screen.
                    episodes = episodeListLoader.getSortedItems(PodcastManager.getInstance().getPlayer().getDuration());

                    // A zero delay just hands the result to the main thread, where episodesHandler
                    // installs a new adapter.
                    episodesHandler.sendEmptyMessageDelayed(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();

                    errorHandler.sendEmptyMessage(0);
                }
            }
        });

        t.start();
    }

    /**
     * Sets total to 1 on the selected episode and 0 on all others. The counter starts at 1 because
     * the header view takes list position 0. For example, with selectedPosition 3 the episode at
     * list index 2 is marked.
     */
    private void markSelectedEpisode() {
        int i = 1;
        for (DownloadInfo ep : episodes) {
            if (i == selectedPosition) {
                ep.setTotal(1);
            } else {
                ep.setTotal(0);
            }
            i++;
        }
    }

    /**
     * Starts playback of selectedEpisode. The main-thread part marks the row and swaps in the
     * pause icon at once. The worker thread then restarts the services, binds to MusicService and
     * updates the database, so the list stays responsive.
     */
    private Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (selectedEpisode != null) {
                selectedEpisode.setTotal(1);
                episodeAdapter.notifyDataSetChanged();

                playBtn.setBackgroundResource(R.drawable.pause_change);

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            stopService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class));


                            // The selection is recorded in Mp3List's static fields before the
                            // service restart. currentIndex keeps the header offset carried by
                            // selectedPosition.
                            Mp3List.currentIndex = selectedPosition;

                            Mp3List.currentItem = selectedEpisode;
                            Mp3List.currentListSize = episodes.size();
                            Mp3List.currentPodTitle = podcastTitle;

                            markSelectedEpisode();


                            stopService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class));

                            Intent it = new Intent(IndivitualPodcastInfoActivity.this, MusicService.class);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            MusicService.userPaused = false;
                            startService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class));


                            // Radio and podcast playback are kept apart: starting an episode stops
                            // RadioService, as the play button also does.
                            stopService(new Intent(IndivitualPodcastInfoActivity.this, RadioService.class));

                            musicConnection = new ServiceConnection() {
                                public void onServiceConnected(ComponentName className, IBinder service) {
                                    musicService = Mp3Controller.Stub.asInterface(service);
                                    if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
                                    }
                                }

                                public void onServiceDisconnected(ComponentName className) {
                                }
                            };

                            // The stored KILLTIMER property is set to "0" and the in-memory
                            // sleepTimerPending flag is cleared together whenever a new episode
                            // starts.
                            PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this), "KILLTIMER", "0");

                            MusicService.sleepTimerPending = false;

                            // Flags 0 means no BIND_AUTO_CREATE, so this bind only reaches the
                            // service started above. musicService is set later, asynchronously, in
                            // onServiceConnected.
                            bindService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class), musicConnection, 0);


                            // Marks the episode as played in TIMER. A missing row and a null
                            // playflag both count as "Y" here, so neither triggers an update. Only
                            // a stored value other than Y, such as "N", is rewritten to Y and
                            // mirrored on the DownloadInfo flag.
                            Cursor check = DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this).rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?", new String[]{String.valueOf(podcastTitle), String.valueOf(selectedEpisode.getName())});
                            String result = "Y";
                            if (check.getCount() >= 1) {
                                check.moveToNext();
                                result = (check.getString(0) != null) ? check.getString(0) : "Y";
                            }

                            if (check != null) {
                                check.close();
                            }

                            if (!result.equals("Y")) {
                                DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this).execSQL("UPDATE TIMER SET playflag = 'Y' where podtitle = ? and filetitle = ?", new Object[]{String.valueOf(podcastTitle), String.valueOf(selectedEpisode.getName())});
                                selectedEpisode.setFlag("Y");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                t.start();
            }
        }
    };

    /**
     * Runs on the main thread after a successful episode load. It builds a fresh adapter because
     * episodes now points to a different list object than the one the first adapter holds. It then
     * hides the spinner and shows the playback controls.
     */
    private Handler episodesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {        // SHOW episodes
            if (episodes != null) {
                episodeAdapter = new IndividualListAdapter(IndivitualPodcastInfoActivity.this, episodes);
                episodeList.setAdapter(episodeAdapter);
                episodeAdapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            controllerLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shared by both loaders: any parse failure shows the not-a-podcast message and closes the
     * screen.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();

            Toast.makeText(IndivitualPodcastInfoActivity.this, getText(R.string.not_podcast_addr), Toast.LENGTH_LONG).show();

            finish();
        }
    };

    /**
     * Fills the header from the parsed channel. Each optional field hides its whole row when null
     * or empty; for example, an empty author hides authorLayout instead of showing a blank label.
     */
    private Handler podcastInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before either outcome, including a null result.
            loadingDialog.dismiss();

            if (podcastInfo != null) {
                nameText.setText(podcastInfo.getName());

                if (podcastInfo.getAuthor() != null && podcastInfo.getAuthor().length() > 0) {
                    authorText.setText(podcastInfo.getAuthor());
                } else {
                    authorLayout.setVisibility(View.GONE);
                }

                if (podcastInfo.getCategory() != null && podcastInfo.getCategory().length() > 0) {
                    categoryText.setText(podcastInfo.getCategory());
                } else {
                    categoryLayout.setVisibility(View.GONE);
                }

                if (podcastInfo.getLanguage() != null && podcastInfo.getLanguage().length() > 0) {
                    languageText.setText(podcastInfo.getLanguage());
                } else {
                    languageLayout.setVisibility(View.GONE);
                }

                if (podcastInfo.getWebsite() != null && podcastInfo.getWebsite().length() > 0) {
                    websiteText.setText(podcastInfo.getWebsite());
                } else {
                    websiteLayout.setVisibility(View.GONE);
                }

                if (podcastInfo.getEmail() != null && podcastInfo.getEmail().length() > 0) {
                    emailText.setText(podcastInfo.getEmail());
                } else {
                    emailLayout.setVisibility(View.GONE);
                }

                if (podcastInfo.getDescription() != null && podcastInfo.getDescription().length() > 0) {
                    descText.setText(podcastInfo.getDescription());
                } else {
                    descLayout.setVisibility(View.GONE);
                }

                // When the calling screen set no player item, one is built from the channel so
                // that loadEpisodes and the add button have an item to read. Its "PC" lyrics value
                // is the same marker the add button stores as typerss.
                if (PodcastManager.getInstance().getPlayer() == null) {
                    PodcastManager.getInstance().setPlayer(new RadioItem());
                    PodcastManager.getInstance().getPlayer().setGenre(podcastInfo.getAuthor());
                    PodcastManager.getInstance().getPlayer().setTitle(podcastInfo.getName());
                    PodcastManager.getInstance().getPlayer().setLyrics("PC");
                    PodcastManager.getInstance().getPlayer().setVisible("y");
                }

                // The cover loads through the shared image loader with the shared display options
                // and the fade-in listener.
                PodcastManager.getInstance().imageLoader.displayImage(podcastInfo.getImageUrl(), coverImage, PodcastManager.getInstance().displayOptions, imageDisplayer);

                // Chaining the episode load here keeps the two network loads sequential, so the
                // episode parse sees any fallback feed URL set by the channel parse.
                loadEpisodes();
            } else {
                // A null result without an exception closes the screen without the error toast.
                finish();
            }
        }
    };

    /**
     * Shows the loading dialog, then parses the channel on loadThread. The dialog is dismissed by
     * podcastInfoHandler or errorHandler, whichever receives the outcome.
     */
    public void loadPodcastInfo() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.show();

        loadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    podcastInfoLoader = new PodcastFeedParser(IndivitualPodcastInfoActivity.this);
                    podcastInfo = podcastInfoLoader.parseChannel(PodcastManager.getInstance().getCurrentFeedUrl(), podcastTitle);

                    // When the parser reports a non-empty fallback URL, it replaces the current
                    // feed URL in PodcastManager before the info handler runs, so the episode load
                    // and the add button both use it.
                    if (podcastInfoLoader.getFallbackUrl() != null && !podcastInfoLoader.getFallbackUrl().equals("")) {
                        PodcastManager.getInstance().setCurrentFeedUrl(podcastInfoLoader.getFallbackUrl());
                    }

                    podcastInfoHandler.sendEmptyMessageDelayed(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();

                    errorHandler.sendEmptyMessage(0);
                }
            }
        });

        loadThread.start();
    }

    Thread loadThread = null;

    @SuppressWarnings("deprecation")
    public void finish() {
        super.finish();

        this.overridePendingTransition(R.anim.rightout, R.anim.rightin);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.individualpodcastinfo);

        // Colouring the status and navigation bars needs API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(20, 71, 122));
            window.setNavigationBarColor(Color.rgb(20, 71, 122));
        }
        episodeList = (ListView) findViewById(R.id.lv_episode);
        locale = getResources().getConfiguration().locale;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header holds every info view and player button and scrolls with the episodes. It is
        // added before setAdapter, which ListView requires on releases before API 19.
        headerView = inflater.inflate(R.layout.individualpodcastinfo_head, null, false);
        episodeList.addHeaderView(headerView);

        // podcastTitle stays null when no player item was set, until the add button fills it from
        // the name text.
        if (PodcastManager.getInstance().getPlayer() != null) {
            podcastTitle = PodcastManager.getInstance().getPlayer().getTitle();
        }

        episodeAdapter = new IndividualListAdapter(IndivitualPodcastInfoActivity.this, episodes);
        episodeList.setAdapter(episodeAdapter);
        episodeList.setFastScrollEnabled(true);
        // Receives taps on both the header and the episodes. getItemAtPosition returns null for a
        // header added without data, which is why selectedEpisode is null-checked.
        episodeList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The touch listener returns false, so the release of a swipe also produces a
                // click. The same swipe test runs here, so that release closes the screen instead
                // of opening a row.
                if (pressEndTime - pressStartTime < 300 && upX - downX > 190 && Math.abs(upY - downY) < 100) {
                    finish();
                } else {
                    selectedEpisode = (DownloadInfo) episodeList.getItemAtPosition(position);

                    if (selectedEpisode != null) {
                        // The extension is the text after the last dot; for example,
                        // "/sd/show/ep12.MP4" gives "MP4". A path with no dot yields the whole
                        // path, because lastIndexOf returns -1 and adding 1 gives 0.
                        int separatePos = selectedEpisode.getFilePath().lastIndexOf(".") + 1;
                        String extName = selectedEpisode.getFilePath().substring(separatePos);
                        if (PodcastManager.getInstance().isVideoExtension(extName)) {
                            // Unlike playHandler, a null playflag counts as "N" here, so a row
                            // with no flag is updated to Y when a video is opened. A missing row
                            // still counts as Y.
                            Cursor check = DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this).rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?", new String[]{String.valueOf(podcastTitle), String.valueOf(selectedEpisode.getName())});
                            String result = "Y";
                            if (check.getCount() >= 1) {
                                check.moveToNext();
                                result = (check.getString(0) != null) ? check.getString(0) : "N";
                            }

                            if (check != null) {
                                check.close();
                            }

                            if (!result.equals("Y")) {
                                DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this).execSQL("UPDATE TIMER SET playflag = 'Y' where podtitle = ? and filetitle = ?", new Object[]{String.valueOf(podcastTitle), String.valueOf(selectedEpisode.getName())});
                                selectedEpisode.setFlag("Y");
                            }

                            try {
                                // Audio and radio are both stopped before the file is handed to an
                                // external video player.
                                stopService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class));
                                stopService(new Intent(IndivitualPodcastInfoActivity.this, RadioService.class));

                                IndivitualPodcastInfoActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(selectedEpisode.getFilePath()), "video/*");
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (extName.equals("pdf") || extName.equals("PDF")) {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            File file = new File(selectedEpisode.getFilePath());
                            // Builds a file URI from the local path, and shows a toast when no app
                            // can open the type.
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            try {
                                startActivity(intent);
                                IndivitualPodcastInfoActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                            } catch (Exception e) {
                                Toast.makeText(IndivitualPodcastInfoActivity.this, "No E-book player is found for PDF file", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else if (extName.equals("epub") || extName.equals("EPUB")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            File file = new File(selectedEpisode.getFilePath());
                            intent.setDataAndType(Uri.fromFile(file), "application/epub+zip");
                            try {
                                startActivity(intent);
                                IndivitualPodcastInfoActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
                            } catch (Exception e) {
                                Toast.makeText(IndivitualPodcastInfoActivity.this, "No E-book player is found for EPUB file", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            // Only audio episodes record selectedPosition; opening a video or an
                            // e-book leaves the previous now-playing row as it was.
                            selectedPosition = position;

                            playHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        });

        // All detail and control views are looked up inside the header, not the activity layout,
        // since that is where they were inflated.
        coverImage = (ImageView) headerView.findViewById(R.id.img_mypic);

        nameText = (TextView) headerView.findViewById(R.id.t_name);
        authorText = (TextView) headerView.findViewById(R.id.t_author);
        categoryText = (TextView) headerView.findViewById(R.id.t_category);
        languageText = (TextView) headerView.findViewById(R.id.t_language);
        websiteText = (TextView) headerView.findViewById(R.id.t_website);
        emailText = (TextView) headerView.findViewById(R.id.t_email);
        descText = (TextView) headerView.findViewById(R.id.t_desc);
        closeBtn = (TextView) headerView.findViewById(R.id.btn_close);
        addBtn = (TextView) headerView.findViewById(R.id.btn_add);
        listBtn = (TextView) headerView.findViewById(R.id.btn_list);

        progressBar = (ProgressBar) headerView.findViewById(R.id.pb);
        controllerLayout = (LinearLayout) headerView.findViewById(R.id.ll_controller);
        leftButton = (Button) headerView.findViewById(R.id.btn_left);
        playBtn = (Button) headerView.findViewById(R.id.playButton);
        rightButton = (Button) headerView.findViewById(R.id.btn_right);
        commentButton = (TextView) headerView.findViewById(R.id.comment_btn);
        categoryLayout = (LinearLayout) headerView.findViewById(R.id.h_category);
        languageLayout = (LinearLayout) headerView.findViewById(R.id.h_language);
        authorLayout = (LinearLayout) headerView.findViewById(R.id.h_author);
        emailLayout = (LinearLayout) headerView.findViewById(R.id.h_email);
        websiteLayout = (LinearLayout) headerView.findViewById(R.id.h_website);
        descLayout = (LinearLayout) headerView.findViewById(R.id.h_desc);

        // The initial play icon reflects whether MusicService's static player is currently
        // playing.
        if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
            playBtn.setBackgroundResource(R.drawable.pause_change);
        } else {
            playBtn.setBackgroundResource(R.drawable.btn_streamstream);
        }

        // A limit value of 6 makes the list button visible here, and also selects PodCastList's
        // current item in that button's handler.
        if (PodcastManager.getInstance().getLimit() == 6) {
            listBtn.setVisibility(View.VISIBLE);
        }

        // Opens a comment dialog addressed to the podcast title. The fill-parent size is applied
        // to the dialog window after show().
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaInfo podcast = new MediaInfo();
                podcast.setTitle("To " + podcastTitle);

                CommentDialog cmtDialog = new CommentDialog(IndivitualPodcastInfoActivity.this, podcast);
                cmtDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutParams parentParams = new LayoutParams();
                parentParams.width = LayoutParams.FILL_PARENT;
                parentParams.height = LayoutParams.FILL_PARENT;
                cmtDialog.show();
                cmtDialog.getWindow().setAttributes(parentParams);
            }
        });

        // Stops radio first, then toggles MusicService through the bound interface. The icon is
        // chosen from the state before play(): playing shows the stream icon, stopped shows the
        // pause icon. Without a binding nothing happens.
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(IndivitualPodcastInfoActivity.this, RadioService.class));

                try {
                    if (musicService != null) {
                        if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
                            playBtn.setBackgroundResource(R.drawable.btn_streamstream);
                        } else {
                            playBtn.setBackgroundResource(R.drawable.pause_change);
                        }

                        musicService.play();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Pauses only when a bind was attempted, the service player is playing and the interface
        // is connected; otherwise the tap is ignored.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicConnection != null) {
                    try {
                        if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
                            if (musicService != null) {
                                musicService.pause();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Skips to the next track under the same conditions as the left button, so next is ignored
        // while playback is paused.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicConnection != null) {
                    try {
                        if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
                            if (musicService != null) {
                                musicService.next();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Opens Mp3List for this podcast and closes this screen. Outside limit 6, the MediaInfo
        // passed carries only the feed URL, stored in its artist field.
        listBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaInfo podcast = null;

                if (PodcastManager.getInstance().getLimit() == 6) {
                    podcast = PodCastList.getCurrentItem();
                } else {
                    podcast = null;
                }

                if (podcast == null) {
                    podcast = new MediaInfo();
                    podcast.setArtist(PodcastManager.getInstance().getCurrentFeedUrl());
                }

                Intent intent = new Intent(IndivitualPodcastInfoActivity.this, Mp3List.class);
                intent.putExtra("MyClass", podcast);

                IndivitualPodcastInfoActivity.this.startActivity(intent);
                IndivitualPodcastInfoActivity.this.overridePendingTransition(R.anim.rightin, R.anim.leftout);
                IndivitualPodcastInfoActivity.this.finish();
            }
        });

        // Subscribes to the podcast by inserting a row into RSSLIST keyed by the sanitized title,
        // after checking that no row with that title exists.
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (podcastInfo == null) {
                        finish();
                    }

                    // A null or empty title is taken from the name shown in the header.
                    if (podcastTitle == null || podcastTitle.equals("")) {
                        podcastTitle = "" + nameText.getText();
                    }

                    // Quotes, tabs and newlines are removed and slashes become underscores, then
                    // the edges are trimmed. For example, Tom's Show, a newline and /Daily becomes
                    // Toms Show_Daily.
                    podcastTitle = podcastTitle.replaceAll("'", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("/", "_");
                    podcastTitle = podcastTitle.trim();

                    // A duplicate title only shows the already-exists toast; no second row is
                    // written.
                    cursor = DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this).rawQuery("select rsstitle from RSSLIST where rsstitle = ?", new String[]{podcastTitle});
                    if (cursor.getCount() >= 1) {
                        cursor.moveToNext();

                        Toast.makeText(IndivitualPodcastInfoActivity.this, getText(R.string.rssexisted), Toast.LENGTH_SHORT).show();
                    } else {
                        // Most columns come from the PodcastManager player item, not from the
                        // parsed channel: subtitle from genre, column1 from title, columns3 from
                        // duration, videotype from track number and donation_url from source.
                        // column2 is set only when the channel has an image URL.
                        values = new ContentValues();
                        values.put("rsstitle", podcastTitle);
                        values.put("rsssubtitle", PodcastManager.getInstance().getPlayer().getGenre());
                        values.put("addr", PodcastManager.getInstance().getCurrentFeedUrl());
                        values.put("typerss", "PC");
                        values.put("column1", PodcastManager.getInstance().getPlayer().getTitle());
                        if (podcastInfo != null && podcastInfo.getImageUrl() != null && !podcastInfo.getImageUrl().equals(""))
                            values.put("column2", podcastInfo.getImageUrl());                                        // cover image url
                        values.put("columns3", PodcastManager.getInstance().getPlayer().getDuration());
                        values.put("videotype", PodcastManager.getInstance().getPlayer().getTrackNumber());
                        values.put("donation_url", PodcastManager.getInstance().getPlayer().getSource());

                        DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this).insert("RSSLIST", null, values);

                        Toast.makeText(IndivitualPodcastInfoActivity.this, getText(R.string.added), Toast.LENGTH_SHORT).show();

                        // The statistics calls below swallow their own exceptions, so a failed
                        // request never undoes the insert or the toast. PodCastList shows its
                        // "added" animation on resume.
                        Mp3List.rssAdded = true;
                        try {
                            QueryParams params = new QueryParams();
                            params.put("podcastAddr", "NON_ADDRESS_REQUEST");
                            params.put("podcastTitle", podcastTitle);
                            params.put("podcastAuthor", "NON AUTHOR");
                            // The locale sent here is the stored contry_code property, while
                            // sendStatistics sends the device configuration's country.
                            String countryCode = PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(IndivitualPodcastInfoActivity.this), "contry_code");
                            params.put("podcastLocale", countryCode);
                            params.put("podcastCategory", categoryText.getText() + "");
                            RequestSender requestSender = new RequestSender();
                            requestSender.send(IndivitualPodcastInfoActivity.this, params, "statistic/addPlus.do");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Marks PodcastManager as not ready after a new subscription, as onDestroy
                        // also does.
                        PodcastManager.getInstance().setReady(false);
                        sendStatistics();
                    }

                    // Closed after either branch; onDestroy also closes the field if it is set.
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens a mail app through ACTION_SENDTO with a mailto URI built from the channel e-mail.
        emailText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (podcastInfo != null && !podcastInfo.getEmail().equals("") && podcastInfo.getEmail() != null) {
                    Uri uri = Uri.parse("mailto:" + podcastInfo.getEmail());

                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(intent);
                }
            }
        });

        // Opens the channel website through ACTION_VIEW.
        websiteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (podcastInfo != null && !podcastInfo.getWebsite().equals("") && podcastInfo.getWebsite() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(podcastInfo.getWebsite()));
                    startActivity(intent);
                }
            }
        });

        // Records press time and position for each gesture on the list. ACTION_DOWN resets the end
        // values to 0, so upX minus downX turns negative and an old release cannot pass the test.
        // Returning false leaves scrolling and clicks to the ListView.
        episodeList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressStartTime = 0;
                        downX = 0;
                        pressEndTime = 0;
                        upX = 0;

                        pressStartTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        pressEndTime = System.currentTimeMillis();

                        upX = event.getX();
                        upY = event.getY();
                }

                // a quick horizontal swipe to the right closes the screen
                if (pressEndTime - pressStartTime < 300 && upX - downX > 190 && Math.abs(upY - downY) < 100) {
                    // Example: down at x=40 and up at x=260 within 250 ms, with 30 px of vertical
                    // drift, gives 220 > 190, 250 < 300 and 30 < 100, so the screen closes. The
                    // test runs on every event, including moves.
                    finish();
                }

                return false;
            }
        });

        // The load chain starts only after all views and listeners exist, because the handlers it
        // triggers write to those views.
        loadPodcastInfo();
    }

    /**
     * Clears the PodcastManager ready flag and releases the loading dialog and the RSSLIST cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        PodcastManager.getInstance().setReady(false);

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * On each start, an idle MusicService is stopped and a playing one is bound, so the control
     * buttons can reach it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (MusicService.mediaPlayer != null) {
            if (!MusicService.mediaPlayer.isPlaying()) {
                stopService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class));
            }
        }

        // Flag 0 means this bind never creates the service; it only connects to the one already
        // playing and sets musicService for the play, pause and next buttons.
        if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
            musicConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    musicService = Mp3Controller.Stub.asInterface(service);
                }

                public void onServiceDisconnected(ComponentName className) {
                }
            };

            bindService(new Intent(IndivitualPodcastInfoActivity.this, MusicService.class), musicConnection, 0);
        }
    }
}
