/*
 * Shows one category's podcast ranking as a list page inside the ranking pager. createView wires
 * the list and starts updateItems. On a background thread, updateItems reuses a list passed
 * through init or else parses the category feed, puts a header or ad row first, reports the list
 * through Callback.onItemsLoaded and posts to loadedHandler, which shows it on the main thread. A
 * tap looks the podcast up on the app server by title and falls back to an iTunes search;
 * openHandler then opens its episode list or offers to send an add request. Touch timing filters
 * out clicks that end a swipe, and scrolling publishes state and direction in static fields.
 */
package com.dorretra.ranking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dorretra.Mp3List;
import com.dorretra.PodCastList;
import com.dorretra.R;
import com.dorretra.adapter.PodcastListAdapter2;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.feed.AppFeedParser;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.AppListItem;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.MusicItem;
import com.dorretra.model.PodcastCategory;
import com.dorretra.model.RadioItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * newInstance creates the page and calls init, so the category, cached list and callback are set
 * before createView runs updateItems.
 */
@SuppressLint("SetJavaScriptEnabled")
public class RankingListFragment extends BaseFragment
{
    /**
     * A null items list makes the page fetch its own rows; a non-empty one is shown without
     * fetching.
     */
    public static RankingListFragment newInstance(PodcastCategory selectedPodcastCategory, List<AppListItem> items,
        Callback callback)
    {
        RankingListFragment fragment = new RankingListFragment();
        fragment.init(selectedPodcastCategory, items, callback);
        return fragment;
    }

    /**
     * onItemsLoaded hands a freshly fetched list to the owner for caching; onNothingSelected is
     * called just before a found podcast is opened.
     */
    public interface Callback
    {
        void onNothingSelected();

        void onItemsLoaded(PodcastCategory selectedPodcastCategory, List<AppListItem> items);
    }

    /**
     * These fields are static, so every page writes and reads the same values: the last scroll
     * state, and whether the last judged scroll went toward the top of the list.
     */
    public static int scrollState = 0;
    public static boolean scrollingUp = false;

    private ListView listView;
    private List<AppListItem> listItems;
    private LoadingDialog progressDialog;
    private ProgressBar progressBar;

    private PodcastListAdapter2 adapter;
    private Callback callback;

    private PodcastCategory ranking = null;
    /**
     * selectedPodcast starts as the tapped row and is replaced by the server or iTunes lookup
     * result, which may be null. pendingPodcast keeps the tapped row, so the add request can still
     * use its title.
     */
    private RadioItem selectedPodcast = null;
    private RadioItem pendingPodcast = null;

    /**
     * The touch listener sets these, and the click listener reads them to tell a swipe from a tap.
     */
    private long touchDownTime = 0, touchUpTime = 0;
    private float touchDownX = 0, touchUpX = 0, touchDownY = 0, touchUpY = 0;

    private AppFeedParser loader = null;

    /**
     * Starts below any real position, so the first judged scroll, at any index from 0 up, sets
     * scrollingUp to false.
     */
    private int lastFirstVisible = -1;

    private void updateItems()
    {
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // With no category there is nothing to load, so only the handler runs. It hides
                // the progress bar and shows whatever listItems holds.
                if (ranking == null)
                {
                    loadedHandler.sendEmptyMessage(0);
                    return;
                }
                // A non-empty list, from init or an earlier load, already carries its first header
                // or ad row, so it is shown as is, without parsing and without adding another row.
                if (listItems != null && listItems.size() != 0)
                {
                    loadedHandler.sendEmptyMessage(0);
                    return;
                }

                loader = new AppFeedParser(ranking.feedUrl);
                if (ranking != null)
                {
                    // parseEntries runs on this worker thread. Its result may be null; then no
                    // first row is added, and null is still reported to the callback.
                    listItems = loader.parseEntries();
                    // The category whose view id is ll_itunes_all gets a random ad from
                    // PodcastManager as its first row; every other category gets a TYPE_HEADER row
                    // there. Both are converted with toRadioItem before they are inserted.
                    if (ranking.viewId == R.id.ll_itunes_all)
                    {
                        MusicItem heroAd = (MusicItem)PodcastManager.getInstance().getRandomAd();
                        if (listItems != null)
                            listItems.add(0, heroAd.toRadioItem());
                    }
                    else
                    {
                        if (listItems != null)
                        {
                            MusicItem headerRow = new MusicItem(AppListItem.TYPE_HEADER);
                            listItems.add(0, headerRow.toRadioItem());
                        }
                    }

                    // This is called on the worker thread with the first row already in the list,
                    // so what the owner caches matches what is shown.
                    callback.onItemsLoaded(ranking, listItems);
                }
                // Views may only be touched on the main thread, so the worker posts an empty
                // message and loadedHandler updates the list there.
                loadedHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so its messages
     * are handled on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler loadedHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            progressBar.setVisibility(View.GONE);
            showAllItems("ALL");
        }
    };

    /**
     * Runs after a lookup finishes. A found podcast with a non-empty album is marked with lyrics
     * "PC", set as PodcastManager's current feed URL and player, and opened in Mp3List with its
     * MediaInfo under the extra "MyClass". A null or address-less result leads to the add request
     * dialog instead.
     */
    @SuppressLint("HandlerLeak")
    private Handler openHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            progressDialog.dismiss();

            if (selectedPodcast != null && !selectedPodcast.getAlbum().equals(""))
            {
                callback.onNothingSelected();

                RadioItem podcast = selectedPodcast;
                // podcast is the same object as selectedPodcast, so setLyrics changes the item
                // that is passed to setPlayer and converted by toMediaInfo.
                podcast.setLyrics("PC");

                PodcastManager.getInstance().setCurrentFeedUrl(selectedPodcast.getAlbum());
                PodcastManager.getInstance().setPlayer(podcast);

                MediaInfo item = selectedPodcast.toMediaInfo();
                Intent intent = new Intent(context, Mp3List.class);
                intent.putExtra("MyClass", item);
                PodCastList.setCurrentItem(item);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
            else
            {
                showRequestDialog();
            }

        }
    };

    /**
     * Asks whether to request that the tapped podcast be added, showing the itunes_add_request
     * text with the title on a new line. Yes starts a new thread that posts to
     * statistic/addPlus.do: the title, the country code from PodcastManager, the category name,
     * and placeholder address and author. No only cancels the dialog.
     */
    private void showRequestDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = getResources().getString(R.string.itunes_add_request);
        // Uses pendingPodcast because selectedPodcast may be null here after a lookup that found
        // nothing.
        String titleLine = '\n' + pendingPodcast.getTitle();
        String yesText = getResources().getString(R.string.yes);
        final String noText = getResources().getString(R.string.no);
        builder.setMessage(msg + titleLine).setCancelable(true).setPositiveButton(yesText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            QueryParams param = new QueryParams();
                            param.put("podcastAddr", "NON_ADDRESS_REQUEST");
                            param.put("podcastTitle", pendingPodcast.getTitle());
                            param.put("podcastAuthor", "NON AUTHOR");
                            param.put("podcastLocale", PodcastManager.getInstance().getCountryCode(context));
                            param.put("podcastCategory", ranking.name);

                            RequestSender sender = new RequestSender();
                            sender.send(context, param, "statistic/addPlus.do");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }).start();
            }
        }).setNegativeButton(noText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * A null list keeps whatever listItems already holds.
     */
    private void init(PodcastCategory selectedPodcastCategory, List<AppListItem> listItems, Callback callback)
    {
        this.ranking = selectedPodcastCategory;
        this.callback = callback;
        if (listItems != null)
            this.listItems = listItems;
    }

    @Override
    public boolean shouldUpdate()
    {
        return false;
    }

    /**
     * Does nothing on an empty list. Otherwise it shows a copy of the list with a TYPE_ALL row
     * appended, so the list itself (shared with the pager's cache) never gets the row.
     */
    private void showAllItems(String param)
    {
        if (listItems == null || listItems.size() <= 0)
            return;

        MusicItem allRow = new MusicItem(AppListItem.TYPE_ALL);
        List<AppListItem> rows = new ArrayList<AppListItem>(listItems);
        rows.add(allRow.toRadioItem());

        adapter = new PodcastListAdapter2(context, activity, rows, callback);
        listView.setAdapter(adapter);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.title_lanking_list_inpager, container, false);
        PodcastManager.getInstance().setReady(true);

        progressBar = (ProgressBar)view.findViewById(R.id.pb);

        listView = (ListView)view.findViewById(R.id.title_list_row);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int pos, long id)
            {
                // ignore a click that ends a quick horizontal swipe
                if (touchUpTime - touchDownTime < 300)
                {
                    // For example, a press at x 10 and release at x 250 within 200 ms, with 40 px
                    // of vertical movement: 240 > 190 and 40 < 100, so the click is dropped. A
                    // leftward swipe gives a negative difference and never matches.
                    if (touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100)
                    {
                        return;
                    }
                }

                Object row = listView.getItemAtPosition(pos);
                selectedPodcast = (RadioItem)row;
                pendingPodcast = (RadioItem)row;

                Logger.log("DUER viewtype = " + selectedPodcast.viewType);

                // The TYPE_ALL row that showAllItems appends is not a podcast, so it starts no
                // lookup.
                if (selectedPodcast.viewType == AppListItem.TYPE_ALL)
                    return;

                progressDialog = new LoadingDialog(context);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.show();

                // The title is kept before selectedPodcast is replaced in onSuccess, for use as
                // the iTunes search term.
                final String keyword = selectedPodcast.getTitle();

                QueryParams param = new QueryParams();
                try
                {
                    param.put("podcastTitle", selectedPodcast.getTitle());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // First asks the app server for the podcast by title. SinglePodcastParser turns
                // the response into the RadioItem that replaces selectedPodcast.
                new ApiClient().postRequest(context, PodcastManager.baseUrl + "statistic/selectSinglePodcast.do", param, new ApiClient.ResponseCallback()
                {
                    @Override
                    public void onSuccess(int statusCode, JSONObject item)
                    {
                        SinglePodcastParser parser = new SinglePodcastParser();
                        selectedPodcast = parser.parse(item);

                        // A missing server record or an empty album falls back to an iTunes
                        // podcast search. Uri.encode escapes the title, so My Show becomes
                        // My%20Show.
                        if (selectedPodcast == null || selectedPodcast.getAlbum().equals(""))
                        {
                            new ApiClient().postRequest(context,
                                "https://itunes.apple.com/search?entity=podcast&term=" + Uri.encode(keyword), null, new ApiClient.ResponseCallback()
                                {
                                    @Override
                                    public void onSuccess(int statusCode, JSONObject item)
                                    {
                                        // parseAndTrack's result becomes selectedPodcast even when
                                        // it is null; openHandler then chooses between opening it
                                        // and the add request.
                                        ITunesLookupParser iParser = new ITunesLookupParser(PodcastManager.getInstance()
                                            .getCountryCode(context), ranking);
                                        selectedPodcast = iParser.parseAndTrack(context, item);

                                        openHandler.sendEmptyMessage(0);
                                    }

                                    @Override
                                    public void onError(int statusCode, VolleyError error)
                                    {
                                        // When either request fails, the loading dialog closes, a
                                        // toast reports the error, and openHandler does not run.
                                        progressDialog.dismiss();
                                        Toast.makeText(context, "connection Error", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                        else
                        {
                            openHandler.sendEmptyMessage(0);
                        }
                    }

                    @Override
                    public void onError(int statusCode, VolleyError error)
                    {
                        progressDialog.dismiss();
                        Toast.makeText(context, "connection Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });

        // Only records gesture positions and times. Returning false leaves the touch to the
        // ListView, so scrolling and item clicks still happen.
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    // Clearing the release values on each new press keeps a previous gesture's
                    // release from pairing with this press before the new release arrives.
                    touchDownTime = 0;
                    touchDownX = 0;
                    touchUpTime = 0;
                    touchUpX = 0;

                    touchDownTime = System.currentTimeMillis();
                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    break;
                case MotionEvent.ACTION_UP:
                    touchUpTime = System.currentTimeMillis();
                    touchUpX = event.getX();
                    touchUpY = event.getY();

                    break;
                }
                if (touchUpTime - touchDownTime < 300)
                {
                    if (touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100)
                    {
                    }
                }

                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int newState)
            {
                scrollState = newState;

                if (view.getId() == listView.getId())
                {
                    // Direction is judged only when the scroll state changes. A higher first
                    // visible index, for example 3 to 7, sets scrollingUp to false. A lower one
                    // sets it to true, and an equal one keeps the old value.
                    final int currentFirstVisibleItem = listView.getFirstVisiblePosition();

                    if (currentFirstVisibleItem > lastFirstVisible)
                        scrollingUp = false;
                    else if (currentFirstVisibleItem < lastFirstVisible)
                        scrollingUp = true;

                    lastFirstVisible = currentFirstVisibleItem;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        // Started last, after progressBar and listView are assigned, since updateItems and
        // loadedHandler use both.
        updateItems();

        return view;
    }
}
