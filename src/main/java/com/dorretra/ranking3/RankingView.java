/*
 * A ranking fragment made through create, which stores the item list and listener before the
 * fragment is used; createView inflates the rp_ranking_top layout and returns it, and shouldUpdate
 * always answers false. addItem hands an item to bindItem, which walks the layouts list.
 */
package com.dorretra.ranking3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorretra.R;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.RankingItem;

import java.util.ArrayList;

public class RankingView extends BaseFragment {
	public static interface Listener {

	};

	private ArrayList<RankingItem> rankingItems;
	private ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
	private Listener listener;

	public static RankingView create(ArrayList<RankingItem> items,
			Listener listener) {
		RankingView view = new RankingView();
		view.setItems(items);
		view.setListener(listener);
		return view;
	}

	private void setItems(ArrayList<RankingItem> rankingItems) {
		this.rankingItems = rankingItems;
	}

	private void bindItem(final RankingItem item) {
		for (LinearLayout layout : layouts) {
		}
	}

	@Override
	public boolean shouldUpdate() {
		return false;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot false returns the inflated root without adding it to container, which only
		// supplies layout parameters.
		View view = inflater
				.inflate(R.layout.rp_ranking_top, container, false);

		return view;
	}

	public void addItem(RankingItem item) {
		bindItem(item);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
