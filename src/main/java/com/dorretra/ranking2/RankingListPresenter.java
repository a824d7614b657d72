/*
 * Builds one ranking list page and feeds it data page by page. createPage wraps a
 * TitleRankingFragment, and that fragment's load-more events call fetchPodcasts, which posts a
 * query for the requested start position and parses the "result" array into RadioItem entries. The
 * parsed list is stored in the podcasts field and delivered through dataHandler, so onItemsLoaded
 * runs on the thread whose looper built the presenter. On the first page a header or an ad is
 * inserted at index 0. A request error only shows a toast, and the fragment receives nothing.
 */
package com.dorretra.ranking2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;
import com.dorretra.model.AppListItem;
import com.dorretra.model.MusicItem;
import com.dorretra.model.RadioItem;
import com.dorretra.model.RankingItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingListPresenter extends BaseViewHelper {

	private RankingItem rankingItem;
	private RankingListCallback callback;
	/**
	 * Replaced, never appended to, on each response, so the fragment gets only the latest page's
	 * entries (plus the index-0 entry on page 0).
	 */
	private ArrayList<AppListItem> podcasts = new ArrayList<AppListItem>();
	/**
	 * Set by createPage; dataHandler drops results while it is still null.
	 */
	private TitleRankingFragment listFragment;

	protected RankingListPresenter(Context context, RankingItem rankingItem, RankingListCallback callback) {
		super(context);
		this.callback = callback;
		this.rankingItem = rankingItem;
	}

	@Override
	public void prepareView() {
	}

	private void prepareItems() {
	}

	protected BaseFragment createPage() {
		prepareItems();
		// fragmentListener is a field initializer, so it already exists here; the fragment's
		// load-more and before-open events come back through it.
		listFragment = TitleRankingFragment.newInstance(rankingItem, fragmentListener);
		return this.apply(listFragment);
	}

	private TitleRankingFragment.RankingListener fragmentListener = new TitleRankingFragment.RankingListener() {

		@Override
		public void onLoadMore(int startPosition) {
			fetchPodcasts(startPosition);
		}

		@Override
		public void onBeforeOpen() {
			// The callback is optional: onBeforeOpen is forwarded as onRetry only when one was
			// given.
			if (callback != null) {
				callback.onRetry();
			}
		}
	};

	protected interface RankingListCallback {
		void onRetry();
	}

	// Requests up to 50 ranking entries from startPosition and hands them to the list fragment.
	private void fetchPodcasts(int startPosition) {
		JSONObject queryParam = new QueryParams();

		// A failure while filling the params is only printed, and the request is still sent with
		// whatever keys were set.
		try {
			queryParam.put("countryCode", PodcastManager.getInstance().getCountryCode(context));
			queryParam.put("categoryType", rankingItem.categoryType);
			queryParam.put("intStart", String.valueOf(startPosition));
			// intEnd is the constant "50" for every start position, e.g. both startPosition 0 and
			// 50 send "50".
			queryParam.put("intEnd", "50");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug("DUER", "param =" + queryParam);

		new ApiClient().postRequest(context, rankingItem.url, queryParam, new ApiClient.ResponseCallback() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {

				Logger.debug("DUER", response);

				// An empty response object (length 0) falls through to an empty list, which still
				// gets the page-0 entry below.
				if (response != null && !response.equals("") && response.length() > 0) {
					JSONArray result = response.optJSONArray("result");
					podcasts = new ArrayList<AppListItem>();
					for (int i = 0; i < result.length(); i++) {
						try {
							JSONObject o = result.getJSONObject(i);

							RadioItem podcast = new RadioItem();
							podcast.setTitle(o.optString("PODCAST_TITLE"));
							podcast.sourceId = o.optString("ICON_ADDRESS");
							podcast.setAlbum(o.optString("PODCAST_ADDRESS"));
							podcast.setGenre(o.optString("PODCAST_AUTHOR"));
							// optString gives "" for a missing key, so parseInt throws; the catch
							// then drops just that entry and the loop continues with the next one.
							podcast.setDuration(Integer.parseInt(o.optString("REVERSE_TYPE")));
							podcast.setTrackNumber(o.optString("PODCAST_TYPE"));

							podcasts.add(podcast);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					podcasts = new ArrayList<AppListItem>();
				}
				
				// Only the first page gets the extra entry, e.g. a load at 0 yields header plus
				// rows and a load at 50 yields rows only.
				if (startPosition == 0) {
					// A categoryType of exactly "%%" gets a random ad from PodcastManager; any
					// other value gets a TYPE_HEADER MusicItem.
					if(rankingItem.categoryType.equals("%%")) {
						podcasts.add(0, PodcastManager.getInstance().getRandomAd());
					} else {
						podcasts.add(0, new MusicItem(AppListItem.TYPE_HEADER));
					}
				}
				// The list is handed over through dataHandler rather than by calling the fragment
				// from this callback.
				dataHandler.sendEmptyMessage(0);
			}

			@Override
			public void onError(int statusCode, VolleyError error) {
				// On error, podcasts and the fragment's list stay as they were.
				Toast.makeText(context, "connection Error", Toast.LENGTH_SHORT).show();
			}
		});

	}

	@SuppressLint("HandlerLeak")
	private Handler dataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// podcasts is read when the message is handled, so if a newer response has replaced
			// the field by then, the newer list is delivered.
			if (listFragment != null && msg.what == 0) {
				listFragment.onItemsLoaded(podcasts);
			}
		};
	};

}
