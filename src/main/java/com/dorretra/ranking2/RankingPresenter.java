/*
 * Builds the ranking pager page: createPage makes a RankingViewPagerFragment for the given items
 * and relays its two events to the RankingPresenterListener passed at construction.
 */
package com.dorretra.ranking2;

import android.content.Context;

import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;
import com.dorretra.model.RankingItem;

import java.util.ArrayList;

public class RankingPresenter extends BaseViewHelper {

	private ArrayList<RankingItem> rankingItems;

	private RankingViewPagerFragment rankingFragment;

	private RankingPresenterListener pageCallback;

	public RankingPresenter(Context context, ArrayList<RankingItem> rankingItems, RankingPresenterListener pageCallback) {
		super(context);
		this.pageCallback = pageCallback;
		this.rankingItems = rankingItems;
	}

	@Override
	public void prepareView() {

	}

	private void prepareItems() {
	}

	public BaseFragment createPage() {
		prepareItems();
		rankingFragment = RankingViewPagerFragment.newInstance(rankingItems, fragmentListener);
		return this.apply(rankingFragment);
	}

	private RankingViewPagerFragment.RankingPageListener fragmentListener = new RankingViewPagerFragment.RankingPageListener() {

		@Override
		public void onMoreClicked() {
			// pageCallback is used without a null check, so a listener must be given to the
			// constructor.
			pageCallback.onRefresh();
		}

		@Override
		public void onRankingSelected(RankingItem item) {
			// The selected item comes straight from the pager's onPageSelected, matching the shown
			// page.
			pageCallback.onItemSelected(item);
		}
	};

	public interface RankingPresenterListener {
		void onRefresh();
		void onItemSelected(RankingItem item);
	}
}
