/*
 * Shows blog posts as rows with a title, description, publication date and thumbnail. Rows are
 * recycled through a ViewHolder. On each bind the background is chosen from the post's playFlag,
 * and the thumbnail is requested from the image loader owned by the PodcastManager singleton,
 * using that manager's display options and a fade-in listener.
 */
package com.dorretra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorretra.R;
import com.dorretra.config.ImageFadeInListener;
import com.dorretra.config.PodcastManager;
import com.dorretra.model.BlogPost;
import com.dorretra.model.MediaInfo;

import java.util.ArrayList;

/**
 * A custom ListAdapter Object List Items are using the file_list_row.xml
 */
public class FileListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<BlogPost> items;
    /**
     * Stored from the constructor's parent argument.
     */
    private MediaInfo podcast = null;
    private int backgroundColor = Color.rgb(20, 34, 29);

    /**
     * One fade-in listener is shared by every thumbnail request made by this adapter.
     */
    private SimpleImageLoadingListener loadingListener = new ImageFadeInListener(); 
    
    /**
     * items must not be null, because getCount and getView use it directly.
     */
    public FileListAdapter(Context context, ArrayList<BlogPost> items, boolean modeFlag, MediaInfo parent) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        
        this.podcast = parent;
    }

    // Row View Holder Class
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public TextView duration;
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
            convertView = inflater.inflate(R.layout.file_list_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.duration = (TextView) convertView.findViewById(R.id.duration_pubdate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Only playFlag equal to "Y" gives the black background; null or any other value gets
        // backgroundColor. Both branches set it, so a reused row never keeps the other color.
        if (items.get(position).playFlag != null && 
                    items.get(position).playFlag.equals("Y")) {
            convertView.setBackgroundColor(Color.BLACK);
        } else {
            convertView.setBackgroundColor(backgroundColor);
        }
        holder.title.setText(items.get(position).title);
        holder.title.setTextColor(Color.rgb(200, 160, 155));
        holder.duration.setText(items.get(position).pubDate);
        // The holder does not fill in icon when it is created, so the view is looked up again on
        // every bind.
        holder.icon = (ImageView) convertView.findViewById(R.id.rowicon);
        holder.subtitle.setText(items.get(position).description);
        holder.subtitle.setTextColor(Color.GRAY);
        // A fixed icon is set first so that a recycled row does not keep the previous post's
        // thumbnail while the new image loads. The image loader then replaces it.
        holder.icon.setImageResource(R.drawable.rss_youtube);
        // load the thumbnail from the image url
        PodcastManager.getInstance().imageLoader.displayImage(items.get(position).image, holder.icon, PodcastManager.getInstance().displayOptions, loadingListener);
 
        return convertView;
    }
}
