/*
 * Main podcast screen: a row of tab buttons switches between a fixed list read from the FIXEDLIST
 * table, the user's subscriptions and their sort mode from RSSLIST, YouTube subscriptions, a paged
 * list of new podcasts with search backed by the app server and the iTunes Search API, ranking and
 * iTunes category panels shown as fragments, and a radio view. The active tab is kept as a code in
 * PodcastManager's limit (1 fixed, 2 user or sort, 3 YouTube, 4 ranking, 5 iTunes, 6 new, 7
 * radio). The tab buttons and loadHandler read that code, onCreate uses it to pick the first tab,
 * and onDestroy saves it as "last_screen". Each list tab fills listItems and may start
 * checkUpdatesTask on a background thread, which downloads or fetches feeds and marks each row's
 * playState, while refreshHandler redraws the list every two seconds on the main thread. Row
 * clicks are routed by the row's length and position fields to the next screen, and a fast
 * rightward swipe on either list closes the activity.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dorretra.adapter.NewPodcastAdapter;
import com.dorretra.adapter.PodcastListAdapter3;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;
import com.dorretra.db.AppSettings;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.dialog.AddPodcastDialog;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.FeedParser2;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.fetch.PodcastListParser;
import com.dorretra.fetch.SearchResultParser;
import com.dorretra.ranking.RankingListDialogView;
import com.dorretra.ui.ranking.RankingPage;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.PodcastCategory;
import com.dorretra.model.RadioItem;
import com.dorretra.model.RankingItem;
import com.dorretra.paginglistview.PagingListRefresableListView;
import com.dorretra.channels.Channel;
import com.dorretra.channels.ChannelSelectFragment;
import com.dorretra.ui.radio.RadioPresenter;
import com.dorretra.ranking2.RankingPresenter;
import com.dorretra.ranking3.RankingController;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 팟캐스트 목록을 보여줍니다.
 */
 
@SuppressLint({"ClickableViewAccessibility", "InflateParams",
        "InlinedApi"})
public class PodCastList extends FragmentActivity {

    // Entries of the navigation drawer. Each gets a click listener in onCreate that closes the
    // drawer and then opens another screen, an external intent or the radio view.
    private LinearLayout radioNaviLayout;
    private LinearLayout downloadedNaviLayout;
    private LinearLayout twitterNaviLayout;
    private LinearLayout mailNaviLayout;
    private LinearLayout candleNaviLayout;
    private LinearLayout donationNaviLayout;
    private LinearLayout shareNaviLayout;
    private LinearLayout settingsNaviLayout;
    private LinearLayout aboutNaviLayout;
    private LinearLayout privacyPolicyLayout;
    private Button downloadedButton;
    private Button settingsButton;
    private Button twitterButton;
    // Drawer that holds the navigation entries. The candle button's handler, set up in
    // setupCandleButton before this is assigned, also closes it, which works because clicks only
    // arrive after onCreate has finished.
    private DrawerLayout drawer;
    private Button candleButton;
    // Row last clicked or long-clicked in either list, shared statically. showDeleteDialog reads
    // it to know which cached files and database rows to remove, and getCurrentItem hands it to
    // other code.
    private static MediaInfo currentItem;
    // Backing list of the adapter for the active list tab. Each show method replaces it with a new
    // list, so checkUpdatesTask and loadHandler always work on whichever list is current when they
    // read the field.
    private List<MediaInfo> listItems;
    // A single header row object reused by the user, sort and YouTube lists. Each of those methods
    // rewrites its title, length and album, and the length (20, 21 or 30) is what the item click
    // listener uses to decide what tapping the header does.
    private MediaInfo sortHeaderItem = new MediaInfo();
    private PodcastListAdapter3 podcastAdapter;
    private NewPodcastAdapter newPodcastAdapter;
    private Intent listIntent = null;
    private Intent aboutIntent = null;
    private Button navigationButton;
    // Opened in onCreate and closed in onDestroy together with database.
    public PodcastDatabaseHelper databaseHelper = null;
    // Last scroll state reported by listView's scroll listener. refreshHandler only redraws the
    // adapter while this is SCROLL_STATE_IDLE, so rows are not rebuilt in the middle of a fling.
    public static int scrollState = 0;

    // Writable database from databaseHelper. All list queries, the unsubscribe deletes and the
    // sort numbering run on it. It is closed in onDestroy.
    private SQLiteDatabase database = null;
    // One cursor shared by the list methods. Each of them closes the previous cursor before
    // running its own query, so at most one stays open.
    private Cursor cursor = null;
    private ListView listView;
    private PagingListRefresableListView newListView;
    private LinearLayout framesLayout;
    // ListView position saved by the long-click handler and used as an index into listItems by the
    // delete dialog. The tabs whose rows reach that dialog have no header view attached (the fixed
    // header is removed first), so the two indexes agree.
    private int deletePosition = 0;
    private Button fixedButton;
    private TextView userTextView;
    private ImageButton newImageButton;
    private Button youtubeButton;
    private Button rankingButton;
    private Button itunesButton;
    private TextView emptyTextView;
    // Header of the fixed list, inflated once by createFixedHeader. showFixedList adds it, and
    // every other tab removes it again.
    private View fixedHeaderView;


    private EditText searchEditText;
    private Button searchButton;
    private Button addUserButton;
    // Search header of the new-podcast list. showNewList builds it only while this is still null,
    // so the header and its listeners are created once per activity.
    private View newHeaderView;
    private LinearLayout countryLayout;
    private TextView countryTextView;

    private RadioPresenter userCenterPanel;
    private RankingController rankingTopPanel;
    private RankingPresenter rankingBottomPanel;

    private RankingPage itunesTopPanel;
    private RankingListDialogView itunesBottomPanel;

    // Progress dialog created by each search trigger just before searchPodcasts runs.
    // newListHandler dismisses it when results, or the lack of them, are shown.
    private LoadingDialog loadingDialog;
    // Country code from the "contry_code" property, falling back to "US" when missing or empty. It
    // is appended to the link in the share text.
    private String countryCode;
    // Scroll direction derived from listView's first visible row on each scroll state change. It
    // is static so other classes can read it.
    public static boolean scrollingUp = false;
    // Starts at -1, so the first state change with any visible row at position 0 or above counts
    // as scrolling down.
    private int lastFirstVisible = -1;

    // Category chosen in the ranking or iTunes bottom panel, kept as a bare MediaInfo with a title
    // and either a feed URL or a category type.
    public static MediaInfo pendingItem = null;

    private ChannelSelectFragment channelFragment;
    public FragmentManager fragmentManager;

    // Label that showAddedAnimation reveals when Mp3List reports a newly added feed. It is static
    // and assigned in onCreate.
    private static TextView addedTextView;
    // Times and coordinates of the last touch down and up on either list. The touch listeners
    // write them, and both the touch and the item click listeners test them for the close-by-swipe
    // gesture.
    private long touchDownTime = 0;
    private long touchUpTime = 0;
    private float touchDownX = 0;
    private float touchUpX = 0;
    private float touchDownY = 0;
    private float touchUpY = 0;
    // Prechecker property passed to new list adapters. onCreate first reads it with
    // getPropertyValue and later overwrites it with queryPropertyValue on the database, before any
    // list is built.
    private String precheckValue = "";


    // Swaps the fragment in container id and commits the transaction. A null fragment is skipped
    // so the container keeps what it had. Callers pass a plain new Fragment to blank a container.
    private void replaceFragment(int id, Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(id, fragment);
            transaction.commit();
        }
    }


    // Clears every tab button's animation first so only one button is ever scaled. Both this and
    // clearButtonAnimations act only from Lollipop on, so older devices see no scale animation at
    // all.
    private void animateView(View view) {
        clearButtonAnimations();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_button));
    }

    public static void setCurrentItem(MediaInfo item) {
        currentItem = item;
    }

    // Second stage of a search. It queries the iTunes Search API for the keyword and merges the
    // hits into map, which already holds the app server's results keyed by title. The merged
    // values become podcastList, and either callback ends by posting to newListHandler, which
    // shows the list and dismisses the loading dialog.
    private void searchItunes(final String keyword, final HashMap<String, MediaInfo> map) {
        QueryParams params = new QueryParams();
        // The keyword is URI-encoded so spaces and symbols survive in the query string. No request
        // body is sent.
        new ApiClient().postRequest(PodCastList.this, "https://itunes.apple.com/search?entity=podcast&term=" + Uri.encode(keyword), null, new ApiClient.ResponseCallback() {

            @Override
            public void onError(int httpStatus, VolleyError errors) {
                // On failure podcastList is left as searchPodcasts set it, so the server's results
                // alone are shown.
                newListHandler.sendEmptyMessage(0);
            }

            @Override
            public void onSuccess(int rcode, JSONObject result) {
                ITunesLookupParser iTunesLookupParser = new ITunesLookupParser(PodcastManager.getInstance().getCountryCode(PodCastList.this));

                ArrayList<MediaInfo> mediaInfos = iTunesLookupParser.parseList(PodCastList.this, result);
                if (mediaInfos != null) {
                    for (MediaInfo one : mediaInfos) {
                        // Merge rule by title. Example: the server gave "Talk" by artist A. An
                        // iTunes "Talk" by B replaces it in the map. An iTunes "Talk" by A leaves
                        // the server entry in place, which only takes the iTunes artwork if its
                        // own art path was null or blank. Titles new to the map are simply added.
                        MediaInfo oldItem = map.get(one.getTitle());
                        if (oldItem != null && one.getTitle().equals(oldItem.getTitle())) {
                            if (!one.getArtist().equals(oldItem.getArtist())) {
                                map.put(one.getTitle(), one);
                            }
                            if (oldItem.getArtPath() == null || oldItem.getArtPath().trim().equals("")) {
                                oldItem.setArtPath(one.getArtPath());
                            }
                        } else {
                            map.put(one.getTitle(), one);
                        }
                    }
                }

                // The list order follows HashMap iteration, not relevance or source. A final empty
                // row with length 8383 is appended, and the new-list click handler does nothing
                // for rows of that length.
                podcastList = new ArrayList<MediaInfo>(map.values());
                MediaInfo item = new MediaInfo();
                item.setLength(8383);
                podcastList.add(item);

                newListHandler.sendEmptyMessage(0);
            }
        });
    }

    // Starts the frame animation held in each view's background. The start is posted to the view's
    // message queue so it runs once the view can animate. The background must be an
    // AnimationDrawable at that moment, which is why callers set the background resource before
    // calling this.
    private void blinkViews(View... views) {
        for (View view : views) {
            final AnimationDrawable frameAnimation = (AnimationDrawable) view.getBackground();
            view.post(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.start();
                }
            });
        }
    }

    public static MediaInfo getCurrentItem() {
        return currentItem;
    }


    // Sets the activity's layout, so onCreate must call it before any findViewById. The candle
    // button then opens CandleActivity with the slide-in transition, like the candle entry in the
    // drawer.
    private void setupCandleButton() {
        setContentView(R.layout.podcastlist_inter);
        candleButton = (Button) findViewById(R.id.candle_btn);
        candleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                clearButtonAnimations();

                Intent listIntent = new Intent(PodCastList.this, CandleActivity.class);
                startActivity(listIntent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);

            }
        });
        blinkViews(candleButton);
    }

    // iTunes tab (code 5). It shows the fragment frames instead of the lists, builds seventeen
    // category entries whose feed URLs are the iTunes base URL, the country code and a genre path,
    // and links a top panel and a bottom list so that a choice in one is mirrored in the other.
    private void showItunesCategories() {
        framesLayout.setVisibility(View.VISIBLE);
        newListView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.poison_user_out);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes_selected);

        animateView(itunesButton);

        blinkViews(newImageButton);
        blinkViews(userTextView);
        blinkViews(rankingButton);

        // Clears the previous tab's rows, since this tab shows no listView.
        listItems.clear();
        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }

        PodcastManager.getInstance().setLimit(5);
        // The country code sits between the iTunes base URL
        // and each genre path.
        final String country = PodcastManager.getInstance().getCountryCode(this);

        ArrayList<PodcastCategory> categories = new ArrayList<PodcastCategory>();
        // Labels carry arrows only toward existing neighbours: index 0 has only "▶", index 16 only
        // "◀", and the ones between have both. The fourth argument is each entry's index from 0 to
        // 16.
        categories.add(new PodcastCategory(
                getString(R.string.itunes_all) + "   ▶",
                "ALL Categories",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().topPodcastsPath,
                0,
                R.id.ll_itunes_all));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_art) + "   ▶",
                "Arts1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1301Path,
                1,
                R.id.ll_itunes_art));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_business) + "   ▶",
                "Business1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1321Path,
                2,
                R.id.ll_itunes_business));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_comedy) + "   ▶",
                "Comedy1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1303Path,
                3,
                R.id.ll_itunes_comedy));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_education) + "   ▶",
                "Education1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1304Path,
                4,
                R.id.ll_itunes_education));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_game) + "   ▶",
                "Games & Hobbies1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1323Path,
                5,
                R.id.ll_itunes_game));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_gorvenment) + "   ▶",
                "Government & Organizations1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1325Path,
                6,
                R.id.ll_itunes_gorvenment));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_health) + "   ▶",
                "health1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1307Path,
                7,
                R.id.ll_itunes_health));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_kids) + "   ▶",
                "Kids & Family1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1305Path,
                8,
                R.id.ll_itunes_kids));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_music) + "   ▶",
                "Music1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1310Path,
                9,
                R.id.ll_itunes_music));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_news) + "   ▶",
                "News & Politics1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1311Path,
                10,
                R.id.ll_itunes_news));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_religion) + "   ▶",
                "Religion & Spirituality1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1314Path,
                11,
                R.id.ll_itunes_religion));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_science) + "   ▶",
                "Science & medicine1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1315Path,
                12,
                R.id.ll_itunes_science));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_society) + "   ▶",
                "Society & Culture1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1324Path,
                13,
                R.id.ll_itunes_society));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_sports) + "   ▶",
                "Sports & Propessional1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1316Path,
                14,
                R.id.ll_itunes_sports));


        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_tv) + "   ▶",
                "TV & Film1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1309Path,
                15,
                R.id.ll_itunes_tv));

        categories.add(new PodcastCategory(
                "◀   " + getString(R.string.itunes_technology) + "     ",
                "Technology1",
                PodcastManager.getInstance().itunesBaseUrl + country + PodcastManager.getInstance().genre1318Path,
                16,
                R.id.ll_itunes_technology));

        // Choosing an entry in the top panel selects the same category in the bottom list.
        itunesTopPanel = new RankingPage(this, categories, new RankingPage.OnEntrySelectedListener() {
            @Override
            public void onEntrySelected(PodcastCategory category) {
                itunesBottomPanel.selectRanking(category);
            }
        });

        // The bottom list's refresh only stops the tab button animations. Choosing an item there
        // moves the top panel to that category and records it in pendingItem with its name and
        // feed URL.
        itunesBottomPanel = new RankingListDialogView(this, categories, new RankingListDialogView.Listener() {
            @Override
            public void onRefresh() {
                clearButtonAnimations();
            }

            @Override
            public void onItemSelected(PodcastCategory category) {
                itunesTopPanel.selectEntry(category);
                pendingItem = new MediaInfo();
                pendingItem.setTitle(category.name);
                pendingItem.setUrl(category.feedUrl);
            }
        });


        // Top gets the category pager, bottom the list page and center is blanked. The top
        // container is then hidden, so only the bottom list is visible while the top panel still
        // tracks the selection.
        replaceFragment(R.id.frametop, itunesTopPanel.buildView());
        replaceFragment(R.id.frameBottom, itunesBottomPanel.createPage());
        replaceFragment(R.id.frameCenter, new Fragment());

        findViewById(R.id.frametop).setVisibility(View.GONE);
    }


    // Confirms unsubscribing from currentItem. On yes it removes the row at deletePosition,
    // refreshes the adapter, deletes the feed's cached files in the setup directory and then
    // removes its database rows. The dialog cannot be dismissed by back or by tapping outside,
    // only by a button.
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.del_rss);
        String yesText = getResources().getString(R.string.yes);
        String noText = getResources().getString(R.string.no);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The row is removed before the adapter is told, and both happen on the
                        // main thread inside the button callback.
                        listItems.remove(deletePosition);
                        String dirPath = AppSettings.getInstance(PodCastList.this).getSetupDirPath();
                        String mypath = dirPath + currentItem.getTitle();
                        podcastAdapter.notifyDataSetChanged();
                        // Cache files are named setup directory plus title. isInsideFolder rejects
                        // titles that resolve outside that directory, such as ones containing
                        // "../". In that case no file is touched, but the database rows below are
                        // still deleted.
                        if (isInsideFolder(dirPath, new File(mypath + ".xml"))) {
                            // Six cache names share the title prefix: .xml, .xml2, .pre, .pre2,
                            // .png and _all.xml. File.delete simply returns false for any that do
                            // not exist.
                            File xmlFile = new File(mypath + ".xml");
                            xmlFile.delete();
                            File xmlFile2 = new File(mypath + ".xml2");
                            xmlFile2.delete();

                            File preFile = new File(mypath + ".pre");
                            preFile.delete();
                            File preFile2 = new File(mypath + ".pre2");
                            preFile2.delete();
                            File artFile = new File(mypath + ".png");
                            artFile.delete();

                            File oldFile = new File(mypath + "_all.xml");
                            oldFile.delete();
                        }

                        // The subscription is removed by feed address (artist, since sort-mode rows
                        // carry url "ignore") and its timers by title. Both use bound arguments, so
                        // quotes in a title or URL do not break the SQL.
                        database.execSQL("DELETE FROM RSSLIST WHERE addr = ?", new Object[]{currentItem.getArtist()});
                        database.execSQL("DELETE FROM TIMER WHERE podtitle = ?", new Object[]{currentItem.getTitle()});
                    }
                })
                .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Builds the header of the new-podcast tab: an add-subscription button, a search field with
    // its button, and the country selector. showNewList calls it at most once.
    private View createSearchHeader() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        newHeaderView = inflater.inflate(R.layout.newlist_header, null, false);
        addUserButton = (Button) newHeaderView.findViewById(R.id.user_addbtn);

        searchEditText = (EditText) newHeaderView.findViewById(R.id.et_search);
        searchButton = (Button) newHeaderView.findViewById(R.id.btn_newSearch);
        countryLayout = (LinearLayout) newHeaderView.findViewById(R.id.ll_country);
        countryTextView = (TextView) newHeaderView.findViewById(R.id.tv_country);

        // Only the country part affects the label, because getDisplayCountry renders it in the
        // device's default locale. For example, code "JP" on an English device shows " Japan". An
        // empty language only falls back to "US" so the Locale has a language.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang == null || lang.equals("")) {
            lang = "US";
        }
        Locale locale = new Locale(lang, PodcastManager.getInstance().getCountryCode(this));
        countryTextView.setText(" " + locale.getDisplayCountry());

        // Each tap rechecks connectivity, with the offline-mode setting forcing 0.
        // CountryListActivity opens only when online, and NetworkChecker has already shown a toast
        // when not.
        countryLayout.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                if (PodcastManager.getInstance().getOfflineModeChecker(database).equals("yes")) {
                    networkState = 0;
                } else {
                    PodCastList.NetworkChecker check = new PodCastList.NetworkChecker();
                    networkState = check.checkNetworkState();
                }

                if (networkState == 1) {
                    clearButtonAnimations();
                    Intent listIntent = new Intent(PodCastList.this, CountryListActivity.class);
                    startActivity(listIntent);
                    overridePendingTransition(R.anim.leftin, R.anim.leftout);
                }
            }
        });
        // Clears the current player item in PodcastManager, then opens the add dialog with an
        // empty list of radio items.
        addUserButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                PodcastManager.getInstance().setPlayer(null);
                AddPodcastDialog dialog = new AddPodcastDialog(PodCastList.this, new ArrayList<RadioItem>());
                dialog.show();
            }
        });
        // Keyboard search action. A blank keyword reports the event as unhandled and falls through
        // to the default branch. Otherwise it shows the loading dialog before searchPodcasts
        // starts, because newListHandler dismisses that dialog later.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String keyword = searchEditText.getText().toString().trim();
                        if (keyword == null || "".equals(keyword)) {
                            handled = false;
                        } else {
                            loadingDialog = new LoadingDialog(PodCastList.this);
                            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            loadingDialog.show();
                            searchPodcasts();
                            handled = true;
                            break;
                        }
                    default:
                        break;
                }
                return handled;
            }
        });
        // Same as the keyboard action: blank input is ignored, anything else shows the loading
        // dialog and runs the two-stage search.
        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(searchEditText.getText().toString().trim())) {
                    loadingDialog = new LoadingDialog(PodCastList.this);
                    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog.show();
                    searchPodcasts();
                }
            }
        });

        return newHeaderView;
    }

    // Builds the fixed list's header. Tapping it opens a full-screen CommentDialog for an item
    // that has only a fixed title, so every user reaches the same comment room.
    private View createFixedHeader() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fixedHeaderView = inflater.inflate(R.layout.fixedlist_header, null, false);
        LinearLayout headerLayout = (LinearLayout) fixedHeaderView.findViewById(R.id.ll_fixed_header);
        headerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaInfo one = new MediaInfo();
                one.setTitle("쥐약공장  전체 채팅방");

                CommentDialog commentDialog = new CommentDialog(PodCastList.this, one);
                commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The params are applied after show() and replace the dialog window's attributes
                // with full width and full height.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                commentDialog.show();
                commentDialog.getWindow().setAttributes(lp);
            }
        });

        return fixedHeaderView;
    }

    // Gate for paging. 0 means a page may be requested. The scroll listener increments it on every
    // bottom hit, loadHandler resets it to 0 after appending a page or sets 999 when a page comes
    // back empty, which stops further loads.
    private int pageIndex = 0;
    // Page size used to advance pageOffset. It matches the "limitsize" of 50 sent to the server.
    private int pageSize = 50;
    // Row offset of the next page. It starts at 0 in showNewList and grows by pageSize for each
    // non-empty page taken in.
    private int pageOffset = 0;
    private PodcastListParser newListParser;
    // Page most recently parsed by loadNewPodcastPage. loadHandler reads it on the main thread.
    private List<MediaInfo> newPodcasts;
    // Search results, set by searchPodcasts and replaced by searchItunes. newListHandler shows
    // them.
    private ArrayList<MediaInfo> podcastList;

    // Loads the next page whenever the list's last item is visible. onScroll fires repeatedly at
    // the bottom, and only a call that finds pageIndex at 0 starts a request. Example: first
    // bottom hit loads and pageIndex becomes 1, later calls raise it to 2, 3 and so on without
    // loading, then the page arrives, loadHandler resets it to 0, and the next bottom hit loads
    // offset 50.
    private class PagingScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount also counts the header and footer, so reaching the bottom can trigger
            // a load before any rows exist.
            if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                if (pageIndex == 0) {
                    loadNewPodcastPage();
                }
                pageIndex++;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }
    }

    // Asks the app server for one page of new podcasts for the current country, starting at
    // pageOffset. The parsed page is stored in newPodcasts and handed to loadHandler so list
    // changes happen on the main thread. On error only a toast appears and pageIndex stays above
    // 0, so no further page is requested until showNewList resets it.
    private void loadNewPodcastPage() {
        JSONObject params = new QueryParams();

        try {
            Logger.log("DUER", PodcastManager.getInstance().getCountryCode(this), "국가코드의 상태가? pagetotal" + pageOffset);
            params.put("countryCode", PodcastManager.getInstance().getCountryCode(this));
            // The offset and size are sent as strings.
            params.put("limitposition", "" + pageOffset);
            params.put("limitsize", "50");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiClient().postRequest(PodCastList.this, PodcastManager.baseUrl + "statistic/selectNewPodcastList.do", params, new ApiClient.ResponseCallback() {
            public void onSuccess(int rcode, JSONObject result) {
                newListParser = new PodcastListParser();
                newPodcasts = newListParser.parse(result);
                loadHandler.sendEmptyMessage(0);
            }

            public void onError(int rcode, VolleyError error) {
                Toast.makeText(PodCastList.this, "connection Error", Toast.LENGTH_SHORT).show();
            }
        });
    }


    // Radio view (code 7) opened from the drawer. The top container is blanked, the radio
    // presenter's page goes in the center and the channel picker at the bottom, and the picker's
    // choices reach the presenter through the listener set in onCreate. The lists are hidden and
    // the frames shown.
    private void showDefaultView() {
        replaceFragment(R.id.frametop, new Fragment());
        replaceFragment(R.id.frameCenter, userCenterPanel.createPage());
        replaceFragment(R.id.frameBottom, channelFragment.buildView());
        userCenterPanel.loadRadioList();

        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.poison_user_out);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);

        blinkViews(newImageButton);
        blinkViews(userTextView);
        blinkViews(rankingButton);

        framesLayout.setVisibility(View.VISIBLE);
        newListView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        PodcastManager.getInstance().setLimit(7);

    }

    // Shows search results on the main thread. A null or empty podcastList only shows a "0" toast
    // and leaves the current adapter in place. Otherwise the new list gets a fresh adapter over
    // the results and its loading footer is hidden. The loading dialog is dismissed in both cases.
    @SuppressLint("HandlerLeak")
    Handler newListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (podcastList == null || podcastList.size() <= 0) {
                Toast.makeText(PodCastList.this, "0", Toast.LENGTH_SHORT).show();
            } else {
                newPodcastAdapter = new NewPodcastAdapter(PodCastList.this, podcastList);
                newListView.setAdapter(newPodcastAdapter);
                newListView.hideFooter();
            }
            loadingDialog.dismiss();
        }
    };

    // Takes in a page from loadNewPodcastPage on the main thread. An empty or missing page hides
    // the footer and sets pageIndex to 999, ending paging. A non-empty page is used only if the
    // new tab (code 6) is still active: the offset advances, the rows are appended, the list
    // redraws, the load-more state ends and the gate reopens. A page that arrives after a tab
    // switch is dropped.
    @SuppressLint("HandlerLeak")
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (newPodcasts == null || newPodcasts.size() == 0) {
                newListView.hideFooter();
                pageIndex = 999;
            } else {
                try {
                    if (PodcastManager.getInstance().getLimit() == 6) {
                        pageOffset = pageOffset + pageSize;
                        if (listItems != null) {
                            listItems.addAll(newPodcasts);
                        }
                        if (newPodcastAdapter != null) {
                            newPodcastAdapter.notifyDataSetChanged();
                        }
                        if (newListView != null && newListView.isShown()) {
                            newListView.finishLoadMore();
                        }
                        pageIndex = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Shows the "added" label with its animation. onResume calls this when Mp3List has flagged a
    // newly added feed.
    private void showAddedAnimation() {
        addedTextView.setVisibility(View.VISIBLE);
        addedTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.added_add));
    }

    // Stops the scale animation on every tab button and the added label. It acts only from
    // Lollipop on, as animateView only starts animations there. Most navigation handlers call it
    // before leaving the screen.
    private void clearButtonAnimations() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            fixedButton.clearAnimation();
            userTextView.clearAnimation();
            youtubeButton.clearAnimation();
            rankingButton.clearAnimation();
            itunesButton.clearAnimation();
            newImageButton.clearAnimation();
            addedTextView.clearAnimation();
        }
    }

    // First stage of a search. It sends the trimmed keyword to the app server, keys the returned
    // rows by title in map, with a later duplicate title overwriting an earlier one, and then
    // always continues with searchItunes using the same map, whether the server call succeeded or
    // failed. A blank keyword sends nothing.
    private void searchPodcasts() {
        final HashMap<String, MediaInfo> map = new HashMap<String, MediaInfo>();
        final String keyword = searchEditText.getText().toString().trim();
        if (!"".equals(keyword)) {
            JSONObject params = new QueryParams();
            try {
                params.put("search_word", keyword);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new ApiClient().postRequest(PodCastList.this, PodcastManager.baseUrl + "statistic/selectSearchbyWord.do", params, new ApiClient.ResponseCallback() {
                public void onSuccess(int rcode, JSONObject result) {
                    SearchResultParser searchResultParser = new SearchResultParser();
                    podcastList = searchResultParser.parse(result);
                    if (podcastList == null || podcastList.size() <= 0) {
                        podcastList = new ArrayList<MediaInfo>();
                    }
                    for (MediaInfo one : podcastList) {
                        map.put(one.getTitle(), one);
                    }

                    searchItunes(keyword, map);
                }

                public void onError(int rcode, VolleyError error) {
                    // A failed server call keeps podcastList from any earlier search, but map
                    // stays empty. If iTunes then succeeds, podcastList becomes the iTunes hits
                    // alone; if iTunes also fails, the earlier results are shown again.
                    if (podcastList == null || podcastList.size() <= 0) {
                        podcastList = new ArrayList<MediaInfo>();
                    }

                    searchItunes(keyword, map);
                }
            });

        }
    }


    // 1 when a network is connected, 0 when none is or offline mode is on. It is set in onCreate
    // and refreshed on some taps. checkUpdatesTask and refreshHandler stop when it is not 1 or is
    // 0, and it is passed on to adapters, FeedParser2 and opened items as their sample rate.
    private int networkState = 0;
    // Set false in onDestroy. The background check leaves its loop at the next row and
    // refreshHandler stops at its next tick.
    private boolean running = true;

    // Checks that file lies inside the directory a name starting with prefix would land in. Adding
    // "_" makes a trailing separator count: "/sd/app/" and "/sd/app/x" both give the parent
    // "/sd/app". A file like "/sd/app/../etc/a.xml" canonicalizes to "/sd/etc/a.xml" and fails. A
    // prefix with no parent passes, and an IOException fails.
    private static boolean isInsideFolder(String prefix, File file) {
        try {
            String base = new File(prefix + "_").getCanonicalFile().getParent();
            if (base == null) {
                return true;
            }
            String path = file.getCanonicalPath();
            // The separator is added before comparing, so "/sd/appx/a.xml" is not taken to be
            // inside "/sd/app".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Downloads url into storagePath under the item's title, with "YouTube:" replaced by
    // "YouTube_", first as "._pre" and then renamed to ".pre". It is called only from
    // checkUpdatesTask's background thread. The rename runs after the finally block whether or not
    // the copy finished, so a broken transfer leaves whatever bytes were written under .pre.
    public void downloadFile(URL url, MediaInfo item) {
        // Titles that would resolve outside the storage directory are not downloaded at all, so no
        // .pre file is written for them.
        if (!isInsideFolder(storagePath, new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + "._pre"))) {
            return;
        }
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            URLConnection conn = url.openConnection();
            conn.connect();
            bis = new BufferedInputStream(url.openStream());
            fos = new FileOutputStream(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + "._pre");

            byte[] data = new byte[1024];
            long total = 0;
            int count = 0;

            while ((count = bis.read(data)) != -1) {
                total += count;
                fos.write(data, 0, count);


                // For video types 4, 7, 9 and 11 only the start of the feed is kept. With full
                // 1024-byte reads, the 20th read brings the total to 20480, which passes 20000 and
                // ends the copy.
                if (total > 20000 && (item.getPosition() == 4 || item.getPosition() == 7 || item.getPosition() == 9 || item.getPosition() == 11)) {
                    break;
                }
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                if (bis != null) bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File preFile2 = new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + "._pre");
        preFile2.renameTo(new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + ".pre"));
    }

    // Setup directory read when the activity object is built. Every cache file name in this class
    // is this path plus the title.
    private String storagePath = AppSettings.getInstance(this).getSetupDirPath();

    // Background pass that marks each row of listItems with playState 1 when its feed looks
    // changed against the cache and 2 when it does not. The list methods start it, and so does
    // onStart, unless the prechecker setting is "no". It returns at once when running turns false
    // or networkState is not 1, and any exception silently ends the whole pass. The marks become
    // visible through refreshHandler's periodic redraw.
    private Runnable checkUpdatesTask = new Runnable() {
        public void run() {
            if (networkState != 0) {
                try {
                    // The loop rereads listItems on every pass, so if a tab switch replaces the
                    // list, the loop continues over the new list from the same index.
                    if (listItems.size() > 0) {
                        for (int i = 0; i < listItems.size(); i++) {
                            if (running == false) {
                                return;
                            }
                            if (networkState != 1) {
                                return;
                            }
                            final MediaInfo item = listItems.get(i);
                            // Rows already at state 2 are skipped. Rows whose URL contains the
                            // listed host are forced to 2 without being checked.
                            if (item.getPlayState() == 2 || (item.getUrl().indexOf("pod.ssenhosting.com") != -1)) {
                                if (item.getUrl().indexOf("pod.ssenhosting.com") != -1) {
                                    item.setPlayState(2);
                                }
                                continue;
                            }
                            // Header and sort-mode rows carry url "ignore" and are never fetched.
                            if ("ignore".equals(item.getUrl())) {
                                continue;
                            }
                            // A non-zero bitrate compares sizes. The whole feed is downloaded to
                            // .pre and any byte-length difference from the cached .xml marks the
                            // row changed. Example: .pre 10240 bytes against .xml 10240 gives 2. A
                            // missing .xml has length 0, so any non-empty download gives 1.
                            if (item.getBitrate() != 0) {
                                URL url = new URL(item.getUrl());
                                downloadFile(url, item);

                                File preFile = new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + ".pre");
                                File xmlFile = new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + ".xml");

                                if ((preFile.length() - xmlFile.length()) != 0) {
                                    item.setPlayState(1);
                                } else {
                                    item.setPlayState(2);
                                }
                            } else {
                                // Position 2 downloads the feed and compares the newest title read
                                // from the fresh .pre with the newest title in the cached .xml2.
                                if (item.getPosition() == 2) {
                                    URL url = new URL(item.getUrl());
                                    downloadFile(url, item);

                                    File preFile = new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + ".pre");

                                    FeedParser2 feedParser = new FeedParser2(networkState);
                                    File precheckFile = new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + ".xml2");
                                    String oldFileTitle = feedParser.readLatestTitle(precheckFile);
                                    String newTitle = feedParser.repairAndReadTitle(preFile);
                                    if (oldFileTitle.equals(newTitle)) {
                                        item.setPlayState(2);
                                    } else {
                                        item.setPlayState(1);
                                    }

                                } else {
                                    // Every other position downloads nothing. The newest title is
                                    // fetched straight from the URL and compared with the one in
                                    // the cached .xml.
                                    FeedParser2 feedParser = new FeedParser2(networkState);
                                    File oldFile = new File(storagePath + item.getTitle().replaceAll("YouTube:", "YouTube_") + ".xml");
                                    String oldFileTitle = feedParser.readLatestTitle(oldFile);
                                    String newTitle = feedParser.fetchLatestTitle(item.getUrl());
                                    if (oldFileTitle.equals(newTitle)) {
                                        item.setPlayState(2);
                                    } else {
                                        item.setPlayState(1);
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }
        }
    };

    // Main-thread loop started from onCreate 200 ms after launch, then repeating every 2000 ms. It
    // redraws the list so playStates set by checkUpdatesTask appear, and skips the redraw while
    // the list scrolls. Once a tick finds running false or networkState 0 it does not post again,
    // and nothing else in this class restarts it.
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (running == false) {
                return;
            }
            if (networkState == 0) {
                return;
            }
            if (podcastAdapter != null && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                podcastAdapter.notifyDataSetChanged();
            }

            refreshHandler.sendEmptyMessageDelayed(0, 2000);
        }
    };


    // Fixed tab (code 1). It builds rows from the FIXEDLIST table with the comment-room header on
    // top and then starts a background update check. The fixed button only calls this when the tab
    // is not already open, and other tabs remove the header, so the header is never added twice.
    public void showFixedList() {
        listItems = new ArrayList<MediaInfo>();
        framesLayout.setVisibility(View.GONE);
        newListView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        // The adapter is cleared before addHeaderView because ListView before API 19 only accepts
        // header views while no adapter is set.
        listView.setAdapter(null);

        if (fixedHeaderView == null) {
            createFixedHeader();
        }
        listView.addHeaderView(fixedHeaderView);
        podcastAdapter = new PodcastListAdapter3(this, listItems, networkState, precheckValue);
        listView.setAdapter(podcastAdapter);
        PodcastManager.getInstance().setLimit(1);

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed_selected);
        userTextView.setBackgroundResource(R.drawable.poison_user_out);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);

        listItems.clear();
        animateView(fixedButton);
        blinkViews(newImageButton);
        blinkViews(userTextView);
        blinkViews(rankingButton);

        if (cursor != null) {
            cursor.close();
        }
        cursor = database.rawQuery("select title,url,subtitle,streaming,type,video,reverse,"
                + "title_icon,icon_string1,icon_string2,icon_string3,"
                + "icon1,icon2,icon3,icon4,"
                + "bicon1,bicon2,bicon3,bicon4,"
                + "aicon1,aicon2,aicon3,aicon4,donation_url"
                + " from FIXEDLIST", null);

        // Column mapping: the url also goes to artist, the subtitle to album, streaming to flag,
        // and length 1 marks a fixed row. The video and reverse columns become position and
        // bitrate and must hold integer text, since Integer.valueOf throws otherwise. The icon
        // columns are carried in MediaInfo fields with unrelated names for the adapter to read
        // back.
        if (cursor.getCount() >= 1) {
            while (cursor.moveToNext()) {
                MediaInfo item = new MediaInfo();
                item.setTitle(cursor.getString(0));
                item.setUrl(cursor.getString(1));
                item.setArtist(cursor.getString(1));
                item.setAlbum(cursor.getString(2));
                item.setFlag(cursor.getString(3));
                item.setLength(1);
                item.setPosition(Integer.valueOf(cursor.getString(5)).intValue());
                item.setBitrate(Integer.valueOf(cursor.getString(6)).intValue());

                item.setArtPath(cursor.getString(7));
                item.setQuality(cursor.getString(8));
                item.setEncoding(cursor.getString(9));
                item.setChannels(cursor.getString(10));

                item.setGenre(cursor.getString(11));
                item.setComposer(cursor.getString(12));
                item.setPublisher(cursor.getString(13));
                item.setCopyright(cursor.getString(14));

                item.setIsrc(cursor.getString(15));
                item.setLabel(cursor.getString(16));
                item.setLanguage(cursor.getString(17));
                item.setComment(cursor.getString(18));

                item.setSourceUrl(cursor.getString(19));
                item.setSource(cursor.getString(20));
                item.setBitrateText(cursor.getString(21));
                item.setFormat(cursor.getString(22));
                if (cursor.getString(23) != null && !cursor.getString(23).equals("")) {
                    item.setDonationUrl(cursor.getString(23));
                }

                // Rows with either of these two titles start at playState 2, so the update check
                // skips them.
                if (cursor.getString(0).equals("도올") || cursor.getString(0).equals("라이브 스트리밍")) {
                    item.setPlayState(2);
                }
                listItems.add(item);
            }
        }
        podcastAdapter.notifyDataSetChanged();
        // A fresh background pass starts on every entry to this tab, unless the prechecker setting
        // is "no".
        if (!PodcastManager.getInstance().getPrecheckerSetting(database).equals("no")) {
            new Thread(null, checkUpdatesTask, "Background").start();
        }
    }

    // User subscriptions tab (code 2). It shows the sort header (length 20), then every RSSLIST
    // row of type "PC" or empty in sort_value order, and a closing 8383 row when at least one
    // exists. With none, the suggestion text appears instead. The adapter's sort request asks for
    // confirmation and then switches to showSortList.
    public void showUserList() {
        listItems = new ArrayList<MediaInfo>();
        framesLayout.setVisibility(View.GONE);
        newListView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Hides the label shown by showAddedAnimation.
        addedTextView.clearAnimation();
        addedTextView.setVisibility(View.GONE);

        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }
        podcastAdapter = new PodcastListAdapter3(this, listItems, networkState, precheckValue, new PodcastListAdapter3.SortListener() {
            @Override
            public void onSortRequested() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PodCastList.this);
                String message = getResources().getString(R.string.user_sort);
                String yesText = getResources().getString(R.string.yes);
                String noText = getResources().getString(R.string.no);
                builder.setMessage(message)
                        .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showSortList();
                            }
                        })
                        .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        listView.setAdapter(podcastAdapter);
        PodcastManager.getInstance().setLimit(2);

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.menu_poison_user_selected);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);

        animateView(userTextView);
        blinkViews(newImageButton);
        blinkViews(rankingButton);

        listItems.clear();
        sortHeaderItem.setTitle("Sort");
        sortHeaderItem.setLength(20);
        sortHeaderItem.setUrl("ignore");
        sortHeaderItem.setAlbum(getResources().getString(R.string.add_user_subtitle));
        listItems.add(sortHeaderItem);

        if (cursor != null) {
            cursor.close();
        }
        // Column indexes used below: 0 title, 1 subtitle, 2 addr, 3 typerss, 4 videotype, 5
        // column1, 6 column2, 7 columns3, 8 donation_url.
        cursor = database.rawQuery("select rsstitle, rsssubtitle, addr, typerss, videotype, column1, column2, columns3, donation_url from RSSLIST where typerss = 'PC' or  typerss = '' Order by sort_value ASC", null);
        if (cursor.getCount() >= 1) {
            while (cursor.moveToNext()) {
                MediaInfo item = new MediaInfo();
                item.setTitle(cursor.getString(0));
                item.setAlbum(getString(R.string.provider) + " " + cursor.getString(1));
                item.setUrl(cursor.getString(2));
                item.setArtist(cursor.getString(2));
                item.setQuality("asdf");
                item.setEncoding("asdf");
                item.setChannels("asdf");
                item.setLength(2);
                // setLength also moves position; the video type starts at 0 as for a new item.
                item.setPosition(0);

                // columns3 "1" sets bitrate 1, so the update check compares file sizes, and
                // position stays 0. Otherwise videotype becomes position only for the listed
                // values. Example: "31" gives 31 and a tap opens CartoonCastList, while "2" or "5"
                // are not listed, stay 0 and open Mp3List.
                if (cursor.getString(7) != null && cursor.getString(7).equals("1")) {
                    item.setBitrate(1);
                } else {
                    item.setBitrate(0);
                    if (cursor.getString(4) != null && cursor.getString(4).equals("4")) {
                        item.setPosition(4);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("6")) {
                        item.setPosition(6);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("7")) {
                        item.setPosition(7);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("8")) {
                        item.setPosition(8);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("9")) {
                        item.setPosition(9);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("10")) {
                        item.setPosition(10);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("11")) {
                        item.setPosition(11);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("30")) {
                        item.setPosition(30);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("31")) {
                        item.setPosition(31);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("32")) {
                        item.setPosition(32);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("33")) {
                        item.setPosition(33);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("34")) {
                        item.setPosition(34);
                    }
                }

                // An empty or null column1 defaults the flag to "y".
                if (cursor.getString(5) == null || cursor.getString(5).equals("")) {
                    item.setFlag("y");
                } else {
                    item.setFlag(cursor.getString(5));
                }
                item.setArtPath(cursor.getString(6));

                if (item.getArtPath() == null || item.getArtPath().equals("")) {
                }
                if (cursor.getString(8) != null && !cursor.getString(8).equals("")) {
                    item.setDonationUrl(cursor.getString(8));
                }


                listItems.add(item);
            }
            MediaInfo lastItem = new MediaInfo();
            lastItem.setLength(8383);
            listItems.add(lastItem);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        podcastAdapter.notifyDataSetChanged();
        if (!PodcastManager.getInstance().getPrecheckerSetting(database).equals("no")) {
            new Thread(null, checkUpdatesTask, "Background").start();
        }

    }

    // Sort mode of the subscriptions (code 2 as well). It runs the same query plus sort_value,
    // with a header of length 21 that returns to the normal list. Rows get length 22, which a tap
    // ignores, and carry their sort value in codec. The adapter receives the database and a
    // precheck value of "no", and a sort request from it returns to showUserList.
    public void showSortList() {
        listItems = new ArrayList<MediaInfo>();
        framesLayout.setVisibility(View.GONE);
        newListView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }
        podcastAdapter = new PodcastListAdapter3(this, listItems, networkState, "no", new PodcastListAdapter3.SortListener() {
            @Override
            public void onSortRequested() {
                showUserList();
            }
        }, database);
        PodcastManager.getInstance().setLimit(2);

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.menu_poison_user_selected);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);

        animateView(userTextView);
        blinkViews(newImageButton);
        blinkViews(rankingButton);

        listItems.clear();
        sortHeaderItem.setTitle(getResources().getString(R.string.user_sort));
        sortHeaderItem.setLength(21);
        sortHeaderItem.setUrl("ignore");
        sortHeaderItem.setAlbum(getResources().getString(R.string.user_sort_desc));
        listItems.add(sortHeaderItem);

        if (cursor != null) {
            cursor.close();
        }
        cursor = database.rawQuery("select rsstitle, rsssubtitle, addr, typerss, videotype, column1, column2, columns3, donation_url, sort_value from RSSLIST where typerss = 'PC' or  typerss = '' Order by sort_value ASC", null);
        // Numbers follow query order and start at 1, matching each row's index in listItems after
        // the header at 0.
        int count = 1;
        if (cursor.getCount() >= 1) {
            while (cursor.moveToNext()) {
                MediaInfo item = new MediaInfo();
                item.setTitle(cursor.getString(0));
                item.setAlbum(getString(R.string.provider) + " " + cursor.getString(1));
                item.setQuality("asdf");
                item.setEncoding("asdf");
                item.setChannels("asdf");

                // Rows carry url "ignore", so the update check skips them and a tap does nothing.
                // The feed address stays in artist, as in the other lists, for unsubscribing.
                item.setUrl("ignore");
                item.setArtist(cursor.getString(2));
                item.setLength(22);
                if (cursor.getString(7) != null && cursor.getString(7).equals("1")) {
                    item.setBitrate(1);
                } else {
                    item.setBitrate(0);
                    if (cursor.getString(4) != null && cursor.getString(4).equals("4")) {
                        item.setPosition(4);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("6")) {
                        item.setPosition(6);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("7")) {
                        item.setPosition(7);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("8")) {
                        item.setPosition(8);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("9")) {
                        item.setPosition(9);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("10")) {
                        item.setPosition(10);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("11")) {
                        item.setPosition(11);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("30")) {
                        item.setPosition(30);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("31")) {
                        item.setPosition(31);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("32")) {
                        item.setPosition(32);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("33")) {
                        item.setPosition(33);
                    } else if (cursor.getString(4) != null && cursor.getString(4).equals("34")) {
                        item.setPosition(34);
                    }
                }
                if (cursor.getString(5) == null || cursor.getString(5).equals("")) {
                    item.setFlag("y");
                } else {
                    item.setFlag(cursor.getString(5));
                }
                item.setArtPath(cursor.getString(6));

                if (item.getArtPath() == null || item.getArtPath().equals("")) {
                }

                if (cursor.getString(8) != null && !cursor.getString(8).equals("")) {
                    item.setDonationUrl(cursor.getString(8));
                }
                if (cursor.getString(9) != null && !cursor.getString(9).equals("")) {
                    // Rows without a sort value get their running number written back. SQLite
                    // sorts NULL first in ascending order, so such rows come first. Example:
                    // values null, null, "5" become "1", "2" and "5". Rows sharing a title all
                    // receive the same number, since the update matches by title.
                    item.setCodec(cursor.getString(9));
                } else {
                    // number the entries that have no sort value yet
                    database.execSQL("UPDATE RSSLIST SET sort_value = ? where rsstitle = ?", new Object[]{"" + count, cursor.getString(0)});
                    item.setCodec("" + count);
                }
                listItems.add(item);
                count++;
            }
        }
        // Unlike the other tabs, the adapter is attached only after the rows are built.
        listView.setAdapter(podcastAdapter);
        podcastAdapter.notifyDataSetChanged();
        if (!PodcastManager.getInstance().getPrecheckerSetting(database).equals("no")) {
            new Thread(null, checkUpdatesTask, "Background").start();
        }
    }

    // New podcasts tab (code 6). It attaches a fresh adapter over a new empty listItems, adds the
    // search header once, shows the loading footer and resets pageIndex and pageOffset. The first
    // page then loads through PagingScrollListener as soon as the list reports its last item
    // visible. The new button skips this while the tab is open, so paging state is not reset
    // mid-scroll.
    public void showNewList() {
        listItems = new ArrayList<MediaInfo>();
        newPodcastAdapter = new NewPodcastAdapter(PodCastList.this, listItems);
        if (newHeaderView == null) {
            newListView.addHeaderView(createSearchHeader());
        }
        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }
        framesLayout.setVisibility(View.GONE);
        newListView.setAdapter(newPodcastAdapter);
        newListView.setVisibility(View.VISIBLE);
        newListView.showFooter();
        listView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.GONE);
        // Clears any earlier search keyword, since the header view is reused across visits.
        if (searchEditText != null) {
            searchEditText.setText("");
        }


        PodcastManager.getInstance().setLimit(6);

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.poison_user_out);
        newImageButton.setBackgroundResource(R.drawable.menu_poison_new_selected);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);
        listItems.clear();

        animateView(newImageButton);

        blinkViews(userTextView);
        blinkViews(rankingButton);

        pageIndex = 0;
        pageOffset = 0;
        newPodcastAdapter.notifyDataSetChanged();
    }

    // YouTube subscriptions tab (code 3). It shows a header of length 30, which opens
    // AddYouTubeList when online, and then every RSSLIST row of type "UT". Rows get length 3 so a
    // tap opens VideoList. Bitrate is 0, so the update check uses position: 2 compares downloaded
    // titles, and 5 fetches the title directly.
    public void showYoutubeList() {
        listItems = new ArrayList<MediaInfo>();
        framesLayout.setVisibility(View.GONE);
        newListView.setVisibility(View.GONE);
        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }
        listView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        podcastAdapter = new PodcastListAdapter3(this, listItems, networkState, precheckValue);
        listView.setAdapter(podcastAdapter);
        PodcastManager.getInstance().setLimit(3);

        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.poison_user_out);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube_selected);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.poison_lanking_out);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);

        animateView(youtubeButton);
        blinkViews(newImageButton);
        blinkViews(userTextView);
        blinkViews(rankingButton);
        listItems.clear();

        sortHeaderItem.setTitle("Subscribe YouTube");
        sortHeaderItem.setLength(30);
        sortHeaderItem.setUrl("ignore");
        sortHeaderItem.setAlbum(getResources().getString(R.string.add_youtube_subtitle));
        listItems.add(sortHeaderItem);
        if (cursor != null) {
            cursor.close();
        }
        cursor = database.rawQuery("select rsstitle, rsssubtitle, addr, typerss, videotype from RSSLIST where typerss = 'UT'", null);
        if (cursor.getCount() >= 1) {
            while (cursor.moveToNext()) {
                MediaInfo item = new MediaInfo();
                item.setTitle(cursor.getString(0));
                item.setAlbum(getString(R.string.provider) + " " + cursor.getString(1));
                item.setUrl(cursor.getString(2));
                item.setArtist(cursor.getString(2));
                item.setBitrate(0);
                item.setQuality("asdf");
                item.setEncoding("asdf");
                item.setChannels("asdf");
                // setLength also moves position, so the list type goes first. A videotype of "2"
                // or null gives type 2. Any other value gives type 5.
                item.setLength(3);
                if (cursor.getString(4) != null && !cursor.getString(4).equals("2")) {
                    item.setPosition(5);
                } else {
                    item.setPosition(2);
                }

                listItems.add(item);
            }
        }
        podcastAdapter.notifyDataSetChanged();
        if (!PodcastManager.getInstance().getPrecheckerSetting(database).equals("no")) {
            new Thread(null, checkUpdatesTask, "Background").start();
        }
    }

    // Ranking tab (code 4), and the default tab in onCreate. It mirrors showItunesCategories, but
    // all seventeen entries point at the app server's statistic URL and differ only by the code in
    // the last argument. The top and bottom panels go in the frames, the center is blanked and the
    // top is hidden.
    public void showRankingList() {
        fixedButton.setBackgroundResource(R.drawable.menu_poison_fixed);
        userTextView.setBackgroundResource(R.drawable.poison_user_out);
        youtubeButton.setBackgroundResource(R.drawable.menu_poison_youtube);
        newImageButton.setBackgroundResource(R.drawable.poison_new_out);
        rankingButton.setBackgroundResource(R.drawable.menu_rpranking_selected);
        itunesButton.setBackgroundResource(R.drawable.menu_itunes);

        animateView(rankingButton);
        blinkViews(newImageButton);
        blinkViews(userTextView);

        // Clears the rows of whichever list tab was open, as this tab shows no listView.
        listItems.clear();
        framesLayout.setVisibility(View.VISIBLE);
        newListView.setVisibility(View.GONE);
        if (fixedHeaderView != null) {
            listView.removeHeaderView(fixedHeaderView);
        }
        listView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.GONE);
        PodcastManager.getInstance().setLimit(4);

        ArrayList<RankingItem> categories = new ArrayList<RankingItem>();
        categories.add(new RankingItem(
                getString(R.string.itunes_all) + "   ▶",
                "ALL Categories",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                0,
                "%%"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_art) + "   ▶",
                "Arts1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                1,
                "a"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_business) + "   ▶",
                "Business1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                2,
                "b"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_comedy) + "   ▶",
                "Comedy1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                3,
                "c"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_education) + "   ▶",
                "Education1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                4,
                "d"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_game) + "   ▶",
                "Games & Hobbies1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                5,
                "e"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_gorvenment) + "   ▶",
                "Government & Organizations1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                6,
                "f"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_health) + "   ▶",
                "health1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                7,
                "g"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_kids) + "   ▶",
                "Kids & Family1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                8,
                "h"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_music) + "   ▶",
                "Music1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                9,
                "i"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_news) + "   ▶",
                "News & Politics1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                10,
                "j"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_religion) + "   ▶",
                "Religion & Spirituality1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                11,
                "k"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_science) + "   ▶",
                "Science & medicine1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                12,
                "l"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_society) + "   ▶",
                "Society & Culture1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                13,
                "m"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_sports) + "   ▶",
                "Sports & Propessional1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                14,
                "n"));


        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_tv) + "   ▶",
                "TV & Film1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                15,
                "o"));

        categories.add(new RankingItem(
                "◀   " + getString(R.string.itunes_technology) + "   ",
                "Technology1",
                PodcastManager.baseUrl + PodcastManager.statisticPath,
                16,
                "p"));


        // The top controller gets a callback that overrides nothing.
        rankingTopPanel = new RankingController(this, categories, new RankingController.Callback() {
        });

        // The bottom list's refresh only stops button animations. Choosing an item adds it to the
        // top controller and records it in pendingItem as a title plus the category type in
        // format.
        rankingBottomPanel = new RankingPresenter(this, categories, new RankingPresenter.RankingPresenterListener() {
            @Override
            public void onRefresh() {
                clearButtonAnimations();
            }

            @Override
            public void onItemSelected(RankingItem item) {
                rankingTopPanel.addItem(item);
                pendingItem = new MediaInfo();
                pendingItem.setTitle(item.category);
                pendingItem.setFormat(item.categoryType);
            }
        });

        replaceFragment(R.id.frametop, rankingTopPanel.createView());
        replaceFragment(R.id.frameBottom, rankingBottomPanel.createPage());
        replaceFragment(R.id.frameCenter, new Fragment());

        findViewById(R.id.frametop).setVisibility(View.GONE);
    }


    // Setup order matters: the layout is set before any view lookup, fragmentManager and the
    // panels exist before a tab is shown, and listView and newListView are found before the
    // listeners and the first tab use them. onCreate ends by opening the tab stored in the limit
    // code and starting refreshHandler's loop.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the app draws its own status bar background, here black at alpha 80 of
        // 255.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.argb(80, 0, 0, 0));
        }

        databaseHelper = new PodcastDatabaseHelper(this);
        // If the database cannot be opened the activity is finished.
        try {
            database = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            finish();
        }

        // Property keys are used as stored. A missing or empty country code becomes "US".
        countryCode = PodcastManager.getInstance().getPropertyValue(this, "contry_code");
        precheckValue = PodcastManager.getInstance().getPropertyValue(this, "prechecker");
        if (countryCode == null || countryCode.equals("")) {
            countryCode = "US";
        }

        setupCandleButton();


        // Shows the free storage in a long toast. Any failure is only logged.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(getResources().getString(R.string.memory_toast));
            sb.append(" ");
            sb.append(PodcastManager.getInstance().getStorageInfo(this));
            Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ads load only when the device language is not "ko". The request is built as a
        // test-device request.
        try {
            String lang = getResources().getConfiguration().locale.getLanguage();
            if (lang != null && !lang.equals("ko")) {
                MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
                AdView mAdView = (AdView) this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();
                mAdView.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bottom spacer: 50 dp when the device has neither a permanent menu key nor a back key,
        // otherwise 1 px, so the content ends above the bottom of the screen only on the first
        // kind of device.
        LinearLayout layout = (LinearLayout) findViewById(R.id.empty);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            params.height = PodcastManager.getInstance().dpToPx(this, 50);
            layout.setLayoutParams(params);
            Logger.log("", "no hasMenuKey");
        } else {
            params.height = 1;
            layout.setLayoutParams(params);
            Logger.log("", "hasMenuKey" + hasMenuKey + " " + hasBackKey);
        }

        // Needed by replaceFragment, which the tab methods at the end of onCreate call.
        fragmentManager = getSupportFragmentManager();
        channelFragment = new ChannelSelectFragment(this);
        userCenterPanel = new RadioPresenter(this, database);
        // A picked channel is passed to the radio presenter. A null channel or presenter is
        // ignored.
        channelFragment.setPickListener(new ChannelSelectFragment.ChannelPickListener() {
            @Override
            public void onChannelPicked(Channel channel) {
                if (userCenterPanel != null && channel != null) {
                    userCenterPanel.apply(channel);
                }
            }
        });


        listItems = new ArrayList<MediaInfo>();

        navigationButton = (Button) findViewById(R.id.navigation_btn);
        newImageButton = (ImageButton) findViewById(R.id.newlist_btn);
        emptyTextView = (TextView) findViewById(R.id.tv_add_suggestion);
        fixedButton = (Button) findViewById(R.id.fixed_btn);
        userTextView = (TextView) findViewById(R.id.install_tv);
        youtubeButton = (Button) findViewById(R.id.showing_btn);
        rankingButton = (Button) findViewById(R.id.rpranking_btn);
        itunesButton = (Button) findViewById(R.id.itunesranking_btn);

        settingsButton = (Button) findViewById(R.id.settings);

        twitterButton = (Button) findViewById(R.id.twitter_btn);
        downloadedButton = (Button) findViewById(R.id.downloaded_btn2);

        radioNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_radio);
        downloadedNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_downloaded);
        twitterNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_twitter);
        mailNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_mail);
        candleNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_candle);
        donationNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_donation);

        shareNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_share);
        settingsNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_settings);
        aboutNaviLayout = (LinearLayout) findViewById(R.id.ll_navi_about);
        privacyPolicyLayout = (LinearLayout) findViewById(R.id.ll_private_policy);
        // The static label is rebound to this activity's view on every create.
        addedTextView = (TextView) findViewById(R.id.added_add_tv);
        blinkViews(twitterButton);
        drawer = (DrawerLayout) findViewById(R.id.dl_main_drawer);


        candleNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                clearButtonAnimations();
                Intent listIntent = new Intent(PodCastList.this, CandleActivity.class);
                startActivity(listIntent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });

        // Toggles the drawer from its left edge. The other handlers close it by START, which is
        // the same side in left-to-right layouts.
        navigationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.LEFT)){
                    drawer.closeDrawer(Gravity.LEFT);
                }
                else{
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Shares plain text made of the share string and a server link carrying the country code,
        // through the system chooser.
        shareNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                String shareBody = getText(R.string.sharetxt) + PodcastManager.baseUrl + "doesshe.do?nowehavetodo=CallingiTunesRankingList&cd=" + countryCode;
                clearButtonAnimations();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getText(R.string.shareintro)));
            }
        });

        downloadedNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                clearButtonAnimations();
                Intent listIntent = new Intent(PodCastList.this, Mp3ListForDownloaded.class);
                startActivity(listIntent);
            }
        });

        // Same screen as the drawer's downloads entry, without a drawer to close.
        downloadedButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearButtonAnimations();
                Intent listIntent = new Intent(PodCastList.this, Mp3ListForDownloaded.class);
                startActivity(listIntent);
            }
        });

        donationNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                clearButtonAnimations();
                Intent listIntent = new Intent(PodCastList.this, DonationActivity.class);
                startActivity(listIntent);
            }
        });


        aboutNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                clearButtonAnimations();
                aboutIntent = new Intent(PodCastList.this, AboutActivity.class);
                startActivity(aboutIntent);
                overridePendingTransition(R.anim.leftin, R.anim.leftout);

            }
        });

        settingsNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                clearButtonAnimations();
                Intent listIntent = new Intent(PodCastList.this, SetupActivity.class);
                startActivity(listIntent);
            }
        });

        // Opens a fixed profile page with ACTION_VIEW, so any app that handles the link can show
        // it.
        twitterNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);

                Uri twitter = Uri.parse("https://twitter.com/#!/example_podcast_app/");
                clearButtonAnimations();
                Intent tweet = new Intent(Intent.ACTION_VIEW, twitter);
                startActivity(tweet);
            }
        });

        privacyPolicyLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                drawer.closeDrawer(Gravity.START);

                Uri policyPage = Uri.parse("http://www.podcastapp.example/resources/html/privateinfo_en.html");
                clearButtonAnimations();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, policyPage);
                startActivity(browserIntent);
            }
        });

        // ACTION_SENDTO with a mailto URI lets only e-mail apps handle the intent.
        mailNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);

                Uri email = Uri.parse("mailto:contact@podcastapp.example");
                clearButtonAnimations();
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, email);
                startActivity(mailIntent);
            }
        });



        // Skipped when the fixed tab is already open, which also keeps its header from being added
        // twice.
        fixedButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (PodcastManager.getInstance().getLimit() != 1) {
                    showFixedList();
                }
            }
        });
        // No guard here: tapping again rebuilds the list and starts another background check.
        userTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showUserList();
            }
        });



        radioNaviLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                showDefaultView();
            }
        });

        // Skipped while the new tab is open, so the loaded pages and paging offsets survive a
        // repeated tap.
        newImageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (PodcastManager.getInstance().getLimit() != 6) {
                    showNewList();
                }
            }
        });
        youtubeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showYoutubeList();
            }
        });
        rankingButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showRankingList();
            }
        });
        itunesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showItunesCategories();
            }
        });


        // Offline mode, a database setting, forces networkState to 0 with a toast. Otherwise the
        // real connection state decides.
        if (PodcastManager.getInstance().getOfflineModeChecker(database).equals("yes")) {
            Toast.makeText(PodCastList.this, getResources().getString(R.string.offline_mode_toast), Toast.LENGTH_SHORT).show();
            networkState = 0;
        } else {
            NetworkChecker check = new NetworkChecker();
            networkState = check.checkNetworkState();
        }

        listView = (ListView) findViewById(R.id.podcast_ListView);
        newListView = (PagingListRefresableListView) findViewById(R.id.podcast_new_ListView);
        newListView.setOnScrollListener(new PagingScrollListener());
        framesLayout = (LinearLayout) findViewById(R.id.ll_ratdion_frames);
        // Records the scroll state for refreshHandler and, on each state change, the direction
        // from the first visible row. Example: first visible moving from 3 to 7 sets scrollingUp
        // to false, from 7 to 3 to true, and an unchanged row leaves it as it was.
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                PodCastList.scrollState = scrollState;
                if (view.getId() == listView.getId()) {
                    final int currentFirstVisible = listView.getFirstVisiblePosition();

                    if (currentFirstVisible > lastFirstVisible) {
                        scrollingUp = false;
                    } else if (currentFirstVisible < lastFirstVisible) {
                        scrollingUp = true;
                    }

                    lastFirstVisible = currentFirstVisible;
                }
            }
        });

        // a quick swipe to the right closes the screen
        listView.setOnTouchListener(new View.OnTouchListener() {

            // Thresholds: under 300 ms, more than 190 px to the right and under 100 px vertically.
            // Example: down at x 50, up at x 300 after 200 ms with 20 px vertical drift closes the
            // screen. Returning false lets the list still scroll and receive clicks.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The up values are zeroed on down, so during the gesture the right-move
                        // test stays false and moves cannot trigger the check before a real up.
                        touchDownTime = 0;
                        touchDownX = 0;

                        touchUpTime = 0;
                        touchUpX = 0;
                        touchDownTime = System.currentTimeMillis();
                        touchDownX = motionEvent.getX();
                        touchDownY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpTime = System.currentTimeMillis();
                        touchUpX = motionEvent.getX();
                        touchUpY = motionEvent.getY();
                        break;
                }
                if ((touchUpTime - touchDownTime) < 300 && (touchUpX - touchDownX) > 190 && Math.abs(touchUpY - touchDownY) < 100) {
                    finish();
                }
                return false;
            }
        });

        // The swipe test is repeated because the click arrives after the up event. Otherwise the
        // row's length decides: 8383 does nothing, 20 and 30 open the add screens when online, 21
        // returns to the normal subscriptions list, and 22 does nothing. Any other row opens a
        // feed screen.
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((touchUpTime - touchDownTime) < 300 && (touchUpX - touchDownX) > 190 && Math.abs(touchUpY - touchDownY) < 100) {
                    finish();
                } else {

                    Object item = listView.getItemAtPosition(position);
                    Object mItem = listView.getItemAtPosition(position);

                    // The connection is rechecked on each tap and stored in the row's sample rate,
                    // so the opened screen receives the current state.
                    if (PodcastManager.getInstance().getOfflineModeChecker(database).equals("yes")) {
                        networkState = 0;
                    } else {
                        NetworkChecker check = new NetworkChecker();
                        networkState = check.checkNetworkState();
                    }

                    PodCastList.currentItem = (MediaInfo) item;

                    MediaInfo selectedItem = ((MediaInfo) mItem);
                    selectedItem.setSampleRate(networkState);
                    PodCastList.currentItem.setSampleRate(networkState);

                    Logger.log("DUER", "DO 클릭?");
                    if (PodCastList.currentItem.getLength() == 8383) {
                        Logger.log("DUER", "DO nothihng");
                    } else if (PodCastList.currentItem.getLength() == 20) {
                        if (networkState == 1) {
                            clearButtonAnimations();
                            // Types 20 and 30 open the suggested podcast and YouTube lists, and
                            // only when online.
                            listIntent = new Intent(PodCastList.this, AddPodcastList.class);
                            startActivity(listIntent);
                            overridePendingTransition(R.anim.leftin, R.anim.leftout);
                        }
                    } else if (PodCastList.currentItem.getLength() == 21) {
                        showUserList();
                    } else if (PodCastList.currentItem.getLength() == 22) {
                    } else if (PodCastList.currentItem.getLength() == 30) {
                        if (networkState == 1) {
                            clearButtonAnimations();
                            listIntent = new Intent(PodCastList.this, AddYouTubeList.class);
                            startActivity(listIntent);
                            overridePendingTransition(R.anim.leftin, R.anim.leftout);
                        }
                    } else {

                        int videoType = PodCastList.currentItem.getPosition();
                        // Rows of the YouTube list (type 3) open VideoList. Video types 30 to 34
                        // open CartoonCastList. Every other type, listed here or not, opens Mp3List.
                        if (PodCastList.currentItem.getLength() == 3) {
                            clearButtonAnimations();
                            listIntent = new Intent(PodCastList.this, VideoList.class);
                            listIntent.putExtra("MyClass", selectedItem);
                        } else if (videoType == 0 || videoType == 2 || videoType == 4 || videoType == 6 || videoType == 7 || videoType == 8 || videoType == 9 || videoType == 10 || videoType == 11) {
                            clearButtonAnimations();
                            listIntent = new Intent(PodCastList.this, Mp3List.class);
                            listIntent.putExtra("MyClass", selectedItem);
                        } else {

                            if (videoType == 30 || videoType == 31 || videoType == 32 || videoType == 33 || videoType == 34) {
                                clearButtonAnimations();
                                listIntent = new Intent(PodCastList.this, CartoonCastList.class);
                                listIntent.putExtra("MyClass", selectedItem);
                            } else {
                                clearButtonAnimations();
                                listIntent = new Intent(PodCastList.this, Mp3List.class);
                                listIntent.putExtra("MyClass", selectedItem);
                            }
                        }
                        // No new screen is started while Mp3List is already in the foreground,
                        // although listIntent has been built.
                        if (Mp3List.isForeground) {
                        } else {
                            startActivity(listIntent);
                            overridePendingTransition(R.anim.leftin, R.anim.leftout);
                        }
                    }
                }
            }
        });

        // Long press: the 8383 row, the "Sort" header and the "Subscribe YouTube" header are left
        // unhandled. Fixed rows (length 1) at positions other than 1, 2 or 5 open Mp3List with
        // sample rate 0, the value networkState takes offline. Any other row with length under 50
        // asks to unsubscribe it.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Object item = listView.getItemAtPosition(position);
                Object mItem = listView.getItemAtPosition(position);

                PodCastList.currentItem = (MediaInfo) item;


                if (PodCastList.currentItem.getLength() == 8383) {
                    Logger.log("DUER", "DO nothihng");
                    return false;


                } else if (PodCastList.currentItem.getTitle().equals("Sort")) {

                    return false;
                } else if (PodCastList.currentItem.getTitle().equals("Subscribe YouTube")) {

                    return false;
                } else if (PodCastList.currentItem.getLength() == 1) {
                    if (PodCastList.currentItem.getPosition() == 1 || PodCastList.currentItem.getPosition() == 2 || PodCastList.currentItem.getPosition() == 5) {
                    } else {
                        MediaInfo selectedItem = ((MediaInfo) mItem);
                        selectedItem.setSampleRate(0);
                        PodCastList.currentItem.setSampleRate(0);
                        clearButtonAnimations();
                        PodCastList.this.listIntent = new Intent(PodCastList.this, Mp3List.class);
                        PodCastList.this.listIntent.putExtra("MyClass", selectedItem);
                        if (Mp3List.isForeground) {
                        } else {
                            startActivity(listIntent);
                            overridePendingTransition(R.anim.leftin, R.anim.leftout);
                        }
                    }

                } else {
                    if (PodCastList.currentItem.getLength() < 50) {
                        // The position is kept so the dialog's yes button removes this row from
                        // listItems.
                        deletePosition = position;
                        showDeleteDialog();
                    }
                }

                return true;
            }
        });

        // Same swipe test as listView. A real tap prepares a RadioItem for the player: the artist
        // as album and as the current feed URL, the bitrate as duration and the position as track
        // number. It then opens Mp3List, without the foreground check used by the other list. Any
        // exception, for example from a row that is not a MediaInfo, is only logged.
        newListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ((touchUpTime - touchDownTime) < 300 && (touchUpX - touchDownX) > 190 && Math.abs(touchUpY - touchDownY) < 100) {
                    finish();
                } else {
                    try {


                        Object item = newListView.getItemAtPosition(position + 1);
                        Object mItem = newListView.getItemAtPosition(position + 1);


                        if (PodcastManager.getInstance().getOfflineModeChecker(database).equals("yes")) {
                            networkState = 0;
                        } else {
                            NetworkChecker check = new NetworkChecker();
                            networkState = check.checkNetworkState();
                        }


                        PodCastList.currentItem = (MediaInfo) item;
                        if (PodCastList.currentItem.getLength() == 8383) {

                        } else {
                            MediaInfo selectedItem = ((MediaInfo) mItem);
                            selectedItem.setSampleRate(networkState);
                            PodCastList.currentItem.setSampleRate(networkState);

                            RadioItem playerItem = new RadioItem();
                            playerItem.setAlbum(PodCastList.currentItem.getArtist());
                            playerItem.setTitle(PodCastList.currentItem.getTitle());
                            playerItem.setDuration(PodCastList.currentItem.getBitrate());
                            playerItem.setTrackNumber(PodCastList.currentItem.getPosition() + "");
                            PodcastManager.getInstance().setCurrentFeedUrl(PodCastList.currentItem.getArtist());
                            PodcastManager.getInstance().setPlayer(playerItem);

                            clearButtonAnimations();
                            Intent mp3ListIntent = new Intent(PodCastList.this, Mp3List.class);
                            mp3ListIntent.putExtra("MyClass", selectedItem);
                            setCurrentItem(selectedItem);
                            startActivity(mp3ListIntent);
                            overridePendingTransition(R.anim.leftin, R.anim.leftout);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same swipe gesture as on listView, sharing the same touch fields.
        newListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = 0;
                        touchDownX = 0;
                        touchUpTime = 0;
                        touchUpX = 0;
                        touchDownTime = System.currentTimeMillis();
                        touchDownX = motionEvent.getX();
                        touchDownY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpTime = System.currentTimeMillis();
                        touchUpX = motionEvent.getX();
                        touchUpY = motionEvent.getY();
                        break;
                }
                if ((touchUpTime - touchDownTime) < 300 && (touchUpX - touchDownX) > 190 && Math.abs(touchUpY - touchDownY) < 100) {
                    finish();
                }
                return false;
            }
        });
        // Read from the database now, so every adapter built from here on gets this value rather
        // than the one read at the start.
        precheckValue = PodcastManager.getInstance().queryPropertyValue(database, "prechecker");
        // Reopens the saved tab for codes 2 to 5. Codes 1, 6, 7 and any other value open the
        // ranking tab. Example: leaving on the fixed tab (1) reopens on ranking.
        if (PodcastManager.getInstance().getLimit() == 2) {
            showUserList();
        } else if (PodcastManager.getInstance().getLimit() == 3) {
            showYoutubeList();
        } else if (PodcastManager.getInstance().getLimit() == 4) {
            showRankingList();
        } else if (PodcastManager.getInstance().getLimit() == 5) {
            showItunesCategories();
        } else {
            showRankingList();
        }

        // Starts the redraw loop shortly after launch. It repeats every two seconds from then on.
        refreshHandler.sendEmptyMessageDelayed(0, 200);
    }


    // Adds a single icon-only item with an empty title.
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem settings = menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, "");
        settings.setIcon(R.drawable.settings_icon);

        return super.onCreateOptionsMenu(menu);
    }

    // Whichever item is chosen, the settings screen opens.
    public boolean onOptionsItemSelected(MenuItem item) {
        clearButtonAnimations();
        Intent listIntent = new Intent(PodCastList.this, SetupActivity.class);
        startActivity(listIntent);
        return true;
    }

    // Each time the activity becomes visible another background check starts. On first launch this
    // is in addition to the one started by the tab opened in onCreate.
    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!PodcastManager.getInstance().getPrecheckerSetting(database).equals("no")) {
                new Thread(null, checkUpdatesTask, "Background").start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    // Mp3List raises a static flag when a feed was added there. It is shown once here and cleared.
    @Override
    public void onResume() {
        super.onResume();
        if (Mp3List.rssAdded) {
            showAddedAnimation();
            Mp3List.rssAdded = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }


    // Saves the current tab code as "last_screen" through a separate database handle, before the
    // activity's own database is closed. It then dismisses the search dialog, drops pending search
    // messages, closes the database and helper, and clears running so the background pass and the
    // redraw loop stop at their next step.
    public void onDestroy() {
        try {
            PodcastManager.getInstance().saveProperty(DatabaseManager.getDatabase(this), "last_screen", PodcastManager.getInstance().getLimit() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (newListHandler != null) {
            newListHandler.removeMessages(0);
        }
        if (database != null) {
            database.close();
        }
        if (databaseHelper != null) {
            databaseHelper.close();
        }

        running = false;
    }

    // Every close, including the swipe gesture, goes through here and so plays the slide-out
    // transition.
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.rightout, R.anim.rightin);
    }


    // Takes a snapshot of the Wi-Fi and mobile NetworkInfo when built. Callers create a new one
    // for each check, so the state is read fresh each time.
    class NetworkChecker {
        private ConnectivityManager connectivityManager = null;
        private NetworkInfo wifiInfo = null;
        private NetworkInfo mobileInfo = null;

        public NetworkChecker() {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        /**
         * Returns 1 when Wi-Fi, mobile or WiMAX reports connected, otherwise 0 after a "no
         * internet" toast. A null WiMAX info throws inside the inner try and the check is retried
         * with Wi-Fi and mobile only. A null mobile info reaches the outer catch, which checks
         * Wi-Fi alone.
         */
        public int checkNetworkState() {
            try {
                try {
                    if (wifiInfo.isConnected() || mobileInfo.isConnected() || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) {
                        return 1;
                    } else {
                        Toast.makeText(PodCastList.this, getResources().getString(R.string.noxml_noinernet), Toast.LENGTH_SHORT).show();
                        return 0;
                    }
                } catch (NullPointerException npe) {
                    if (wifiInfo.isConnected() || mobileInfo.isConnected()) {
                        return 1;
                    } else {
                        Toast.makeText(PodCastList.this, getResources().getString(R.string.noxml_noinernet), Toast.LENGTH_SHORT).show();
                        return 0;
                    }
                }
            } catch (NullPointerException npe) {
                // no mobile network info on this device
                if (wifiInfo.isConnected()) {
                    return 1;
                } else {
                    Toast.makeText(PodCastList.this, getResources().getString(R.string.noxml_noinernet), Toast.LENGTH_SHORT).show();
                    return 0;
                }
            }
        }
    }
}
