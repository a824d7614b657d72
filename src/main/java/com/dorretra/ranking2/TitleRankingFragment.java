/*
 * Shows one podcast ranking as a paged RecyclerView list and opens the podcast a user picks.
 * createView builds the list with a lone loading row, and shouldUpdate and the scroll listener ask
 * the RankingListener for pages by row offset. onItemsLoaded splices each page in ahead of the
 * trailing row. Tapping a podcast row looks it up on the app server, falls back to an iTunes title
 * search, then hands the result to openPodcastHandler, which either opens the player screen or
 * offers to request the podcast. The fields offset, canLoadMore, reachedEnd, podcastInfo and
 * pendingPodcast are shared by these callbacks.
 */
package com.dorretra.ranking2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dorretra.Mp3List;
import com.dorretra.PodCastList;
import com.dorretra.R;
import com.dorretra.model.AppListItem;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.MusicItem;
import com.dorretra.model.PodcastCategory;
import com.dorretra.model.RadioItem;
import com.dorretra.model.RankingItem;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.lib.base.view.common.BaseFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Ranked list of podcasts for one selected ranking, loaded in pages of pageSize rows. listItems
 * always ends with a single trailing row: the shared loadingItem while more pages may come, or a
 * big-empty row once a page comes back empty.
 */
public class TitleRankingFragment extends BaseFragment {
    /**
     * Running sum of vertical scroll deltas from onScrolled. Each callback adds dy at two points.
     */
    private int scrollOffset = 0;
    private RecyclerView recyclerView;
    private android.support.v7.widget.LinearLayoutManager layoutManager;
    private ArrayList<AppListItem> listItems;
    private RankingAdapter adapter;
    /**
     * Gate that lets one page request go out at a time. The scroll listener clears it when it asks
     * for a page, and only onItemsLoaded sets it back to true.
     */
    private boolean canLoadMore = true;
    /**
     * Snapshot of the layout manager taken on every scroll callback. It decides whether the last
     * row is on screen.
     */
    private int firstVisibleItem, visibleCount, totalItemCount;
    /**
     * The same object is reused as the trailing loading row on every page, so removing and
     * re-adding it never creates new rows.
     */
    private AppListItem loadingItem = new AppListItem();
    private RankingListener listener;
    /**
     * Set when a page comes back null or empty. While true, reaching the bottom of the list sends
     * no further page requests.
     */
    private boolean reachedEnd = false;
    private RankingItem selectedRanking;
    /**
     * Result of the latest lookup for a tapped row, from the server parser or the iTunes parser.
     * openPodcastHandler reads it to decide between opening the player and showing the request
     * dialog.
     */
    private RadioItem podcastInfo = null;
    /**
     * The row last tapped, kept so that the request dialog can show and send its title even when
     * the lookup found nothing.
     */
    private RadioItem pendingPodcast = null;
    private LoadingDialog progressDialog;
    /**
     * offset is the row index of the page last asked for and grows by pageSize on each scroll
     * request. For example, requests go out for 50 and then 100 after the first page at 0.
     */
    private int offset = 0, pageSize = 50;
    /**
     * Smaller of the screen's two pixel sides, worked out in createView. On a 1080 x 1920 screen
     * it is 1080 in either orientation.
     */
    private int minSide = 0;

    /**
     * The lookup callbacks post an empty message here instead of opening screens themselves, so
     * the outcome is handled on the looper of the thread that created the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler openPodcastHandler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            // A non-empty album on the looked-up item is taken as its feed address, because the
            // next lines pass it to setCurrentFeedUrl. Without it, the podcast cannot be opened.
            if (podcastInfo != null && !podcastInfo.getAlbum().equals("")) {
                // The listener is told before every screen this fragment starts, which covers this
                // handler, the ad row and the mail inquiry.
                listener.onBeforeOpen();
                podcastInfo.setLyrics("PC");
                PodcastManager.getInstance().setCurrentFeedUrl(podcastInfo.getAlbum());
                PodcastManager.getInstance().setPlayer(podcastInfo);
                MediaInfo track = podcastInfo.toMediaInfo();
                Intent intent = new Intent(context, Mp3List.class);
                intent.putExtra("MyClass", track);
                PodCastList.setCurrentItem(track);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
            } else {
                // The lookup produced no playable podcast, so the user is offered to request the
                // tapped title instead.
                showRequestDialog();
            }

        }
    };

    /**
     * Asks whether to request that pendingPodcast, the row as tapped, be added. It needs setup to
     * have run first, since it reads the ranking's category from selectedRanking.
     */
    private void showRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = getResources().getString(R.string.itunes_add_request) + "\n" + pendingPodcast.getTitle();
        String yesText = getResources().getString(R.string.yes);
        String noText = getResources().getString(R.string.no);
        builder.setMessage(msg).setCancelable(true).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The send runs on a new thread so the click handler returns at once. Any
                // exception it throws is only printed.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QueryParams param = new QueryParams();
                            param.put("podcastAddr", "NON_ADDRESS_REQUEST");
                            param.put("podcastTitle", pendingPodcast.getTitle());
                            param.put("podcastAuthor", "NON AUTHOR");
                            param.put("podcastLocale", PodcastManager.getInstance().getCountryCode(context));
                            // The ranking's category goes with the request, so selectedRanking
                            // must have been set through setup.
                            param.put("podcastCategory", selectedRanking.category);
                            RequestSender sender = new RequestSender();
                            sender.send(context, param, "statistic/addPlus.do");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        }).setNegativeButton(noText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Cancelling or choosing no sends nothing.
        builder.create().show();

    }

    private void showAdInquiryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String yesText = getResources().getString(R.string.yes);
        String noText = getResources().getString(R.string.no);
        builder.setMessage("별빛스튜디오에 원하시는 팟캐스트의 광고를 문의하실 수 있습니다. 현재 무료")
                .setCancelable(true).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming hands an ACTION_SENDTO intent for this mail URI to whichever mail app
                // the system picks.
                Uri uri = Uri.parse("mailto:ads@starlight-studio.example");
                if (listener != null) listener.onBeforeOpen();
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(sendIntent);
            }
        }).setNegativeButton(noText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();

    }


    /**
     * Listener and ranking are stored as plain fields through setup, not as fragment arguments.
     */
    public static TitleRankingFragment newInstance(RankingItem selectedRanking, RankingListener listener) {

        TitleRankingFragment fragment = new TitleRankingFragment();
        fragment.setup(listener, selectedRanking);
        return fragment;
    }

    /**
     * Reports one click on an advertisement row to the app server, with the title, country,
     * current hour, click type and the device's Android ID.
     */
    private void logAdvertisementClick(MusicItem item) {
        // QueryParams is used as a JSONObject here, so the put calls below can throw a checked
        // JSONException. When one does, the later keys are skipped and the partly filled object is
        // still sent.
        JSONObject param = new QueryParams();
        try {

            param.put("podcastTitle", item.getTitle());
            param.put("countryCode", PodcastManager.getInstance().getCountryCode(context));
            param.put("date", PodcastManager.getInstance().getCurrentHour());
            param.put("count", "1");
            param.put("clickType", "CA");
            param.put("anyId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("DUER", "param =" + param);
        ApiClient client = new ApiClient();
        // The request is fire-and-forget: a success response is only logged and an error is
        // ignored.
        client.postRequest(activity, PodcastManager.baseUrl + "mergeAdvertismentLog", param, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int code, JSONObject response) {
                Logger.log("DUER", response);
            }

            @Override
            public void onError(int code, VolleyError error) {
            }
        });

    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.rp_title_lanking_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(context);
        layoutManager.setOrientation(android.support.v7.widget.LinearLayoutManager.VERTICAL);
        // The list starts at the top, with a single loading row until the first page arrives.
        layoutManager.scrollToPosition(0);
        listItems = new ArrayList<AppListItem>();

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Keeps the shorter screen side, whatever the orientation.
        if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
            minSide = displaymetrics.heightPixels;
        } else {
            minSide = displaymetrics.widthPixels;
        }
        listItems.add(loadingItem);
        // The type is set after the add, but the list holds the same object, so the row is still a
        // loading row by the time it binds.
        loadingItem.viewType = AppListItem.TYPE_LOADING;

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset = scrollOffset + dy;
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleCount = layoutManager.getChildCount();
                // Fires when the last visible row reaches the end of the adapter. For example, 10
                // rows shown from index 41 out of 51 gives 41 + 10 = 51 >= 51. Clearing
                // canLoadMore first stops further scroll callbacks from requesting the same page
                // again.
                if (canLoadMore && firstVisibleItem + visibleCount >= totalItemCount) {
                    canLoadMore = false;
                    // Once reachedEnd is set, canLoadMore is still cleared but nothing is
                    // requested, so loading stays off until onItemsLoaded runs again.
                    if (!reachedEnd) {
                        if (listItems != null && listItems.size() > 2) {
                            if (listener != null) {
                                // The offset advances before the call, so the listener gets the
                                // start row of the next page. After the first page at 0 it asks
                                // for 50.
                                offset = offset + pageSize;
                                listener.onLoadMore(offset);
                            }
                        } else {
                            if (listener != null) {
                                offset = offset + pageSize;
                                listener.onLoadMore(offset);
                            }
                        }
                    }
                }
                scrollOffset = scrollOffset + dy;
            }
        });
        adapter = new RankingAdapter();
        recyclerView.setAdapter(adapter);


        return rootView;
    }


    /**
     * Must run before the fragment shows any dialog that reads selectedRanking or calls the
     * listener, since both fields start out null.
     */
    public void setup(RankingListener listener, RankingItem selectedRanking) {
        this.listener = listener;
        this.selectedRanking = selectedRanking;
    }

    /**
     * Takes one page of rows and replaces the list's trailing row with them. It also re-opens
     * scroll loading by setting canLoadMore at the end.
     */
    protected void onItemsLoaded(ArrayList<AppListItem> newItems) {
        if (listItems == null)
            listItems = new ArrayList<AppListItem>();
        // An empty page ends the list by swapping the trailing row for a big-empty row. For
        // example, [a, b, loading] becomes [a, b, big-empty], and the change goes through the
        // adapter so only that row animates.
        if (newItems == null || newItems.size() == 0) {
            reachedEnd = true;
            if (listItems.size() > 0) {
                adapter.removeItem(listItems.size() - 1);
                adapter.addItem(new MusicItem(AppListItem.TYPE_BIG_EMPTY), listItems.size());
            }
        } else {
            // The trailing row, whether the loading row or an earlier big-empty row, is dropped
            // directly without a notification. notifyDataSetChanged below then covers the whole
            // change.
            if (listItems.size() > 0) {
                listItems.remove(listItems.size() - 1);
            }//end if

            reachedEnd = false;
            listItems.addAll(newItems);
            // For example, [loading] plus a 50-row page gives 51 rows, with loadingItem last
            // again.
            listItems.add(listItems.size(), loadingItem);
            adapter.notifyDataSetChanged();
        }

        canLoadMore = true;
    }

    @Override
    public boolean shouldUpdate() {
        Logger.log("DUER", " abResume_isRefresh");

        // A refresh asks the listener for offset 0 again, so listItems goes back to the loading row
        // alone first.
        offset = 0;
        listItems.clear();
        listItems.add(loadingItem);
        adapter.notifyDataSetChanged();

        if (listener != null) {
            listener.onLoadMore(offset);
        }
        // The reload is always started here, whatever is returned.
        return false;
    }

    /**
     * Adapter over the fragment's listItems. Rows are added and removed through addItem and
     * removeItem, so the list and the adapter notifications change together.
     */
    private class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Kept by the adapter, though none of the code in this class reads or writes it.
         */
        private SparseBooleanArray selectedItems = new SparseBooleanArray();

        private final class BigEmptyViewHolder extends RecyclerView.ViewHolder {

            private BigEmptyViewHolder(View view) {
                super(view);
            }

        }

        private final class AdRequestViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout row;
            private ImageView icon;

            private AdRequestViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.iv_icon);
                row = (RelativeLayout) view.findViewById(R.id.row);
            }
        }


        private final class PodcastViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView button;
            private LinearLayout row;
            private TextView title;
            private ImageView wallIcon;


            private PodcastViewHolder(View view) {
                super(view);

                icon = (ImageView) view.findViewById(R.id.iv_icon);
                title = (TextView) view.findViewById(R.id.title);
                button = (TextView) view.findViewById(R.id.rowbtn);
                row = (LinearLayout) view.findViewById(R.id.row);
                wallIcon = (ImageView) view.findViewById(R.id.wall_id);


            }
        }


        private final class LoadingViewHolder extends RecyclerView.ViewHolder {
            private ProgressBar progressBar;

            private LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressBar) view.findViewById(R.id.pb);
            }
        }

        private final class AdViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout row;
            private ImageView icon;
            private TextView adText;

            private AdViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.iv_icon);
                row = (RelativeLayout) view.findViewById(R.id.row);
                adText = (TextView) view.findViewById(R.id.tvAdRequest);

            }
        }

        private final class HeightZeroViewHolder extends RecyclerView.ViewHolder {

            private HeightZeroViewHolder(View view) {
                super(view);
            }
        }

        /**
         * No bounds check: position must be between 0 and listItems.size().
         */
        private void addItem(AppListItem item, int position) {
            // listItems and the adapter notification change together, so RecyclerView's view of
            // the data stays in step with the list.
            listItems.add(position, item);
            notifyItemInserted(position);
        }


        private void removeItem(int position) {
            // Out-of-range positions, including -1 from an empty list, are silently ignored.
            if (position > -1 && listItems.size() > position) {
                listItems.remove(position);
                notifyItemRemoved(position);
            }
        }

        private void bindHeightZero(RecyclerView.ViewHolder viewHolder, int position) {
            HeightZeroViewHolder holder = (HeightZeroViewHolder) viewHolder;
        }

        private void bindAdvertisement(RecyclerView.ViewHolder viewHolder, int position) {

            final AdViewHolder holder = (AdViewHolder) viewHolder;
            // Advertisement rows must be MusicItem instances, because the cast would fail for any
            // other row type.
            final MusicItem item = (MusicItem) listItems.get(position);
            if (item != null) {
                try {
                    // sourceId is loaded as the image source, with a transparent placeholder shown
                    // until it arrives. A failure here is printed, and the icon is left as it was.
                    com.bumptech.glide.Glide.with(context).load(item.sourceId).placeholder(R.drawable.thumb_transparent).into(holder.icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onBeforeOpen();

                        // The click is logged before the player is set up, and no lookup is done,
                        // because the ad item already converts straight to a RadioItem and a
                        // MediaInfo.
                        logAdvertisementClick(item);

                        RadioItem radioItem = item.toRadioItem();
                        PodcastManager.getInstance().setPlayer(radioItem);
                        MediaInfo track = item.toMediaInfo();
                        Intent intent = new Intent(context, Mp3List.class);
                        intent.putExtra("MyClass", track);
                        PodCastList.setCurrentItem(track);
                        TitleRankingFragment.this.startActivity(intent);
                        TitleRankingFragment.this.getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
                    }
                });
                // The ad text opens the inquiry dialog instead of the podcast.
                holder.adText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAdInquiryDialog();
                    }
                });

            }
        }

        private void bindPodcast(RecyclerView.ViewHolder viewHolder, final int position) {

            PodcastViewHolder holder = (PodcastViewHolder) viewHolder;
            // Every row that no other holder type claims is bound here and cast to RadioItem.
            final RadioItem item = (RadioItem) listItems.get(position);

            if (item != null) {

                try {
                    com.bumptech.glide.Glide.with(context).load(item.sourceId)
                            .placeholder(R.drawable.rss_podcasta).into(holder.icon);
                } catch (Exception e) {
                    // If the first Glide call throws, the bundled podcast drawable is shown
                    // instead.
                    com.bumptech.glide.Glide.with(context).load(Integer.valueOf(R.drawable.rss_podcasta)).into(holder.icon);
                }
                holder.title.setText(item.getTitle());

                // The rank label comes from the adapter position. Positions 1, 2 and 3 get medal
                // backgrounds with a blank label, and any other position shows its number, so
                // position 7 reads "7".
                if (position == 1) {
                    holder.button.setBackgroundResource(R.drawable.first);
                    holder.button.setText(" ");
                } else if (position == 2) {
                    holder.button.setBackgroundResource(R.drawable.second);
                    holder.button.setText(" ");
                } else if (position == 3) {
                    holder.button.setBackgroundResource(R.drawable.third);
                    holder.button.setText(" ");
                } else {
                    holder.button.setBackgroundResource(R.drawable.thumb_transparent);
                    holder.button.setText("" + position);
                }

                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A new LoadingDialog replaces the field on each tap. The handler and the
                        // error callbacks dismiss whichever dialog the field holds at that moment.
                        progressDialog = new LoadingDialog(context);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.show();
                        final String title = item.getTitle();
                        // Stored before the request goes out, so the request dialog can use it if
                        // both lookups fail.
                        pendingPodcast = item;

                        QueryParams param = new QueryParams();
                        try {
                            param.put("podcastTitle", item.getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ApiClient client = new ApiClient();

                        client.postRequest(context, PodcastManager.baseUrl + "statistic/selectSinglePodcast.do",
                                param, new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess(int code, JSONObject response) {
                                        SinglePodcastParser parser = new SinglePodcastParser();
                                        podcastInfo = parser.parse(response);
                                        // A match with a feed address goes straight to the
                                        // handler. Otherwise the title is searched on iTunes. For
                                        // example, "My Show" is sent as term=My%20Show.
                                        if (podcastInfo != null && !podcastInfo.getAlbum().equals("")) {
                                            openPodcastHandler.sendEmptyMessage(0);
                                        } else {
                                            ApiClient client2 = new ApiClient();

                                            // fall back to an iTunes search by title
                                            client2.postRequest(
                                                    context,
                                                    "https://itunes.apple.com/search?entity=podcast&term="
                                                            + Uri.encode(title), null,
                                                    new ApiClient.ResponseCallback() {
                                                        @Override
                                                        public void onSuccess(int code, JSONObject data) {

                                                            // The category passed to the parser comes from the
                                                            // ranking being viewed (selectedRanking), not from
                                                            // the clicked row.
                                                            PodcastCategory category = new PodcastCategory(
                                                                    selectedRanking.title,
                                                                    selectedRanking.category,
                                                                    selectedRanking.url, 0, 0);

                                                            ITunesLookupParser lookupParser = new ITunesLookupParser(
                                                                    PodcastManager.getInstance().getCountryCode(
                                                                            context), category);
                                                            // The handler is posted whatever this parser
                                                            // returns. It falls back to the request dialog
                                                            // itself when the result is null or has no album.
                                                            podcastInfo = lookupParser.parseAndTrack(context, data);
                                                            openPodcastHandler.sendEmptyMessage(0);

                                                        }

                                                        @Override
                                                        public void onError(int code,
                                                                            VolleyError error) {
                                                            // A failed search closes the spinner and shows a
                                                            // toast, without offering the request dialog.
                                                            progressDialog.dismiss();
                                                            Toast.makeText(context, "connection Error" , Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                        }

                                    }

                                    @Override
                                    public void onError(int code, VolleyError error) {
                                        // A failed server lookup ends the flow here, and the
                                        // iTunes search is not tried.
                                        progressDialog.dismiss();
                                        Toast.makeText(context, "connection Error" , Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                });

                holder.wallIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaInfo info = new MediaInfo();
                        // The comment dialog opens with a title built from the row's title. For
                        // example, "Daily News" becomes "To Daily News".
                        info.setTitle("To " + item.getTitle());
                        CommentDialog dialog = new CommentDialog(context, info);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
                        lpWindow.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lpWindow.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        lpWindow.windowAnimations = R.style.PauseDialogAnimation2;
                        dialog.show();
                        // The full-screen size and animation are set on the dialog's window only
                        // after show().
                        dialog.getWindow().setAttributes(lpWindow);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return listItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // Binding is chosen by holder class, and any holder not matched here is treated as a
            // podcast row.
            if (viewHolder instanceof LoadingViewHolder) {
                final LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
                holder.progressBar.setIndeterminate(true);
            } else if (viewHolder instanceof AdViewHolder) {
                bindAdvertisement(viewHolder, position);
            } else if (viewHolder instanceof AdRequestViewHolder) {
                // nothing to bind for the ad request row
            } else if (viewHolder instanceof HeightZeroViewHolder) {
                bindHeightZero(viewHolder, position);
            } else if (viewHolder instanceof BigEmptyViewHolder) {
                bindBigEmpty(viewHolder, position);
            } else {
                bindPodcast(viewHolder, position);
            }

        }

        private void bindBigEmpty(RecyclerView.ViewHolder viewHolder, int position) {
            final BigEmptyViewHolder holder = (BigEmptyViewHolder) viewHolder;
        }


        @Override
        public long getItemId(int position) {
            // Returns a custom ID for the item at the given 'position'.
            return listItems.get(position).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // Each item carries its own view type, and onCreateViewHolder maps that type to a
            // layout and holder.
            return listItems.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView;

            if (AppListItem.TYPE_LOADING == viewType) {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.common_item_loader, viewGroup, false);
                return new LoadingViewHolder(itemView);
            } else if (AppListItem.TYPE_ADVERTISEMENT == viewType) {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.advertisment_list_row, viewGroup, false);
                return new AdViewHolder(itemView);
            } else if (AppListItem.TYPE_BIG_EMPTY == viewType) {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.big_empty_row, viewGroup, false);
                return new BigEmptyViewHolder(itemView);
            } else if (AppListItem.TYPE_AD_REQUEST == viewType) {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_request_list_row, viewGroup, false);
                return new AdRequestViewHolder(itemView);

            } else if (AppListItem.TYPE_HEIGHT_ZERO == viewType) {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.height_zero_list_row, viewGroup, false);
                return new HeightZeroViewHolder(itemView);
            } else {
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.title_lanking_list_row, viewGroup, false);
                return new PodcastViewHolder(itemView);
            }

        }
    }

    /**
     * onLoadMore receives the start row of the page wanted, 0 for a refresh and then steps of
     * pageSize, and the fragment takes the rows in onItemsLoaded. onBeforeOpen is called just
     * before each activity this fragment starts.
     */
    protected interface RankingListener {
        public void onLoadMore(int offset);

        public void onBeforeOpen();
    }


}
