/*
 * Binds DownloadInfo entries to rows showing a name, an artist, a sort name and an icon fetched by
 * PodcastManager's shared image loader. Each bind also checks PodcastManager's category map and,
 * on a hit, marks the bound item by setting its duration to 1. getView therefore changes the model
 * as well as the view. Rows are recycled through a holder kept in the view tag.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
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
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;

import java.util.List;

public class FileListAdapter2 extends BaseAdapter {

    private List<DownloadInfo> items;
    private LayoutInflater inflater;
    /**
     * Holds the item most recently checked against the category map and is overwritten on each
     * bind.
     */
    private DownloadInfo selectedItem = null;
    /**
     * One fade-in listener instance is shared by every image request this adapter makes.
     */
    private SimpleImageLoadingListener loadingListener = new ImageFadeInListener();

    public FileListAdapter2(Context context, List<DownloadInfo> items,
                            boolean isAutoExpire, MediaInfo feeditem) {

        this.items = items;
        inflater = LayoutInflater.from(context);

    }

    /**
     * Caches the row's child views. The icon is not filled when the row is inflated; it is looked
     * up again on every bind.
     */
    public class FileRowHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView icon;
        public TextView durationView;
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

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileRowHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.file_list_row, null);
            holder = new FileRowHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.subtitleView = (TextView) convertView
                    .findViewById(R.id.subtitle);
            holder.durationView = (TextView) convertView
                    .findViewById(R.id.duration_pubdate);

            convertView.setTag(holder);

        } else {

            holder = (FileRowHolder) convertView.getTag();

        }

        // The lookup key is the description followed directly by the cover URL, so description
        // "abc" and cover "x.png" give the key "abcx.png". Any non-null value marks the item, and
        // a null or empty map skips the check entirely.
        if (PodcastManager.getInstance().getCategoryMap() != null
                && PodcastManager.getInstance().getCategoryMap().size() > 0) {

            selectedItem = items.get(position);

            if (PodcastManager
                    .getInstance()
                    .getCategoryMap()
                    .get(selectedItem.getDescription()
                            + selectedItem.getCoverUrl()) != null) {

                selectedItem.setDuration(1);
            }

        }

        holder.titleView.setText(items.get(position).getName());
        // The title colour is fixed to RGB 200, 160, 155 on every bind.
        holder.titleView.setTextColor(Color.rgb(200, 160, 155));

        holder.subtitleView.setText(items.get(position).getArtist());
        holder.durationView.setText(items.get(position).getSortName());

        holder.icon = (ImageView) convertView.findViewById(R.id.rowicon);

        // This drawable is set before the loader runs, which clears the image a recycled row last
        // showed.
        holder.icon.setImageResource(R.drawable.rss_youtube);

        holder.subtitleView.setTextColor(Color.GRAY);

        DownloadInfo item = items.get(position);

        // The image URI is taken from getLyrics(). The display options come from the shared
        // PodcastManager instance, and the shared fade-in listener is passed along.
        PodcastManager
                .getInstance()
                .imageLoader
                .displayImage(item.getLyrics(), holder.icon,
                        PodcastManager.getInstance().displayOptions,
                        loadingListener);

        return convertView;

    }

}
