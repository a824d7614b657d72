/*
 * Creates the RankingView fragment for a list of ranking items and passes it through
 * BaseViewHelper.apply; addItem forwards later items to that view.
 */
package com.dorretra.ranking3;

import android.content.Context;

import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;
import com.dorretra.model.RankingItem;

import java.util.ArrayList;

public class RankingController extends BaseViewHelper {
	public static interface Callback {
	};

	private ArrayList<RankingItem> items = new ArrayList<RankingItem>();
	private Callback callback;
	// instances
	private RankingView rankingView;
	private RankingView.Listener listener = new RankingView.Listener() {

	};

	public RankingController(Context cxt, ArrayList<RankingItem> items,
			Callback callback) {
		super(cxt);
		this.items = items;
		this.callback = callback;

	}

	@Override
	public void prepareView() {

	}

	private void setup() {

	}

	public BaseFragment createView() {
		setup();

		// The view keeps the same list object that was passed to the constructor.
		rankingView = RankingView.create(items, listener);
		return apply(rankingView);
	}

	/**
	 * Call createView first: rankingView stays null until then, and this call would throw.
	 */
	public void addItem(RankingItem item) {
		rankingView.addItem(item);
	}
}
