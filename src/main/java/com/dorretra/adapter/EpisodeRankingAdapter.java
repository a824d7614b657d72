/*
 * Binds a list of RadioItem objects to ranked rows, each showing a rank badge, the title, the
 * genre on a second line and a remote icon. Rows are recycled through a holder stored in the view
 * tag, so getView looks up child views only when it inflates a fresh row. Picasso loads the icon.
 * When TitleListFragment reports a fling, its static scrollState and isScrollingUp fields choose
 * an up or down entry animation for each bound row.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.model.RadioItem;
import com.dorretra.ranking2.TitleListFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EpisodeRankingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<RadioItem> items;

    public EpisodeRankingAdapter(Context context, List<RadioItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);

    }

    /**
     * Caches the four child views of one inflated row, so a recycled row is rebound without
     * repeating the findViewById calls.
     */
    public class EpisodeRankingHolder {
        public TextView titleView;
        public TextView episodeTitleView;
        public ImageView icon;
        public TextView rankView;

    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows, so the list never asks getView for a position.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int location) {
        return items == null ? Integer.valueOf(0) : items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View view, ViewGroup parent) {
		EpisodeRankingHolder holder;

		if (view == null) {
            view = inflater.inflate(R.layout.episode_lanking_list_row, null);

            holder = new EpisodeRankingHolder();

            holder.rankView = (TextView) view.findViewById(R.id.rowbtn);
            holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.episodeTitleView = (TextView) view.findViewById(R.id.episode_title);

            view.setTag(holder);

        } else {

            holder = (EpisodeRankingHolder) view.getTag();

        }

        holder.episodeTitleView.setText(items.get(position).getGenre());
        holder.titleView.setText(items.get(position).getTitle());

        // Ranks are one-based. Position 0 gets the first drawable with a blank label, 1 and 2 get
        // second and third, and position 5 falls to the last branch and shows the text "6" on a
        // transparent background.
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

        // Picasso scales the image to chat_pic_dim on both sides and shows the placeholder until
        // it loads. Any exception thrown while the request is built falls back to loading the
        // placeholder drawable itself.
        if (items.get(position).sourceId != null) {

            try {

                Picasso.with(context).load(items.get(position).sourceId)
                        .placeholder(R.drawable.rss_podcasta)
                        .resizeDimen(R.dimen.chat_pic_dim, R.dimen.chat_pic_dim)
                        .into(holder.icon);

            } catch (Exception ex) {

                Picasso.with(context).load(R.drawable.rss_podcasta)
                        .into(holder.icon);
            }

        }

        // Both flags are static state written outside this adapter. The animation therefore
        // follows the list's scroll state at bind time, not anything stored per row.
        if (TitleListFragment.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

            if (TitleListFragment.isScrollingUp) {

                view.setAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.listview_anim_scrollup));

            } else {

                view.setAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.listview_anim_scrolldown));

            }

        }

        return view;
    }
}
