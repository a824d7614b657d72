/*
 * Shows RadioItem entries as podcast rows with a fixed icon, a black title and the genre as the
 * author line. Rows are recycled through a ViewHolder. During a fling, each bound row gets an up
 * or down slide animation chosen from static scroll fields in AddPodcastList.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.AddPodcastList;
import com.dorretra.R;
import com.dorretra.model.RadioItem;

import java.util.List;

/**
 * A custom ListAdapter Object
 * 
 * List Items are using the add_rss_list_row.xml
 */
public class PodcastListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<RadioItem> items;
    private Context context;

    public PodcastListAdapter(Context context, List<RadioItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    // Row View Holder Class
    public class ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView author;
    }

    @Override
    public int getCount() {
        // items must not be null, because the count and lookups use it directly.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // The convertView is the current row instance
        if (convertView == null) {
            // A row is inflated only when there is no view to reuse. A recycled row gets its
            // holder back from the tag.
            convertView = inflater.inflate(R.layout.add_rss_list_row, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.rowicon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // All fields are set on every bind, so a recycled row never shows the previous item.
        holder.title.setText(items.get(position).getTitle());
        holder.title.setTextColor(Color.BLACK);
        holder.author.setText(items.get(position).getGenre());
        holder.icon.setImageResource(R.drawable.rss_podcast);
        // The animation is attached to the whole row and only while the list is flinging. The
        // direction comes from AddPodcastList.scrollingUp.
        if (AddPodcastList.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			if (AddPodcastList.scrollingUp)
			{
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrollup);
				convertView.setAnimation(animation);
			}
			else
			{
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrolldown);
				convertView.setAnimation(animation);
			} 
		}

        return convertView;
    }

}
