/*
 * Binds a list of DownloadInfo entries to rows of the file_list_row layout in a light colour
 * scheme, reusing recycled rows through a holder stored as the view tag. Each getView call first
 * looks the item up in PodcastManager's category map and, on a hit, writes duration 1 and the map
 * entry's album back into the list item itself, so drawing a row changes the shared list. The row
 * then gets its texts, a highlight when the flag is "Y", and either a fixed playing icon or an
 * image loaded from the item's lyrics field. A fling animation is chosen from static scroll fields
 * of Mp3ListForDownloaded.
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
 *  The Class DownloadedListAdapter.
 */
public class DownloadedListAdapter extends BaseAdapter
{
	
	/** The image loading listener. */
	private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener loadingListener;
	
	/** The items. */
	private List<DownloadInfo> items;
	
	/** The context. */
	private Context context;
	
	/** The inflater. */
	private LayoutInflater inflater;
	
	/** The dimmed. */
	private boolean dimmed = false;
	
	/** The extension. */
	private String extension = "";
	
	/** The current item. */
	private DownloadInfo currentItem = null;
	
	/** The highlight color. */
	private int highlightColor = Color.rgb(217, 217, 217);
	
	/** The default background. */
	private int defaultBackground = Color.WHITE;
	
	/** The subtitle color. */
	private int subtitleColor = Color.rgb(104, 135, 175);
	
	/** The playing color. */
	private int playingColor = Color.rgb(0, 51, 102);
	
	/**
	 *  Instantiates a new downloaded list adapter.
	 *
	 * @param context the context
	 * @param items the items
	 */
	public DownloadedListAdapter(Context context,List<DownloadInfo> items)
	{
		super();
		
		// One fade-in listener is created per adapter and passed to every image load this adapter
		// starts.
		loadingListener = new ImageFadeInListener();
		
		this.context = context;
		// The list is kept by reference and read live by getCount and getView, so caller changes
		// show after notifyDataSetChanged, and getView's writes to items are seen by the caller.
		this.items = items; 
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
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position)
	{
		// The position is used as the id, so an item's id changes when items before it are
		// inserted or removed.
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DownloadedListRowHolder holder = null;
		// A null convertView means no recycled row is available; the holder is built once per
		// inflated row and kept as its tag so later reuse skips the findViewById lookups.
		if (null == convertView)
		{
			convertView = inflater.inflate(R.layout.file_list_row, null);
			holder = new DownloadedListRowHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pubdateView = (TextView) convertView.findViewById(R.id.duration_pubdate);
			
			convertView.setTag(holder);
		}
		else
  			holder = (DownloadedListRowHolder) convertView.getTag();

		// The lookup key is description followed directly by cover URL with no separator, e.g.
		// "News" + "a.jpg" gives "Newsa.jpg". This merge runs before the album is read below, so a
		// replaced album also changes the derived extension.
		if(PodcastManager.getInstance().getCategoryMap()!= null && 	PodcastManager.getInstance().getCategoryMap().size()>0)
		 {
 			currentItem =items.get(position);
			if(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl())!=null)
			{
				currentItem.setDuration(1);
				currentItem.setAlbum(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl()).getAlbum());
			}
	     }
		
		// Only the exact string "Y" highlights; null or any other flag sets the white default,
		// which must be set every time because the row may be recycled from a highlighted one.
		if(items.get(position).getFlag()!=null && items.get(position).getFlag().equals("Y"))convertView.setBackgroundColor(highlightColor);
		else convertView.setBackgroundColor(defaultBackground);
		
		holder.titleView.setText(items.get(position).getName());
		holder.subtitleView.setText(items.get(position).getArtist());
		holder.pubdateView.setText(items.get(position).getSortName());
		
		// The extension is the album text after its last dot with a dot prefixed, e.g. "show.mp4"
		// gives ".mp4". With no dot, lastIndexOf returns -1 and the whole album is kept, e.g.
		// "abc" gives ".abc". getAlbum must not return null here.
		extension = "."+items.get(position).getAlbum().substring(items.get(position).getAlbum().lastIndexOf(".")+1);
		holder.icon=(ImageView) convertView.findViewById(R.id.rowicon);
		
		int color=Color.RED;
		if(dimmed);
 	
		// Total 1 marks the playing row, which gets the playing colour and a fixed drawable
		// instead of a loaded image.
		if(items.get(position).getTotal()==1)
		{
			holder.titleView.setTextColor(playingColor);
			holder.icon.setImageResource(R.drawable.playing);
		}
		else
		{
			// The dot added above is stripped again, so the video check receives just "mp4".
			if(PodcastManager.getInstance().isVideoExtension(extension.replace(".", "")))
	 		{
	 			color = Color.rgb(120, 120, 50);
	 			holder.titleView.setTextColor(color);
	 		}
			else
			{
				holder.titleView.setTextColor(Color.rgb(0, 51, 102));
			}
 			// The item's lyrics field is passed as the image URI and loaded asynchronously into
 			// the icon with the manager's shared display options.
 			PodcastManager.getInstance().imageLoader.displayImage(items.get(position).getLyrics(),holder.icon,PodcastManager.getInstance().displayOptions, loadingListener);
			holder.subtitleView.setTextColor(subtitleColor);
		}
		
		
		// Only a fling animates a row; scroll state and direction are static fields published by
		// Mp3ListForDownloaded.
		if(Mp3ListForDownloaded.scrollState==OnScrollListener.SCROLL_STATE_FLING)
		{
			if(Mp3ListForDownloaded.scrolledUp==true)convertView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrollup));
			else convertView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrolldown));
		}
		return convertView;
	}
	
	/**
 * The Class DownloadedListRowHolder.
 */
	public class DownloadedListRowHolder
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
