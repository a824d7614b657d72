/*
 * Binds DownloadInfo items to file_list_row rows in a dark colour scheme, reusing recycled rows
 * through a holder kept as the view tag. getView first merges category-map data into the list
 * item, then sets texts, a black background for flagged rows, and a title colour of yellow when
 * playing, yellowish for video and white otherwise. Playing rows show a fixed drawable; the rest
 * load an image from the item's lyrics field. The fling animation, driven by static scroll fields
 * of Mp3ListForDownloaded, is applied only to rows whose total is not 1.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.Mp3ListForDownloaded;
import com.dorretra.R;
import com.dorretra.config.ImageFadeInListener;
import com.dorretra.config.PodcastManager;
import com.dorretra.model.DownloadInfo;

import java.util.List;

/**
 *  The Class DownloadedRowAdapter.
 */
public class DownloadedRowAdapter extends BaseAdapter 
{
	
	/** The items. */
	private List<DownloadInfo> items;
	
	/** The context. */
	private Context context;
	
	/** The inflater. */
	private LayoutInflater inflater;
	
	/** The image loading listener. */
	private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener loadingListener;
	
	/** The extension. */
	private String extension="";
	
	/** The current item. */
	private DownloadInfo currentItem = null;
	
	/** The background color. */
	private int backgroundColor = Color.rgb(20, 34, 29);
	
	/** The subtitle color. */
	private int subtitleColor = Color.rgb(152,183,223);
	
	/** The dimmed. */
	private boolean dimmed = false;
	
	/**
	 * Instantiates a new downloaded row adapter.
	 *
	 * @param context the context
	 * @param items the items
	 */
	public DownloadedRowAdapter(Context context,List<DownloadInfo> items)
	{
		// The fade-in listener is created once and shared by every image load this adapter starts.
		loadingListener = new ImageFadeInListener();
		// The list is held by reference; getView writes duration and album into its elements, so
		// the caller's list changes as rows are drawn.
		this.items = items;
		this.context = context;
 		inflater = LayoutInflater.from(context);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		// The position is used as the id, so ids shift when items before it are inserted or
		// removed.
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DownloadedRowHolder holder = null;
		// Without a recycled view the row is inflated and its holder is built once and stored as
		// the tag, so reused rows skip findViewById.
		if (convertView == null)
 		{
			convertView = inflater.inflate(R.layout.file_list_row, null);
			holder = new DownloadedRowHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pubdateView = (TextView) convertView.findViewById(R.id.duration_pubdate);
			
			convertView.setTag(holder);
		}
		else
 			holder = (DownloadedRowHolder) convertView.getTag();
		
		// The key is description plus cover URL concatenated with no separator, e.g. "News" +
		// "a.jpg" gives "Newsa.jpg". A hit sets duration 1 and replaces the album, and this must
		// run before the extension is derived from the album below.
		if(PodcastManager.getInstance().getCategoryMap()!= null && PodcastManager.getInstance().getCategoryMap().size()>0)
		{
			currentItem =items.get(position);
			if(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl())!=null)
			{
				currentItem.setDuration(1);
				currentItem.setAlbum(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl()).getAlbum());
			}
		}
		
		// Only the exact flag "Y" gives black; every other case resets the default colour, which
		// is needed because a recycled row may still carry the black background.
		if(items.get(position).getFlag()!=null && items.get(position).getFlag().equals("Y"))convertView.setBackgroundColor(Color.rgb(0,0,0));
		else convertView.setBackgroundColor(backgroundColor);
		
		holder.titleView.setText(items.get(position).getName());
		holder.subtitleView.setText(items.get(position).getArtist());
		holder.pubdateView.setText(items.get(position).getSortName());
		
		// The extension is the text after the album's last dot with a dot prefixed, e.g.
		// "clip.mp4" gives ".mp4"; with no dot the whole album is used, e.g. "abc" gives ".abc". A
		// null album throws here.
		extension = "."+items.get(position).getAlbum().substring(items.get(position).getAlbum().lastIndexOf(".")+1);
		holder.icon=(ImageView) convertView.findViewById(R.id.rowicon);
		
		int color;
		if(dimmed);
		// Total 1 marks the playing row: yellow title and the fixed playing drawable, with no
		// image load and no scroll animation.
		if(items.get(position).getTotal()==1)
 		{
			holder.titleView.setTextColor(Color.YELLOW);
			holder.icon.setImageResource(R.drawable.playing);
 		}
		else
		{
			// The prefixed dot is removed again, so the video check receives just "mp4".
			if(PodcastManager.getInstance().isVideoExtension(extension.replace(".", "")))
	 		{
	 			color = Color.rgb(224, 224, 173);// yellowish-color
	 			holder.titleView.setTextColor(color);
	 		}
			else
			{
				holder.titleView.setTextColor(Color.WHITE);
			}
			
			// The lyrics field is used as the image URI and loaded asynchronously with the
			// manager's shared display options.
			PodcastManager.getInstance().imageLoader.displayImage(items.get(position).getLyrics(),holder.icon,PodcastManager.getInstance().displayOptions, loadingListener);
 			
 			holder.subtitleView.setTextColor(subtitleColor);
			// Because this check sits inside the non-playing branch, playing rows never animate
			// even during a fling.
			if(Mp3ListForDownloaded.scrollState==OnScrollListener.SCROLL_STATE_FLING)
			{
 				if(Mp3ListForDownloaded.scrolledUp==true)convertView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrollup));
				else convertView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrolldown));
			}
		}
		
		return convertView;
	} 
	
	/**
	 * The Class DownloadedRowHolder.
	 */
	public class DownloadedRowHolder
	{
		
		/** The icon. */
		public ImageView  icon;
		
		/** The title view. */
		public TextView   titleView;
		
		/** The subtitle view. */
		public TextView   subtitleView;
		
		/** The pubdate view. */
		public TextView   pubdateView;
 	} 	 	

	
}
