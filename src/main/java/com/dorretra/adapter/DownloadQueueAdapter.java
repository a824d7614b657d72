/*
 * Lists the download queue straight from the PodcastManager singleton's channel list, with no copy
 * of its own. Every call reads the current list, so the count and row contents follow the
 * manager's state. The first row shows the active download with the manager's icon and last title
 * in an orange highlight. Later rows show a generic icon and a grey waiting status.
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

import com.dorretra.R;
import com.dorretra.config.PodcastManager;

public class DownloadQueueAdapter extends BaseAdapter {

    private int activeColor = Color.rgb(255, 100, 51);
    private LayoutInflater inflater;

    public DownloadQueueAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    // Row View Holder Class
    public class ViewHolder {
        public ImageView icon;
        public TextView podcastTitle;
        public TextView fileTitle;
        public TextView status;
    }

    @Override
    public int getCount() {
        // The size is read live from the manager, so the ListView reflects a changed queue only
        // after the adapter is notified.
        return PodcastManager.getInstance().getChannels().size();
    }

    @Override
    public Object getItem(int i) {
        return PodcastManager.getInstance().getChannels().get(i);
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
            convertView = inflater.inflate(R.layout.downloadqueue_row, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.rowicon);
            holder.podcastTitle = (TextView) convertView.findViewById(R.id.podcast_title);
            holder.fileTitle = (TextView) convertView.findViewById(R.id.file_title);
            holder.status = (TextView) convertView.findViewById(R.id.downstatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The first entry is the download in progress; the rest are waiting
        if (position == 0) {
            // For the active row, the icon and the status text come from the manager's current
            // state, not from the channel entry.
            holder.icon.setImageResource(PodcastManager.getInstance().getIconResId());
            holder.status.setText(PodcastManager.getInstance().getLastTitle());
            holder.status.setTextColor(activeColor);
        } else {
            holder.icon.setImageResource(R.drawable.rss_podcasta);
            holder.status.setText("Waiting......");
            holder.status.setTextColor(Color.GRAY);
        }

        // The channel's description goes into the podcast title and its name into the file title.
        // Both are set on every bind, so recycled rows never show stale text.
        holder.podcastTitle.setText(PodcastManager.getInstance().getChannels().get(position).getDescription());
        holder.podcastTitle.setTextColor(Color.GREEN);

        holder.fileTitle.setText(PodcastManager.getInstance().getChannels().get(position).getName());

        return convertView;
    }

}
