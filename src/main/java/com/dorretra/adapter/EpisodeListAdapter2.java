/*
 * Binds one podcast's episodes to rows showing title, artist, sort name, genre, progress text and
 * an article button that opens WebViewActivity with the item's path. Row icons come from a file
 * cache per podcast: getView picks one of twelve slots, with the prefix a, b or none set by total
 * and duration and the number 1 to 4 set by which podcast string appears in the item name, then
 * decodes the cached PNG or shows a placeholder and calls cacheIconImage. cacheIconImage runs only
 * for a greyed adapter; it starts a thread that downloads the slot's URL, passes it through
 * makeRoundedCorners and saves it as setup directory path plus podcast title plus suffix, marking
 * the file in PodcastManager.timeMap while the download runs. A channel-map hit overrides the slot
 * icon and subtitle.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorretra.Mp3List;
import com.dorretra.R;
import com.dorretra.WebViewActivity;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;

import java.util.HashMap;
import java.util.List;

/**
 *  The Class EpisodeListAdapter2.
 */
public class EpisodeListAdapter2 extends BaseAdapter
{
	
	/** The podcast. */
	private MediaInfo podcast = null;
	
	/** The greyed. */
	private boolean greyed = false;
	
	/** The items. */
	private List<DownloadInfo> items;
	
	/** The inflater. */
	private LayoutInflater inflater;
	
	/** The extension. */
	private String extension = "";
	
	/** The current item. */
	private DownloadInfo currentItem = null;
	
	/** The context. */
	private Context context = null;

	/** The background color. */
	private int backgroundColor = Color.rgb(40,40,40);
	
	/** The subtitle color. */
	private int subtitleColor = Color.rgb(152,183,223);
	
	/** The cache key. */
	private String cacheKey = "";
	
	/** The refreshing. */
	private boolean refreshing = false;
	
	/** The bitmap. */
	private Bitmap bitmap = null;
	
	/** The aicon1 suffix. */
	private final String aicon1Suffix = "_aicon1.png";
	
	/** The aicon2 suffix. */
	private final String aicon2Suffix = "_aicon2.png";
	
	/** The aicon3 suffix. */
	private final String aicon3Suffix = "_aicon3.png";
	
	/** The aicon4 suffix. */
	private final String aicon4Suffix = "_aicon4.png";
	
	/** The icon1 suffix. */
	private final String icon1Suffix = "_icon1.png";
	
	/** The icon2 suffix. */
	private final String icon2Suffix = "_icon2.png";
	
	/** The icon3 suffix. */
	private final String icon3Suffix = "_icon3.png";
	
	/** The icon4 suffix. */
	private final String icon4Suffix = "_icon4.png";
	
	/** The bicon1 suffix. */
	private final String bicon1Suffix = "_bicon1.png";
	
	/** The bicon2 suffix. */
	private final String bicon2Suffix = "_bicon2.png";
	
	/** The bicon3 suffix. */
	private final String bicon3Suffix = "_bicon3.png";
	
	/** The bicon4 suffix. */
	private final String bicon4Suffix = "_bicon4.png";
	
    /**
     *  Instantiates a new episode list adapter.
     *
     * @param context the context
     * @param items the items
     * @param flag the flag
     * @param podcast the podcast
     */
    public EpisodeListAdapter2(Context context,List<DownloadInfo> items,boolean flag,MediaInfo podcast) 
	{
        super();
        this.context = context;
        this.items = items;
		inflater = LayoutInflater.from(context);
		this.podcast = podcast;
		// The flag is stored as greyed, which both sets a grey default title colour and enables
		// icon downloads in cacheIconImage; with it false, uncached slots keep their placeholder.
		this.greyed = flag;
		// timeMap lives on the PodcastManager singleton, so replacing it here forgets the markers
		// of downloads started by an earlier adapter, and this adapter may start the same download
		// again.
		PodcastManager.getInstance().timeMap = new HashMap<String, Integer>(); //For icon change in new thread.
		
		// The podcast must be non-null. Its title is captured once here as the file-name stem for
		// cached icons. getView checks the cache with podcast.getTitle(), so both must stay equal
		// for a finished download to be found.
		cacheKey = podcast.getTitle();
    }
	
	/**
	 *  Downloads the icon image in a background thread and saves it under the cache key.
	 *
	 * @param path the path
	 * @param ext the ext
	 */
	private void cacheIconImage(final String path,final String ext)
	{
		// Nothing happens for a null or empty path or for an adapter built without greyed.
		if(path!=null && !path.equals("") && greyed)
		{
			// The key is the full cache file path, e.g. setup dir "dir/" + title "Show" +
			// "_icon1.png" gives "dir/Show_icon1.png", which is the same path getView decodes.
			final String key = AppSettings.getInstance(context).getSetupDirPath() + cacheKey + ext;
			// The marker is checked and set on the calling thread before the worker starts, so
			// repeated getView calls for a slot whose download is still running start no second
			// thread.
			if(path!=null && !path.equals("") && PodcastManager.getInstance().timeMap.get(key)==null)
			{
				PodcastManager.getInstance().timeMap.put(key, 1);
				new Thread(new Runnable()
				{
					Bitmap result;
					@Override
					public void run()
					{
						try
						{
							// If the first download or the rounding yields null, the path is
							// downloaded once more, and that second result is saved without
							// rounding.
							result = PodcastManager.getInstance().downloadBitmap(path);
							if(result!=null)result=PodcastManager.getInstance().makeRoundedCorners(result);
							if(result==null)
							{
								result = PodcastManager.getInstance().downloadBitmap(path);
							}
							PodcastManager.getInstance().saveBitmap(result, key);
							// The marker is removed only after a save that does not throw; after
							// an exception the key stays in timeMap, so that slot is not
							// downloaded again until a new adapter replaces the map.
							PodcastManager.getInstance().timeMap.remove(key);
							
						} 
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 *  Refresh without the scroll animation.
	 */
	public void refresh() 
	{
		// getView reads refreshing to skip the fling animation, and the flag is true only for the
		// span of the notifyDataSetChanged call.
		refreshing = true;
		super.notifyDataSetChanged();
		refreshing = false;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		// A null list counts as zero rows; getItem and getView still assume the list is non-null.
		return items == null ? 0 : items.size();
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
		// The position is used as the id, so ids shift when items before it are inserted or
		// removed.
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams") @Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		EpisodeRowHolder holder = null;
		// Without a recycled view the row is inflated and all seven holder fields except the icon
		// are looked up once and kept in the tag; the icon is looked up on every bind below.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.file_list_row, null);
			holder = new EpisodeRowHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pubdateView = (TextView) convertView.findViewById(R.id.duration_pubdate);
			holder.articleButton= (Button) convertView.findViewById(R.id.btn_article);
			holder.durationView = (TextView) convertView.findViewById(R.id.duration_only);
			holder.percentageView = (TextView) convertView.findViewById(R.id.tv_percentage);
			
			convertView.setTag(holder);
		}
		else
  			holder = (EpisodeRowHolder) convertView.getTag();

		// The key is description plus cover URL with no separator, e.g. "Ep" + "c.jpg" gives
		// "Epc.jpg". A hit sets duration 1 and replaces the album, which changes both the
		// extension derived below and the branch chosen by duration.
		if(PodcastManager.getInstance().getCategoryMap()!= null && 	PodcastManager.getInstance().getCategoryMap().size()>0)
		 {
			currentItem =items.get(position);
			if(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl())!=null)
			{
				currentItem.setDuration(1);
				currentItem.setAlbum(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl()).getAlbum());
			}
	     }

		// Only the exact flag "Y" turns the row black; the default colour is reset otherwise
		// because the row may be recycled from a flagged one.
		if(items.get(position).getFlag()!=null &&  items.get(position).getFlag().equals("Y"))convertView.setBackgroundColor(Color.rgb(0,0,0));
		else convertView.setBackgroundColor(backgroundColor);
		
		holder.titleView.setText(items.get(position).getName());
		holder.subtitleView.setText(items.get(position).getArtist());
		holder.pubdateView.setText(items.get(position).getSortName());
		
		// The genre field fills the duration view and the progress text fills the percentage view.
		holder.durationView.setText(items.get(position).getGenre());
		holder.percentageView.setText(items.get(position).getProgressText());
		
		// The extension is the album text after its last dot with a dot prefixed, e.g. "ep.mp4"
		// gives ".mp4"; with no dot the whole album is used. A null album throws here.
		extension = "."+items.get(position).getAlbum().substring(items.get(position).getAlbum().lastIndexOf(".")+1);
		holder.rowIcon=(ImageView) convertView.findViewById(R.id.rowicon);
		
		// The base title colour is red, or grey for a greyed adapter; it is used for non-video
		// rows with duration 0.
		int color=Color.RED; if (greyed==true)color=Color.GRAY;
		// Rows with total 1 are drawn as playing. Duration 0 shows the stream icon with grey text.
		// Otherwise the icon slot is picked by the first of the podcast's quality, encoding and
		// channels strings found in the item's name, with slot 4 as the fallback.
		if(items.get(position).getTotal()==1)
		{
			// A playing row with duration 0 takes the stream icon and grey texts and skips the
			// slot cache entirely.
			if(items.get(position).getDuration()==0)
			{
				holder.rowIcon.setImageResource(R.drawable.sicon_stream_play);
				holder.titleView.setTextColor(Color.GRAY);
				holder.subtitleView.setTextColor(Color.GRAY);
			}
			else
			{
	 			holder.titleView.setTextColor(Color.YELLOW);
	 			
	 			// indexOf does plain substring matching, e.g. name "Ep 5 HQ" with quality "HQ"
	 			// selects slot 1; an empty podcast string matches every name, and a null one
	 			// throws.
	 			if(items.get(position).getName().indexOf(podcast.getQuality())!=-1)
	 			{
	 					// Each slot name passed to isImageCached pairs with the suffix used to
	 					// decode and to cache, e.g. "aicon1" with "_aicon1.png". Changing one
	 					// without the other means a cached icon is never found. When nothing is
	 					// cached, the placeholder is shown and a download of this slot's podcast
	 					// field is requested.
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"aicon1", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + aicon1Suffix);
	 						// If decoding fails, no image is set and no download is requested,
	 						// since isImageCached already reported the slot as cached.
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						// Each a-slot downloads from a fixed podcast getter: slot 1 source
	 						// URL, slot 2 source, slot 3 bitrate text, slot 4 format.
	 						cacheIconImage(podcast.getSourceUrl(), aicon1Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.playing);
	 					}
	 			}
	 			else if(items.get(position).getName().indexOf(podcast.getEncoding())!=-1)
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"aicon2", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + aicon2Suffix);
	 						if(bitmap!=null)
	 						  holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getSource(), aicon2Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.playing);
	 					}
	 			}
	 			else if(items.get(position).getName().indexOf(podcast.getChannels())!=-1)
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"aicon3", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + aicon3Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getBitrateText(), aicon3Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.playing);
	 					}
	 			}
	 			else
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"aicon4", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + aicon4Suffix);
	 						if(bitmap!=null)
		 						holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getFormat(), aicon4Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.playing);
	 					}
	 			}
	 		}
		}
		else
		{
			
			// A non-playing row with duration 0 uses the b-slots and the rssb placeholder.
			if(items.get(position).getDuration()==0)
			{
				int defaultColor = color;
				if(PodcastManager.getInstance().isVideoExtension(extension.replace(".", "")))
		 		{
		 			// The chained assignment updates both color and defaultColor, choosing the
		 			// dimmer tone when greyed.
		 			defaultColor = color=greyed?Color.rgb(132, 132, 81):Color.rgb(255, 100, 51);// orangish-color
		 			
		 		}
				holder.titleView.setTextColor(defaultColor);
				
	 			if(items.get(position).getName().indexOf(podcast.getQuality())!=-1)
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"bicon1", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + bicon1Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						// The b-slots download from isrc, label, language and comment, in slot
	 						// order 1 to 4.
	 						cacheIconImage(podcast.getIsrc(), bicon1Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rssb);
	 					}
	 			}
	 			else if(items.get(position).getName().indexOf(podcast.getEncoding())!=-1)
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"bicon2", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + bicon2Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getLabel(), bicon2Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rssb);
	 					}
	 			}
	 			else if(items.get(position).getName().indexOf(podcast.getChannels())!=-1)
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"bicon3", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + bicon3Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getLanguage(), bicon3Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rssb);
	 					}
	 			}
	 			else
	 			{
	 					if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"bicon4", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + bicon4Suffix);
	 						if(bitmap!=null)
		 						holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getComment(), bicon4Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rssb);
	 					}
	 			}
			}
			else
			{
					// Rows with a nonzero duration use the plain slots; their title colour is
					// yellowish for video and white otherwise, whether or not the adapter is
					// greyed.
					if(PodcastManager.getInstance().isVideoExtension(extension.replace(".", "")))
			 		{
			 			color = Color.rgb(224, 224, 173);
			 			holder.titleView.setTextColor(color);// yellowish-color
			 		}
					else
					{
						holder.titleView.setTextColor(Color.WHITE);
					}
		 			if(items.get(position).getName().indexOf(podcast.getQuality())!=-1)
		 			{
		 				if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"icon1", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + icon1Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getGenre(), icon1Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rss_podcast);
	 					}
		 			}
		 			else if(items.get(position).getName().indexOf(podcast.getEncoding())!=-1)
		 			{
		 				if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"icon2", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + icon2Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getComposer(), icon2Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rss_podcast);
	 					}
		 				
		 			}
		 			else if(items.get(position).getName().indexOf(podcast.getChannels())!=-1)
		 			{
		 				if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"icon3", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + icon3Suffix);
	 						if(bitmap!=null)
	 							holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getPublisher(), icon3Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rss_podcast);
	 					}
		 			}
		 			else
		 			{
		 				if(PodcastManager.getInstance().isImageCached(podcast.getTitle(),"icon4", context))
	 					{
	 						bitmap = BitmapFactory.decodeFile(AppSettings.getInstance(context).getSetupDirPath() + podcast.getTitle() + icon4Suffix);
	 						if(bitmap!=null)
		 						holder.rowIcon.setImageBitmap(PodcastManager.getInstance().makeRoundedCorners(bitmap));	
	 					}
	 					else
	 					{
	 						cacheIconImage(podcast.getCopyright(), icon4Suffix);
	 						holder.rowIcon.setImageResource(R.drawable.rss_podcast);
	 					}
		 				
		 				
		 			}
			}
	 		
			// The channel map is keyed by description plus album, not cover URL. It is checked
			// after the slot icon is chosen, so a hit replaces that icon with the manager's icon
			// resource and turns the subtitle green.
			if(PodcastManager.getInstance().getChannelMap()!= null && PodcastManager.getInstance().getChannelMap().size()>0)
			{
				currentItem =items.get(position);
				if(PodcastManager.getInstance().getChannelMap().get(currentItem.getDescription()+currentItem.getAlbum())!=null)
				{
					holder.rowIcon.setImageResource(PodcastManager.getInstance().getIconResId());
					holder.subtitleView.setTextColor(Color.GREEN);
					// The subtitle shows the manager's last title when its downloaded title equals
					// this item's name, otherwise the in-downloader string; getDownloadedTitle
					// must not be null here.
					if(PodcastManager.getInstance().getDownloadedTitle().equals(currentItem.getName()))
						holder.subtitleView.setText(PodcastManager.getInstance().getLastTitle());
					else
						holder.subtitleView.setText(context.getText(R.string.indownloader));
				}
				else
				{
					// Without a channel-map hit the artist text set earlier stays, grey for
					// duration 0 and the subtitle colour otherwise, the same rule as the empty-map
					// case below.
					if(items.get(position).getDuration()==0)holder.subtitleView.setTextColor(Color.GRAY);
					else
					{
						holder.subtitleView.setTextColor(subtitleColor);
					}
				}
			}
			else
			{
				if(items.get(position).getDuration()==0)holder.subtitleView.setTextColor(Color.GRAY);
				else
				{
					holder.subtitleView.setTextColor(subtitleColor);
				}
			}
		}
		
		// The button is hidden for a null or empty path; when shown, its listener is replaced on
		// every bind so a recycled row opens the current item.
		if(items.get(position).getPath()==null || items.get(position).getPath().equals(""))
		{
			holder.articleButton.setVisibility(View.GONE);
		}
		else
		{
			holder.articleButton.setVisibility(View.VISIBLE);
			holder.articleButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener captures the position and reads the list at click time, so it
					// opens whatever item holds that position when clicked.
					context.startActivity(new Intent(context,WebViewActivity.class).putExtra("url", items.get(position).getPath()));
				}
			});
		}
		
		// The fling animation follows Mp3List's static scroll state and direction and is skipped
		// while refreshing is set.
		if(Mp3List.scrollState==OnScrollListener.SCROLL_STATE_FLING && !refreshing)
		{
			if(Mp3List.scrollingUp==true)convertView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrollup));
			else convertView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrolldown));
		}
		
		return convertView;
	}
	
	/**
 * The Class EpisodeRowHolder.
 */
private class EpisodeRowHolder
	{
		
		/** The row icon. */
		private ImageView rowIcon;
		
		/** The title view. */
		private TextView titleView;
		
		/** The subtitle view. */
		private TextView subtitleView;
		
		/** The pubdate view. */
		private TextView pubdateView;
		
		/** The duration view. */
		private TextView durationView;
		
		/** The percentage view. */
		private TextView percentageView;
		
		/** The article button. */
		private Button articleButton;
	}
}
