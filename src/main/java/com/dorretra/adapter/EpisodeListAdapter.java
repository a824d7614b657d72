/*
 * Builds the rows of an Android episode list from a list of DownloadInfo items and one MediaInfo
 * podcast. getView fills each row's texts and picks title and subtitle colours. It chooses a row
 * icon from twelve image slots: getTotal() and getDuration() pick a family, and the podcast field
 * found in the item name picks one of four slots. A cached slot is decoded from the setup
 * directory; a missing one shows a bundled drawable while cacheIcon downloads it on a new thread,
 * with PodcastManager's shared timeMap marking downloads in progress. Rows are also tinted from
 * PodcastManager's category and channel maps, and animated during a fling.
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
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretra.Mp3List;
import com.dorretra.R;
import com.dorretra.WebViewActivity;
import com.dorretra.db.AppSettings;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.config.PodcastManager;

import java.util.HashMap;
import java.util.List;

public class EpisodeListAdapter extends BaseAdapter {

	private	Context context = null;


	/**
	 * The list passed to the constructor is kept as given, and getView writes into its items
	 * (duration and album) when the category map matches one.
	 */
	private List<DownloadInfo> episodes;
    private LayoutInflater inflater;

    /**
     * Row backgrounds, both at alpha 150: the dimmed one is used for items whose flag is "Y", the
     * default one for all others.
     */
    private int dimmedBackgroundColor = Color.argb(150, 0, 0, 0);
	private int defaultBackgroundColor = Color.argb(150, 100, 100, 100);
	/**
	 * highlightTextColor tints subtitles of rows outside the getTotal() == 1 family that have
	 * non-zero duration; playingTextColor tints titles of getTotal() == 1 rows with non-zero
	 * duration.
	 */
	private int highlightTextColor = Color.argb(255, 134, 165, 205);
	private int playingTextColor = Color.argb(255, 150, 150, 255);

	private MediaInfo podcast = null;
	/**
	 * Set to the podcast title in the constructor; cacheIcon joins it with a suffix to name the
	 * saved icon file, matching the podcast.getTitle() path that getView reads back.
	 */
	private String channelKey = "";

	private boolean useCache = false;

	private String fileExtension = "";
		
	/**
	 * Holds only the icon decoded most recently; each cache hit in getView overwrites it.
	 */
	private Bitmap iconBitmap = null;
	/**
	 * The a-suffixes serve rows with getTotal() == 1, the b-suffixes other rows with duration 0,
	 * and the plain ones other rows with non-zero duration; digits 1 to 4 follow which podcast
	 * field matched the episode name.
	 */
	private final String aIcon1Suffix = "_aicon1.png";
	private final String aIcon2Suffix = "_aicon2.png";
	private final String aIcon3Suffix = "_aicon3.png";
	private final String aIcon4Suffix = "_aicon4.png";
	private final String icon1Suffix = "_icon1.png";
	private final String icon2Suffix = "_icon2.png";
	private final String icon3Suffix = "_icon3.png";
	private final String icon4Suffix = "_icon4.png";
	private final String bIcon1Suffix = "_bicon1.png";
	private final String bIcon2Suffix = "_bicon2.png";
	private final String bIcon3Suffix = "_bicon3.png";
	private final String bIcon4Suffix = "_bicon4.png";
	
	/**
	 * True only while refresh() runs notifyDataSetChanged; getView starts no fling animation while
	 * it is set.
	 */
	private boolean refreshing = false;

	/**
	 * Scratch reference to the item being bound, reassigned by getView before each map lookup.
	 */
	private DownloadInfo currentItem = null;
	
	
	/**
	 * podcast must be non-null, because its title is read here and in every getView call.
	 */
	public EpisodeListAdapter(Context context, List<DownloadInfo> episodes, boolean useCache, MediaInfo podcast) {
		this.context = context;

		this.episodes = episodes;
		inflater = LayoutInflater.from(context);
		this.podcast = podcast;
		this.useCache = useCache;
		// Each new adapter replaces the shared in-progress map with an empty one, so keys left by
		// earlier adapters no longer block a download.
		PodcastManager.getInstance().timeMap = new HashMap<String, Integer>();
		channelKey = podcast.getTitle();
	}

	// Downloads the icon in the background and saves it under the setup directory;
	// the key stays in timeMap while the download is running.
	private void cacheIcon(final String url, final String sizeSuffix) {
		// A null or empty url, or an adapter built with useCache false, starts no download.
		if ( url != null && !url.equals("") && useCache ) {
			
			// The key is also the output file path. For example, setup directory D, channel "Show"
			// and "_icon2.png" give D + "Show_icon2.png", the same path getView decodes for that
			// slot.
			final String key = AppSettings
					.getInstance(context)
					.getSetupDirPath() + channelKey + sizeSuffix;
			if ( url != null && !url.equals("") && PodcastManager
					.getInstance().timeMap.get(key) == null ) {
				
				// The key is stored on the calling thread before the thread starts, so another
				// getView for the same slot sees it while this download runs and starts no second
				// thread.
				PodcastManager.getInstance().timeMap.put(key, 1);
				new Thread( new Runnable() {
		
					@Override
					public void run() {
						try {
							// The image is downloaded and rounded; if rounding yields null, the
							// url is fetched again and that bitmap is saved without rounding.
							Bitmap bitmap = PodcastManager.getInstance().downloadBitmap(
									url);
							if ( bitmap != null ) {
									bitmap = PodcastManager.getInstance().makeRoundedCorners(bitmap);
							}
							if ( bitmap == null ) {
								bitmap = PodcastManager.getInstance().downloadBitmap(
										url);
							}
							PodcastManager.getInstance().saveBitmap(
									bitmap, key);

							// Removing the key after saving lets a later miss for this slot start
							// a new download.
							PodcastManager.getInstance().timeMap
									.remove(key);
	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start(); 
			}
		}
	}
	
	/**
	 * Any getView call made during notifyDataSetChanged sees refreshing set and so skips the fling
	 * animation.
	 */
	public void refresh() {
		refreshing = true;
		super.notifyDataSetChanged();
		refreshing = false;
	}
	
	@Override
	public int getCount() {
		// A null list shows as an empty list.
		if ( episodes != null ) {
			return episodes.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// position must lie in 0 to getCount() - 1; there is no bounds check.
		return episodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they change when items shift.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
        View view = convertView;
        // A new row is inflated without a parent, and its child views are stored in a ViewHolder
        // tag; a recycled row reuses that holder.
        if (convertView == null) {
        	view = inflater.inflate(R.layout.file_list_row, null);
            holder = new ViewHolder();
            holder.rowLayout = (RelativeLayout) view.findViewById(R.id.eachrow);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);
            holder.durationPubdateView = (TextView) view.findViewById(R.id.duration_pubdate);
            holder.downloadButton = (Button) view.findViewById(R.id.btn_article);
            holder.durationView = (TextView) view.findViewById(R.id.duration_only);
            holder.percentageView = (TextView) view.findViewById(R.id.tv_percentage);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        } 

		// When the category map is non-empty, an item whose description + cover URL is a key gets
		// duration 1 and that entry's album. This moves it into the non-zero-duration branches
		// below and changes its extension and channel-map key.
		if ( PodcastManager.getInstance().getCategoryMap() != null
	    		&& PodcastManager.getInstance().getCategoryMap().size() > 0 ) {
			currentItem = episodes
					.get(position);
			if ( PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl()) != null) {
				currentItem.setDuration(1);
				currentItem.setAlbum(PodcastManager.getInstance().getCategoryMap().get(currentItem.getDescription()+currentItem.getCoverUrl()).getAlbum());
			}
        }
	
        // Only the exact string "Y" dims the row; null or any other flag keeps the default
        // background.
        if (  episodes.get(position).getFlag() != null && episodes.get(position).getFlag().equals("Y") ) {
        	view.setBackgroundColor(dimmedBackgroundColor);
        } else {
        	view.setBackgroundColor(defaultBackgroundColor);
        }

        holder.titleView.setText(episodes.get(position).getName());
        holder.subtitleView.setText(episodes.get(position).getArtist());
    	holder.durationPubdateView.setText(episodes.get(position).getSortName());
        holder.durationView.setText(episodes.get(position).getGenre());
        holder.percentageView.setText(episodes.get(position).getProgressText());
        
    	// The extension is the text after the album's last dot, with a dot in front, e.g.
    	// "ep12.mp4" gives ".mp4". Without a dot, lastIndexOf is -1 and the whole album is kept.
    	// The album must be non-null here.
    	fileExtension = "." + episodes.get(position).getAlbum().substring(episodes.get(position).getAlbum().lastIndexOf(".")+1);
    	
        // Looked up on each bind rather than at inflation.
        holder.iconView = (ImageView) view.findViewById(R.id.rowicon);
        
        // Title colour for rows outside the getTotal() == 1 family with duration 0 that are not
        // video: light grey when the adapter caches icons, red when it does not.
        int playingColor = Color.rgb(255, 255, 255); 
        if ( useCache ) {
        	playingColor = Color.rgb(210, 210, 210);
        } else {
        	playingColor = Color.rgb(255, 0, 0);
        }
	
        // getTotal() == 1 selects the a-family. With duration 0, the row gets the fixed stream
        // icon, a white title and a grey subtitle, and loads no image.
        if ( episodes.get(position).getTotal() == 1 ) {
			if ( episodes.get(position).getDuration() == 0 ) {
				holder.iconView.setImageResource(R.drawable.sicon_stream_play);
				holder.titleView.setTextColor(Color.rgb(255, 255, 255));
				holder.subtitleView.setTextColor(Color.rgb(210, 210, 210));
			} else {
				holder.titleView.setTextColor(playingTextColor);
				// The slot goes to the first of quality, encoding and channels found in the name,
				// else to slot 4; these podcast fields must be non-null for indexOf.
				if ( episodes.get(position).getName().indexOf(podcast.getQuality()) != - 1 ) {
						
					// isImageCached takes the bare slot name, while the decode path adds the
					// underscore and ".png" the same way cacheIcon does.
					if ( PodcastManager.getInstance().isImageCached(podcast.getTitle(), "aicon1", context) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+aIcon1Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						// On a miss, the podcast field tied to this slot is used as the download
						// URL. The bundled playing drawable shows until a later bind finds the
						// saved file.
						cacheIcon(podcast.getSourceUrl(), aIcon1Suffix);
						holder.iconView.setImageResource(R.drawable.playing);
					}
				} else if ( episodes.get(position).getName().indexOf(podcast.getEncoding()) != -1 ) {
					
					if ( PodcastManager.getInstance().isImageCached(podcast.getTitle(), "aicon2", context) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+aIcon2Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getSource(), aIcon2Suffix);
						holder.iconView.setImageResource(R.drawable.playing);
					}
				} else if ( episodes.get(position).getName()
						.indexOf(podcast.getChannels()) != -1 ) {
					
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "aicon3", context ) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+aIcon3Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getBitrateText(), aIcon3Suffix);
						holder.iconView.setImageResource(R.drawable.playing);
					}
				} else {
					
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "aicon4", context ) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+aIcon4Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getFormat(), aIcon4Suffix);
						holder.iconView.setImageResource(R.drawable.playing);
					}
				}
			}
		} else {
			if ( episodes.get(position).getDuration() == 0 ) {
				// Video titles are orange, or olive when icons are cached. The check uses the
				// extension without dots, e.g. ".mp4" becomes "mp4".
				int videoColor = Color.rgb(255, 100, 51);
				if ( useCache ) {
					videoColor = Color.rgb(164, 164, 103);
				}
				if ( PodcastManager
						.getInstance()
						.isVideoExtension(fileExtension.replace(".", "")) ) {
					
					holder.titleView.setTextColor(videoColor);
				} else {
					holder.titleView.setTextColor(playingColor);
				}
				
				// Same slot choice as above, for the b-family; misses fall back to the rssb
				// drawable.
				if ( episodes.get(position).getName().indexOf(podcast.getQuality()) != - 1 ) {
					
					if ( PodcastManager.getInstance().isImageCached(podcast.getTitle(), "bicon1", context) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+bIcon1Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getIsrc(), bIcon1Suffix);
						holder.iconView.setImageResource(R.drawable.rssb);
					}
				} else if ( episodes.get(position).getName().indexOf(podcast.getEncoding()) != - 1 ) {
					
					if ( PodcastManager.getInstance().isImageCached(podcast.getTitle(), "bicon2", context) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+bIcon2Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getLabel(), bIcon2Suffix);
						holder.iconView.setImageResource(R.drawable.rssb);
					}
				} else if ( episodes.get(position).getName().indexOf(podcast.getChannels()) != -1 ) {
					
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "bicon3", context )) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+bIcon3Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
										PodcastManager.getInstance()
										.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getLanguage(), bIcon3Suffix);
						holder.iconView.setImageResource(R.drawable.rssb);
					}
				} else {
					
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "bicon4", context ) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+bIcon4Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getComment(), bIcon4Suffix);
						holder.iconView.setImageResource(R.drawable.rssb);
					}
				}
			} else {
				
				// Items with non-zero duration get a pale yellow title for video and light blue
				// otherwise, and use the plain icon family with rss_podcast as fallback.
				int videoColor = Color.rgb(220, 220, 150);
				if (PodcastManager.getInstance().isVideoExtension(fileExtension.replace(".", ""))) {
					holder.titleView.setTextColor(videoColor);
				} else {
					holder.titleView.setTextColor(Color.rgb(150, 181, 232));
				}
				if ( episodes.get(position).getName().indexOf(podcast.getQuality()) != - 1 ) {
	
					if ( PodcastManager.getInstance().isImageCached(podcast.getTitle(), "icon1", context) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+icon1Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getGenre(), icon1Suffix);
						holder.iconView.setImageResource(R.drawable.rss_podcast);
					}
				} else if ( episodes.get(position).getName().indexOf(podcast.getEncoding()) != -1 ) {
					
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "icon2", context ) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+icon2Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getComposer(), icon2Suffix);
						holder.iconView.setImageResource(R.drawable.rss_podcast);
					}
				} else if ( episodes.get(position).getName()
							.indexOf(podcast.getChannels()) != -1 ) {
					
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "icon3", context ) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+icon3Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getPublisher(), icon3Suffix);
						holder.iconView.setImageResource(R.drawable.rss_podcast);
					}
				} else {
	
					if ( PodcastManager.getInstance().isImageCached( podcast.getTitle(), "icon4", context ) ) {
						iconBitmap = BitmapFactory.decodeFile(AppSettings
								.getInstance(context)
								.getSetupDirPath()+podcast.getTitle()+icon4Suffix);
						if ( iconBitmap != null ) {
							holder.iconView.setImageBitmap(
									PodcastManager.getInstance()
									.makeRoundedCorners(iconBitmap));
						}
					} else {
						cacheIcon(podcast.getCopyright(), icon4Suffix);
						holder.iconView.setImageResource(R.drawable.rss_podcast);
					}
				}
			}
			
			// When the channel map is non-empty and holds description + album for the item, the
			// row's icon is replaced by the manager's icon resource and its subtitle turns green.
			if ( PodcastManager.getInstance().getChannelMap() != null
		    		&& PodcastManager.getInstance().getChannelMap().size() > 0 ) {
				currentItem = episodes
						.get(position);
				if ( PodcastManager.getInstance().getChannelMap().get( currentItem.getDescription() + currentItem.getAlbum()) != null) {
					holder.iconView.setImageResource(PodcastManager.getInstance().getIconResId());
					holder.subtitleView.setTextColor(Color.rgb(100, 255, 100));
					// The item whose name equals the manager's downloaded title shows the
					// manager's last title; other matches show the indownloader string.
					if ( PodcastManager.getInstance().getDownloadedTitle().equals(currentItem.getName()) ) {
						holder.subtitleView.setText(PodcastManager.getInstance().getLastTitle());
					} else {
						holder.subtitleView.setText(context.getText(R.string.indownloader));
					}
				} else {
					// Without a channel entry, the subtitle is light grey for duration 0 and the
					// highlight colour otherwise, the same as when the map is empty.
					if ( episodes.get(position).getDuration() == 0 ) {
						holder.subtitleView.setTextColor(Color.LTGRAY);
					} else {
						holder.subtitleView.setTextColor(highlightTextColor);
					}
				}
			} else {
				if ( episodes.get(position).getDuration() == 0 ) {
					holder.subtitleView.setTextColor(Color.LTGRAY);
				} else {
					holder.subtitleView.setTextColor(highlightTextColor);
				}
			}
		}
		
		
		// The button shows only for a non-empty path; its click opens WebViewActivity with the
		// path as the "url" extra.
		if ( episodes.get(position).getPath() != null
				&& !episodes.get(position).getPath().equals("") ) {
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {

					// The item is read at click time, so the intent carries whatever the list
					// holds at that position then.
					context.startActivity(new Intent(context, WebViewActivity.class).putExtra("url", episodes.get(position).getPath()));
				}
			});
		} else {
			holder.downloadButton.setVisibility(View.GONE);
		}
		
		// A row gets the up or down animation only while Mp3List's static scroll state reports a
		// fling and refresh() is not running.
		if (Mp3List.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && !refreshing ) {
    		if ( Mp3List.scrollingUp ) {
    			holder.rowLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrollup));
    		} else {
    			holder.rowLayout.setAnimation(AnimationUtils.loadAnimation(context, R.anim.listview_anim_scrolldown));
    		}
    	} 
		return view;
	}

	/**
	 * Child views of one row, stored as the row's tag so recycled rows skip findViewById; iconView
	 * is set again on every bind.
	 */
	private class ViewHolder {
		private RelativeLayout rowLayout;
        private TextView titleView;
        private TextView subtitleView;
        private TextView durationPubdateView;
        private TextView percentageView;
        private ImageView iconView;
        private Button downloadButton;
        private TextView durationView;
      
    }
}
