/*
 * Lists ranked podcasts for one category and opens a chosen one. createView starts a background
 * thread that fetches the list with StatisticDetailParser, then loadHandler hides the spinner and
 * sets an EpisodeRankingAdapter on the UI side. Tapping a row shows a loading dialog and resolves
 * the title on another thread, first with SinglePodcastParser and, when no feed address comes
 * back, with ITunesLookupParser; detailHandler then opens the info screen. Scroll state and
 * direction are written to static fields that every instance shares.
 */
package com.dorretra.ranking2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorretra.IndivitualPodcastInfoActivity;
import com.dorretra.R;
import com.dorretra.adapter.EpisodeRankingAdapter;
import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.fetch.SinglePodcastParser;
import com.dorretra.fetch.StatisticDetailParser;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.PodcastCategory;
import com.dorretra.model.RadioItem;

import java.util.List;

public class TitleListFragment extends BaseFragment {

	/**
	 * Use this factory so that the category is set before the view is created.
	 */
	public static TitleListFragment newInstance(PodcastCategory category) {
		TitleListFragment fragment = new TitleListFragment();
		fragment.category = category;
		return fragment;
	}

	private ListView listView;
	private List<RadioItem> podcasts;
	private RadioItem selectedPodcast;
	private RadioItem selectedItem;

	private LoadingDialog detailDialog;
	private ProgressBar progressBar;

	private PodcastCategory category;
	/**
	 * Public and static, so the last scroll change in any instance wins.
	 */
	public static int scrollState = ListView.OnScrollListener.SCROLL_STATE_IDLE;

	private int lastFirstVisible;
	/**
	 * Becomes true when the first visible row moves to a lower position and false when it moves
	 * higher; an equal position leaves it unchanged, e.g. 5 then 3 gives true.
	 */
	public static boolean isScrollingUp = false;

	private StatisticDetailParser podcastFetcher;

	@SuppressLint("HandlerLeak")
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			// A new adapter is set on each load, replacing any earlier one.
			listView.setAdapter(new EpisodeRankingAdapter(context, podcasts));
		}
	};

	/**
	 * Dismisses the dialog and opens the info screen when the lookup gave a feed address.
	 */
	@SuppressLint("HandlerLeak")
	private Handler detailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			detailDialog.dismiss();
			// An empty feed address opens nothing; only the dialog is closed.
			if (selectedItem != null && !selectedItem.getAlbum().equals("")) {
				selectedItem.setLyrics("PC");
				PodcastManager.getInstance().setCurrentFeedUrl(selectedItem.getAlbum());
				PodcastManager.getInstance().setPlayer(selectedItem);
				startActivity(new Intent(context, IndivitualPodcastInfoActivity.class));
				// Applies the left slide animation to the activity switch.
				getActivity().overridePendingTransition(R.anim.leftin, R.anim.leftout);
			}
		}
	};

	private void updateItems() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				podcastFetcher = new StatisticDetailParser();
				// Fetches only when no list is held yet, so a re-created view with, say, 20 items
				// reuses them without a network call.
				if (category != null && (podcasts == null || podcasts.size() == 0)) {
					podcasts = podcastFetcher.parse(category.name, PodcastManager.getInstance().getCountryCode(context));
				}
				// Sent whether or not a fetch ran, so the spinner is always hidden.
				loadHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public boolean shouldUpdate() {
		return false;
	}

	public View createView(LayoutInflater inflater, ViewGroup container) {
		@SuppressWarnings("static-access")
		View rootView = inflater.inflate(R.layout.title_lanking_list_inpager, container, false);
		PodcastManager.getInstance().setReady(false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb);

		listView = (ListView) rootView.findViewById(R.id.title_list_row);
		listView.setFastScrollEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				Object selectedObject = listView.getItemAtPosition(position);

				// The cast requires the adapter to return RadioItem rows.
				selectedItem = (RadioItem) selectedObject;
				selectedPodcast = (RadioItem) selectedObject;

				detailDialog = new LoadingDialog(context);
				detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				detailDialog.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						SinglePodcastParser parser = new SinglePodcastParser();
						// The title is saved first because parseFirst replaces selectedItem and
						// may return null; the fallback lookup uses that saved title and this
						// fragment's category.
						String title = selectedItem.getTitle();
						// selectedItem is written on this background thread and read by
						// detailHandler after the message below.
						selectedItem = parser.parseFirst(selectedItem.getTitle());
						if (selectedItem == null || selectedItem.getAlbum().equals("")) {
							ITunesLookupParser parser2 = new ITunesLookupParser(PodcastManager.getInstance().getCountryCode(context), category);
							selectedItem = parser2.parseByTitle(title);
						}

						// Always sent, so the dialog is dismissed even when both lookups fail.
						detailHandler.sendEmptyMessage(0);
					}
				}).start();

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int newState) {
				scrollState = newState;
				// Only the scroll events of this fragment's list update the direction.
				if (view.getId() == listView.getId()) {
					final int currentFirstVisibleItem = listView.getFirstVisiblePosition();

					if (currentFirstVisibleItem > lastFirstVisible) {
						isScrollingUp = false;
					} else if (currentFirstVisibleItem < lastFirstVisible) {
						isScrollingUp = true;
					}
					lastFirstVisible = currentFirstVisibleItem;
				}
			}
		});

		updateItems();

		return rootView;
	}

}
