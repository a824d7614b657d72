/*
 * Shows one ranking list per RankingItem in a ViewPager. createView builds a RankingListPresenter
 * for each item, collects their page fragments in pageFragments, and serves them through
 * RankingPagerAdapter. A page change updates the position label and reports the item to the
 * RankingPageListener, and each list's onRetry is forwarded as onMoreClicked. A fixed header,
 * shown only when the stored country property is "KR", opens a full-screen CommentDialog. Items
 * and listener must be set through newInstance before createView runs.
 */
package com.dorretra.ranking2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.RankingItem;

import java.util.ArrayList;

/**
 * Pager with one list page per RankingItem. The header shows the title of the current item.
 */
public class RankingViewPagerFragment extends BaseFragment {

	private ViewPager viewPager;
	private ArrayList<BaseFragment> pageFragments;
	private RankingPagerAdapter pagerAdapter;
	private ArrayList<RankingItem> rankingItems;
	private RankingPageListener listener;
	private RelativeLayout emptyView;
	private TextView positionText;
	private TextView titleText;
	private LinearLayout fixedHeader;
	/**
	 * When true, the next onPageSelected skips the listener call; it is reset to false after every
	 * selection.
	 */
	private boolean suppressPageEvent = false;

	public static RankingViewPagerFragment newInstance(ArrayList<RankingItem> items, RankingPageListener listener) {
		RankingViewPagerFragment fragment = new RankingViewPagerFragment();
		fragment.setItems(items);
		fragment.setListener(listener);

		return fragment;
	}

	private void setItems(ArrayList<RankingItem> items) {
		rankingItems = items;
	}

	/**
	 * Only sets the fixed header's visibility; it needs fixedHeader, so it works only once
	 * createView has run, which calls it at its end.
	 */
	public void updateItems() {
		String user_country = PodcastManager.getInstance().getPropertyValue(context, "contry_code");

		// A missing or empty property falls back to "US", so the header stays hidden unless the
		// value is exactly "KR".
		if ((user_country == null) || (user_country.equals(""))) {
			user_country = "US";
		}

		if (user_country.equals("KR")) {
			fixedHeader.setVisibility(View.VISIBLE);
		} else {
			fixedHeader.setVisibility(View.GONE);
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		@SuppressWarnings("static-access")
		View rootView = inflater.inflate(R.layout.ranking_list_viewpager, container, false);
		positionText = (TextView) rootView.findViewById(R.id.tv_position);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.ll_empty);
		fixedHeader = (LinearLayout) rootView.findViewById(R.id.ll_fixed_header);
		titleText = (TextView) rootView.findViewById(R.id.tvTitle);
		titleText.setText(context.getString(R.string.rp_real_ranking));
		if (rankingItems != null && !rankingItems.isEmpty()) {
			// The label starts with the first title because later titles are set only by
			// onPageSelected when the page changes.
			positionText.setText(rankingItems.get(0).title);
		}

		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		// ViewPager raises limits below 1 to its default of 1, so the neighbouring page is still
		// created.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setCurrentItem(0);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				viewPager.playSoundEffect(SoundEffectConstants.CLICK);
				if (!suppressPageEvent) {
					// position indexes rankingItems directly, which lines up with pageFragments
					// because both come from the same list in the same order; listener is not
					// null-checked.
					listener.onRankingSelected(rankingItems.get(position));
				}
				suppressPageEvent = false;
				positionText.setText(rankingItems.get(position).title);
				Logger.debug("DUER", "position " + position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		try {
			if (rankingItems == null) {
				// With no item list there is no view, and the header click listener and
				// updateItems below are skipped.
				return null;
			}
			if (rankingItems.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}

			// Rebuilt on every createView, so each new view gets fresh presenters and page
			// fragments.
			pageFragments = new ArrayList<BaseFragment>();

			for (RankingItem item : rankingItems) {
				RankingListPresenter listPresenter = new RankingListPresenter(context, item, new RankingListPresenter.RankingListCallback() {

					@Override
					public void onRetry() {
						listener.onMoreClicked();
					}
				});

				BaseFragment pageFragment = listPresenter.createPage();
				pageFragments.add(pageFragment);
			}

			if (pagerAdapter == null) { // reset pageAdapter only for the first
										// time.
				pagerAdapter = new RankingPagerAdapter(this);
			}
			viewPager.setAdapter(pagerAdapter);
			// The adapter reads pageFragments live, so reusing it and calling notifyDataSetChanged
			// picks up the newly built list.
			pagerAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

		fixedHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaInfo data = new MediaInfo();
				data.setTitle("별빛공방  전체 채팅방");
				
				CommentDialog commentDialog = new CommentDialog(context, data);
				commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.windowAnimations = R.style.PauseDialogAnimation2;
				commentDialog.show();
				// The fresh LayoutParams make the shown dialog fill the screen and use the
				// PauseDialogAnimation2 window animation.
				commentDialog.getWindow().setAttributes(params);				
			}
		});
		updateItems();
		return rootView;
	}

	private class RankingPagerAdapter extends FragmentStatePagerAdapter {
		RankingPagerAdapter(Fragment fragment) {
			// Uses the child fragment manager so the pages are nested inside this fragment.
			super(fragment.getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the stored instances rather than new ones; the empty Fragment is only a
			// fallback, since getCount is 0 when pageFragments is null.
			return pageFragments != null ? pageFragments.get(position) : new Fragment();
		}

		@Override
		public int getCount() {
			return pageFragments != null ? pageFragments.size() : 0;
		}
	}

	public void setListener(RankingPageListener listener) {
		this.listener = listener;
	}

	public interface RankingPageListener {
		void onMoreClicked();

		void onRankingSelected(RankingItem item);
	}

	@Override
	public boolean shouldUpdate() {
		return false;
	}
}
