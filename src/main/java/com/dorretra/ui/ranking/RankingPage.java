/*
 * Wraps the category list in a RankingTopView fragment and passes taps on its entries to the
 * listener given at construction. buildView must run before selectEntry, because selectEntry uses
 * the view that buildView creates.
 */
package com.dorretra.ui.ranking;

import android.content.Context;

import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;
import com.dorretra.model.PodcastCategory;

import java.util.ArrayList;

public class RankingPage extends BaseViewHelper {
	private ArrayList<PodcastCategory> entries = new ArrayList<PodcastCategory>();
	private RankingTopView rankingView;
	/**
	 * Relays taps from the view to callback.
	 */
	private RankingTopView.OnRankingSelectListener rankingListener = new RankingTopView.OnRankingSelectListener() {
		@Override
		public void onEntrySelected(PodcastCategory entry) {
			callback.onEntrySelected(entry);
		}
	};
	private RankingPage.OnEntrySelectedListener callback;

	public RankingPage(Context context, ArrayList<PodcastCategory> entries, OnEntrySelectedListener listener) {
		super(context);
		this.entries = entries;
		this.callback = listener;
	}

	@Override
	public void prepareView() {
	}

	private void prepareData() {
	}

	public BaseFragment buildView() {
		prepareData();
		rankingView = RankingTopView.create(entries, rankingListener);

		return this.apply(rankingView);
	}
	
	/**
	 * Highlights the entry and scrolls it into view; callback gets no event from this path.
	 */
	public void selectEntry(PodcastCategory entry) {
		rankingView.selectEntry(entry);
	}

	public interface OnEntrySelectedListener {
		public void onEntrySelected(PodcastCategory entry);
	}
}
