/*
 * Shows RadioItem entries as rows with a title, the genre as the author line and one of two icons
 * chosen by each item's track number. Rows are recycled through a ViewHolder kept in each view's
 * tag, and every field is set again on each bind.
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

import java.util.List;

/**
 * A custom ListAdapter Object
 * 
 * List Items are using the add_rss_list_row.xml
 */
public class YoutubeListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<RadioItem> items;
    private int mode = 0;

    /**
     * items must not be null, because the count and lookups use it directly.
     */
    public YoutubeListAdapter(Context context, List<RadioItem> items, int mode) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    // Row View Holder Class
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView author;
    }

    @Override
    public int getCount() {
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
        // A track number that is null, empty or exactly "2" gets the rss_youtube icon. Any other
        // value, such as "1", gets rss_youtubcha. Both branches set the icon, so a recycled row
        // never keeps the wrong one.
        if(items.get(position).getTrackNumber() == null || items.get(position).getTrackNumber().equals("") || items.get(position).getTrackNumber().equals("2"))
        {
        	holder.icon.setImageResource(R.drawable.rss_youtube);
        }
        else
        {
        	holder.icon.setImageResource(R.drawable.rss_youtubcha);	
        }
        
        holder.title.setText(items.get(position).getTitle());
        holder.author.setText(items.get(position).getGenre());

        return convertView;
    }

}
