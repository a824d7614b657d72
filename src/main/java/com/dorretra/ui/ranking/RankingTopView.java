/*
 * Shows ranking categories as a horizontal strip of layouts, highlights one at a time and reports
 * taps. create stores the entries and listener before the view exists. createView then finds each
 * category's layout, wires its click to highlight and notify, and highlights the first entry.
 * selectEntry is the path for code: it highlights and scrolls but does not notify.
 */
package com.dorretra.ui.ranking;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.PodcastCategory;

import java.util.ArrayList;

/**
 * Fragment with one layout per category. Each category viewId must be the id of a LinearLayout in
 * itunes_ranking_top, because entries are matched to views by view id.
 */
public class RankingTopView extends BaseFragment {
	private OnRankingSelectListener listener;
	private ArrayList<PodcastCategory> entries;
	/**
	 * Filled by createView in entry order, and searched by view id for highlighting and scrolling.
	 */
	private ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
	private HorizontalScrollView scrollView;

	public static RankingTopView create(ArrayList<PodcastCategory> entries, OnRankingSelectListener listener) {
		RankingTopView view = new RankingTopView();
		view.setEntries(entries);
		view.setListener(listener);

		return view;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.itunes_ranking_top, container,
				false);
		scrollView = (HorizontalScrollView) view.findViewById(R.id.hsv);

		if (entries != null && entries.size() > 0) {
			for (final PodcastCategory category : entries) {
				LinearLayout layoutEntry = (LinearLayout) view.findViewById(category.viewId);
				layouts.add(layoutEntry);
				
				layoutEntry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						highlightEntry(category);
						// The listener must already be set here; create sets it before the view is
						// built.
						listener.onEntrySelected(category);
					}
				});
			}

			// Before any tap, the first category shows as selected.
			highlightEntry(entries.get(0));
		}

		return view;
	}

	@Override
	public boolean shouldUpdate() {
		return false;
	}
	
	public void selectEntry(PodcastCategory category) {
		highlightEntry(category);
		scrollToEntry(category);
	}
	
	/**
	 * Colors the layout whose id matches dark blue, rgb(0, 51, 102), and every other layout white.
	 * A category with no layout leaves all of them white.
	 */
	private void highlightEntry(PodcastCategory category) {
		for (LinearLayout layout : layouts) {
			if (layout.getId() == category.viewId) {
				layout.setBackgroundColor(Color.rgb(0, 51, 102));
			}
			else {
				layout.setBackgroundColor(Color.WHITE);
			}
		}
	}
	
	private void scrollToEntry(PodcastCategory category) {
		LinearLayout found = null; 
		// If several layouts share the id, the last one wins.
		for (LinearLayout layout : layouts) {
			if (layout.getId() == category.viewId) {
				found = layout;
			}
		}
		// no layout for this category, or no view yet (layouts is filled with the view): nothing to
		// scroll to
		if (found == null) {
			return;
		}
		
		Rect scrollBounds = new Rect();
		scrollView.getHitRect(scrollBounds);
		
		// Scroll only when the selected entry is not visible
		if (!found.getLocalVisibleRect(scrollBounds)) {
			// Each item is taken as 50dp wide and indexed by category.id; e.g. id 4 at a density
			// of 2 scrolls to 4 × 100 = 400 px.
			int itemWidthPx = (int) PodcastManager.getInstance().dpToPx(50.0F, context);
			scrollView.smoothScrollTo(itemWidthPx * category.id, 0);
		}
	}

	private void setEntries(ArrayList<PodcastCategory> entries) {
		this.entries = entries;
	}

	public void setListener(OnRankingSelectListener listener) {
		this.listener = listener;
	}

	public interface OnRankingSelectListener {
		void onEntrySelected(PodcastCategory entry);
	}
}
