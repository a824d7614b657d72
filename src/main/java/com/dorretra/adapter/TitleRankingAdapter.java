/*
 * Binds RadioItem entries to ranked rows with a rank badge, a title and a Picasso-loaded icon.
 * Rows are recycled through a holder kept in the view tag, and the first three positions get
 * dedicated badge drawables instead of a number.
 */
package com.dorretra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.model.RadioItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TitleRankingAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<RadioItem> items;
	private Context context;

	public TitleRankingAdapter(Context context,
			List<RadioItem> radioDownloadItems) {

		this.items = radioDownloadItems;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	/**
	 * Keeps the three child views of an inflated row so that recycled rows skip the lookups.
	 */
	public class TitleRankingHolder {

		public TextView rankView;
		public TextView titleView;
		public ImageView icon;

	}

	@Override
	public int getCount() {

		return items.size();

	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		TitleRankingHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.title_lanking_list_row, null);
			holder = new TitleRankingHolder();

			holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
			holder.rankView = (TextView) view.findViewById(R.id.rowbtn);
			holder.titleView = (TextView) view.findViewById(R.id.title);

			view.setTag(holder);

		} else {

			holder = (TitleRankingHolder) view.getTag();

		}

		holder.titleView.setText(items.get(position).getTitle());

		// With a null sourceId the icon shows only the placeholder drawable.
		if (items.get(position).sourceId != null) {

			try {

				// The icon is resized to chat_pic_dim on both sides, with the placeholder shown
				// until loading ends. An exception while the request is built falls back to the
				// placeholder drawable alone.
				Picasso.with(context).load(items.get(position).sourceId)
						.placeholder(R.drawable.rss_podcasta)
						.resizeDimen(R.dimen.chat_pic_dim, R.dimen.chat_pic_dim)
						.into(holder.icon);

			} catch (Exception ex) {

				Picasso.with(context).load(R.drawable.rss_podcasta)
						.into(holder.icon);
			}

		} else {

			Picasso.with(context).load(R.drawable.rss_podcasta)
					.into(holder.icon);

		}

		// Ranks are one-based. Position 0 shows the first drawable with a blank label, and
		// position 9 shows the text "10" on a transparent background.
		if (position + 1 == 1) {

			holder.rankView.setBackgroundResource(R.drawable.first);
			holder.rankView.setText(" ");

		} else if (position + 1 == 2) {

			holder.rankView.setBackgroundResource(R.drawable.second);
			holder.rankView.setText(" ");

		} else if (position + 1 == 3) {

			holder.rankView.setBackgroundResource(R.drawable.third);
			holder.rankView.setText(" ");

		} else {

			holder.rankView.setBackgroundResource(R.drawable.thumb_transparent);
			holder.rankView.setText("" + (position + 1));

		}

		return view;
	}

}
