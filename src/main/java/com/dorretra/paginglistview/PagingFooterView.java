/*
 * Footer row for a paging list: it inflates a footer layout and exposes the content's height, its
 * bottom margin and a state display. The paging list changes the bottom margin while it animates
 * and switches states around each load.
 */
package com.dorretra.paginglistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretra.R;

public class PagingFooterView extends LinearLayout {

	private Context context;
	private View contentView;
	private View loadingBar;
	private TextView hintText;

	public PagingFooterView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		RelativeLayout footerView = (RelativeLayout) LayoutInflater.from(this.context)
				.inflate(R.layout.layout_activity_pull_to_refresh_footer, null);
		addView(footerView);
		footerView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		contentView = footerView.findViewById(R.id.xlistview_footer_content);
		loadingBar = footerView.findViewById(R.id.xlistview_footer_progressbar);
		hintText = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void hideContent() {
		// LayoutParams here is LinearLayout.LayoutParams, so the content view's layout params must
		// be of that type for the cast to succeed.
		LayoutParams params = (LayoutParams) contentView.getLayoutParams();
		// A height of 0 collapses the content while the footer itself stays in the list.
		params.height = 0;
		contentView.setLayoutParams(params);
	}

	public void showContent() {
		LayoutParams params = (LayoutParams) contentView.getLayoutParams();
		params.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(params);
	}

	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * Sets the bottom margin of the content; negative values are ignored.
	 */
	public void setBottomMargin(int height) {
		if (height < 0) return;
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		// The list's scroller writes values here as it animates the margin back toward 0.
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}

	/**
	 * Both views are hidden first so that only one shows: state 1 shows the hint with one text, 2
	 * shows only the progress bar, and any other value shows the hint with another text.
	 */
	public void setState(int state) {
		hintText.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility(View.INVISIBLE);
		hintText.setVisibility(View.INVISIBLE);
		if (state == 1) {
			hintText.setVisibility(View.VISIBLE);
			hintText.setText("test");
		} else if (state == 2) {
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			hintText.setVisibility(View.VISIBLE);
			hintText.setText("gogogo");
		}
	}
}
