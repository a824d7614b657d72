/*
 * Binds MediaInfo episodes to rows with a title, Glide-loaded artwork and a wall button that opens
 * a full-screen CommentDialog addressed to that episode. Rows are recycled through a holder in the
 * view tag. A row whose length value is 8383 keeps its place in the list but hides all three of
 * its views.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorretra.R;
import com.dorretra.config.ImageFadeInListener;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.model.MediaInfo;

import java.util.List;

public class NewPodcastAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<MediaInfo> items;
    private SimpleImageLoadingListener loadingListener = new ImageFadeInListener();

    public NewPodcastAdapter(Context context, List<MediaInfo> episodes) {
        this.items = episodes;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Holds the three child views of an inflated row; they are filled once, when the row is
     * inflated.
     */
    public class NewPodcastRowHolder {
        public TextView titleView;
        public ImageView icon;
        public ImageView wallButton;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View view, ViewGroup parent) {

		NewPodcastRowHolder holder;

		if (view == null) {

            view = inflater.inflate(R.layout.podcast_new_list_row,  null);
            holder = new NewPodcastRowHolder();
            holder.icon = (ImageView) view.findViewById(R.id.podcast_rowicon);
            holder.titleView = (TextView) view.findViewById(R.id.podcast_title);
            holder.wallButton = (ImageView) view.findViewById(R.id.wall_id);
            view.setTag(holder);

        } else {

            holder = (NewPodcastRowHolder) view.getTag();

        }

        holder.titleView.setText(items.get(position).getTitle());
        holder.titleView.setTextColor(Color.BLACK);

        // Glide shows the rss_podcast drawable until the art path loads. A new request into the
        // same ImageView replaces any load still pending on a recycled icon.
        Glide.with(context).load(items.get(position).getArtPath())
                .placeholder(R.drawable.rss_podcast).into(holder.icon);


        // A new listener is set on every bind, so a click reads the position this row currently
        // shows, not the one it was first inflated for.
        holder.wallButton.setOnClickListener(new OnClickListener() {
            public void onClick(View iconView) {

                // The dialog gets a fresh MediaInfo carrying only a title, built as "To " plus the
                // episode title, for example "To Morning News".
                MediaInfo item = new MediaInfo();
                item.setTitle("To " + items.get(position).getTitle());

                CommentDialog commentDialog = new CommentDialog(context, item);

                // Android requires window features to be requested before the dialog's content is
                // created, so this call must come before show().
                commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // A new LayoutParams replaces the window's attributes as a whole, giving a
                // match-parent size and the PauseDialogAnimation2 style. They are applied after
                // show().
                WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
                wlp.width = LayoutParams.MATCH_PARENT;
                wlp.height = LayoutParams.MATCH_PARENT;
                wlp.windowAnimations = R.style.PauseDialogAnimation2;

                commentDialog.show();
                commentDialog.getWindow().setAttributes(wlp);

            }
        });

        // Both branches set all three views, because a recycled row may still carry the other
        // visibility state from its previous item.
        if (items.get(position).getLength() == 8383) {

            holder.titleView.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.INVISIBLE);
            holder.wallButton.setVisibility(View.INVISIBLE);

        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.wallButton.setVisibility(View.VISIBLE);
        }

        return view;

    }

}
