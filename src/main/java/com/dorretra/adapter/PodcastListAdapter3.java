/*
 * Builds podcast list rows from MediaInfo entries, choosing each row's layout and icon by the
 * entry's length value. Values 1 and 2 give wall rows, 3 a video row, 20 a sort toggle, 21 and 30
 * fixed icons, 22 a reorderable row, 8383 a blank placeholder, and any other value an add-user
 * icon. A new row is inflated on every getView call, so no holder state carries across positions.
 * Length-22 rows move with up and down buttons, after which updateSortOrder renumbers them and
 * writes each order to the RSSLIST table through the given database. A badge image reflects each
 * entry's play state and the loadingState string, and static scroll fields on PodCastList drive
 * the fling animation.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorretra.PodCastList;
import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.db.AppSettings;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.MediaInfo;

import java.util.HashMap;
import java.util.List;

public class PodcastListAdapter3 extends BaseAdapter {

	private List<MediaInfo> podcasts;
	private LayoutInflater inflater;
	/**
	 * Compared only against "yes"; any other value, including null, keeps the loading drawable
	 * off.
	 */
	private String loadingState = "";
	private Context context;
	/**
	 * Only the six-argument constructor sets this. updateSortOrder writes through it, so lists
	 * holding length-22 rows need that constructor.
	 */
	private SQLiteDatabase database;
	/**
	 * Called when the sort row of a length-20 entry is clicked; only the five- and six-argument
	 * constructors set it.
	 */
	private SortListener sortListener;

	public interface SortListener {
		void onSortRequested();
	}

	public PodcastListAdapter3(Context context,
			List<MediaInfo> downloadedPodcasts, int requestedData,
			String isLoading) {
		this.loadingState = isLoading;
		this.podcasts = downloadedPodcasts;
		this.context = context;

		// Every construction replaces PodcastManager's shared timeMap with an empty map,
		// discarding entries that earlier adapters stored.
		PodcastManager.getInstance().timeMap = new HashMap<String, Integer>();

		inflater = LayoutInflater.from(context);
	}

	public PodcastListAdapter3(Context context,
			List<MediaInfo> downloadedPodcasts, int requestedData,
			String isLoading, SortListener sortListener) {
		// Chains to the base constructor, so the shared timeMap is reset here too.
		this(context, downloadedPodcasts, requestedData, isLoading);
		this.sortListener = sortListener;
	}

	public PodcastListAdapter3(Context context,
			List<MediaInfo> downloadedPodcasts, int requestedData,
			String isLoading, SortListener sortListener,
			SQLiteDatabase database) {
		this(context, downloadedPodcasts, requestedData, isLoading);
		this.sortListener = sortListener;
		this.database = database;
	}

	public class PodcastRowHolder {
		public TextView titleView;
		public TextView subtitleView;
		public ImageView icon;
		public ImageView newItemBadge;
		public LinearLayout sortLayout;
		public LinearLayout sortContainer;
		public RelativeLayout podContainer;
		public TextView sortUpView;
		public TextView sortDownView;
		public TextView wallDownButton;
		public TextView wallButton;
		public LinearLayout rowLayout;

	}

	@Override
	public int getCount() {
		return podcasts.size();
	}

	@Override
	public Object getItem(int location) {
		return podcasts.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({"InflateParams", "ViewHolder"})
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// The recycled view argument is ignored, which is why the ViewHolder lint warning is
		// suppressed. The holder set as the tag is built fresh for this row only.
		View vi = inflater.inflate(R.layout.podcast_list_row, null);
		PodcastRowHolder holder = new PodcastRowHolder();
		holder.titleView = (TextView) vi.findViewById(R.id.podcast_title);
		holder.subtitleView = (TextView) vi.findViewById(R.id.podcast_subtitle);
		vi.setTag(holder);

		holder.sortContainer = (LinearLayout) vi.findViewById(R.id.ll_for_sort);
		holder.podContainer = (RelativeLayout) vi
				.findViewById(R.id.rr_for_pod);
		holder.sortUpView = (TextView) vi.findViewById(R.id.tv_sort_up);
		holder.sortDownView = (TextView) vi.findViewById(R.id.tv_sort_down);
		holder.wallDownButton = (TextView) vi.findViewById(R.id.wall_id_down);

		holder.titleView.setText(podcasts.get(position).getTitle());

		holder.titleView.setTextColor(Color.DKGRAY);
		holder.subtitleView.setText(podcasts.get(position).getAlbum());

		holder.icon = (ImageView) vi.findViewById(R.id.podcast_rowicon);
		holder.sortLayout = (LinearLayout) vi.findViewById(R.id.ll_sort);
		holder.rowLayout = (LinearLayout) vi.findViewById(R.id.ll_row);
		holder.wallButton = (TextView) vi.findViewById(R.id.wall_id);
		// The wall button starts out transparent and visible; the length 1, 2 and 20 branches
		// restyle it.
		holder.wallButton
				.setBackgroundResource(R.drawable.thumb_transparent);
		holder.wallButton.setVisibility(View.VISIBLE);

		// show wall
		if (podcasts.get(position).getLength() == 1) {
			holder.wallButton = (TextView) vi.findViewById(R.id.wall_id);
			holder.wallButton.setBackgroundResource(R.drawable.wall);
			holder.wallButton.setVisibility(View.VISIBLE);
			// The click stores a new MediaInfo in the static PodCastList.pendingItem and hands
			// that same object to the dialog. The item is titled "To " plus the podcast title and
			// carries the podcast's genre as its artist.
			holder.wallButton.setOnClickListener(new OnClickListener() {
				public void onClick(View iconView) {

					PodCastList.pendingItem = new MediaInfo();
					PodCastList.pendingItem.setTitle("To "
							+ podcasts.get(position).getTitle());
					PodCastList.pendingItem.setArtist(podcasts.get(position)
							.getGenre());

					CommentDialog commentDialog = new CommentDialog(
							context, PodCastList.pendingItem);

					commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
					wlp.width = LayoutParams.MATCH_PARENT;
					wlp.height = LayoutParams.MATCH_PARENT;

					commentDialog.show();
					commentDialog.getWindow().setAttributes(wlp);
				}
			});

			// A cached title image is decoded from the setup directory as the title plus
			// "_title.png", for example "News_title.png". It is stored on the item with setCover,
			// so later binds skip the decode. Otherwise Glide loads the art path.
			if (PodcastManager.getInstance().isImageCached(
					podcasts.get(position).getTitle(), "title", context)) {

				if (podcasts.get(position).getCover() == null) {

					Bitmap bitmap = BitmapFactory.decodeFile(AppSettings
							.getInstance(context).getSetupDirPath()
							+ podcasts.get(position).getTitle()
							+ "_title.png");

					podcasts.get(position).setCover(bitmap);
				}

				holder.icon.setImageBitmap(podcasts.get(position).getCover());

			} else {

				String url = podcasts.get(position).getArtPath();
				Glide.with(context).load(url)
						.placeholder(R.drawable.rss_podcast).into(holder.icon);

			}

		} else if (podcasts.get(position).getLength() == 2) {

			// Uses the same wall button and dialog as length 1, but the icon always comes from
			// Glide, without checking the image cache.
			holder.wallButton = (TextView) vi.findViewById(R.id.wall_id);
			holder.wallButton.setBackgroundResource(R.drawable.wall);
			holder.wallButton.setVisibility(View.VISIBLE);
			holder.wallButton.setOnClickListener(new OnClickListener() {
				public void onClick(View iconView) {

					PodCastList.pendingItem = new MediaInfo();
					PodCastList.pendingItem.setTitle("To "
							+ podcasts.get(position).getTitle());
					PodCastList.pendingItem.setArtist(podcasts.get(position)
							.getGenre());

					CommentDialog commentDialog = new CommentDialog(
							context, PodCastList.pendingItem);

					commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
					wlp.width = LayoutParams.MATCH_PARENT;
					wlp.height = LayoutParams.MATCH_PARENT;

					commentDialog.show();
					commentDialog.getWindow().setAttributes(wlp);
				}
			});

			String url = podcasts.get(position).getArtPath();
			Glide.with(context).load(url)
					.placeholder(R.drawable.rss_podcast).into(holder.icon);

		} else if (podcasts.get(position).getLength() == 3) {
			// The three title spellings are checked in order and the first match picks the icon.
			// Video type 5 is only consulted when none of them match.
			if (podcasts.get(position).getTitle().indexOf("iu") != -1) {
				holder.icon.setImageResource(R.drawable.iu);

			} else if (podcasts.get(position).getTitle().indexOf("아이유") != -1) {
				holder.icon.setImageResource(R.drawable.iu2);

			} else if (podcasts.get(position).getTitle().indexOf("IU") != -1) {
				holder.icon.setImageResource(R.drawable.iu);

			} else if (podcasts.get(position).getPosition() == 5) {
				holder.icon.setImageResource(R.drawable.rss_youtubcha);
			} else {

				holder.icon.setImageResource(R.drawable.rss_youtube);

			}

		} else if (podcasts.get(position).getLength() == 20) {

			// The normal row content is removed. The sort control appears only when the list holds
			// three or more entries.
			holder.rowLayout.setVisibility(LinearLayout.GONE);

			if (podcasts.size() > 2) {

				holder.sortLayout.setVisibility(LinearLayout.VISIBLE);

				holder.wallButton
						.setBackgroundResource(R.drawable.sort);

				holder.sortLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// sortListener must have been set through a five- or six-argument
						// constructor before this row is clicked.
						PodcastListAdapter3.this.sortListener
								.onSortRequested();

					}
				});
			}

		} else if (podcasts.get(position).getLength() == 30) {

			holder.icon.setImageResource(R.drawable.youtube_add);

		} else if (podcasts.get(position).getLength() == 21) {

			holder.icon.setImageResource(R.drawable.sort);

		}

		else if (podcasts.get(position).getLength() == 22) {

			// Swaps the pod layout for the sort layout and dims the title. setAlpha exists only
			// from API 11, hence the version check.
			holder.sortContainer.setVisibility(LinearLayout.VISIBLE);
			holder.podContainer.setVisibility(RelativeLayout.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				holder.titleView.setAlpha(0.5f);
			}

			holder.sortUpView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Position 1 cannot move up, so index 0 never takes part in a swap. Tapping up
					// at position 3 swaps list entries 2 and 3 before renumbering.
					if (position > 1) {
						MediaInfo topPodcast = podcasts.get(position - 1);
						MediaInfo currentPodcast = podcasts.get(position);

						String topSortCode = topPodcast.getCodec();
						topPodcast.setCodec(currentPodcast.getCodec());
						currentPodcast.setCodec(topSortCode);

						podcasts.set(position - 1, currentPodcast);
						podcasts.set(position, topPodcast);

						// Renumbering rewrites every length-22 codec in list order, so the list
						// swap decides the stored order. notifyDataSetChanged then rebinds the
						// rows.
						updateSortOrder();

						notifyDataSetChanged();

					}

				}
			});

			holder.sortDownView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The last entry cannot move down. At position 2 in a five-entry list, entries
					// 2 and 3 trade places.
					if (position < podcasts.size() - 1) {
						MediaInfo currentPodcast = podcasts.get(position);
						MediaInfo topPodcast = podcasts.get(position + 1);

						String topSortCode = currentPodcast.getCodec();
						currentPodcast.setCodec(topPodcast.getCodec());
						topPodcast.setCodec(topSortCode);

						podcasts.set(position, topPodcast);
						podcasts.set(position + 1, currentPodcast);

						updateSortOrder();

						notifyDataSetChanged();
					}

				}

			});

			String url = podcasts.get(position).getArtPath();
			Glide.with(context).load(url)
					.placeholder(R.drawable.rss_podcast).into(holder.icon);

		} else if (podcasts.get(position).getLength() == 8383) {

			Glide.with(context)
					.load(R.drawable.thumb_transparent)
					.placeholder(R.drawable.thumb_transparent).into(holder.icon);
		}

		else {
			holder.icon.setImageResource(R.drawable.user_add);
		}

		holder.newItemBadge = (ImageView) vi.findViewById(R.id.new_itemid);

		// getUrl() is read only when the update state getPlayState() is 0 or 1, and it must be
		// non-null then. State 0 shows the loading drawable only while loadingState is exactly
		// "yes", and state 1 shows the new-item badge.
		if (podcasts.get(position).getPlayState() == 0
				&& !podcasts.get(position).getUrl().equals("ignore")) {
			if (this.loadingState != null && this.loadingState.equals("yes")) {
				holder.newItemBadge.setImageResource(R.drawable.loading);
			} else {
				holder.newItemBadge
						.setImageResource(R.drawable.thumb_transparent);
			}
		} else if (podcasts.get(position).getPlayState() == 1
				&& !podcasts.get(position).getUrl().equals("ignore")) {
			holder.newItemBadge.setImageResource(R.drawable.new_item);
		} else {
			holder.newItemBadge.setImageResource(R.drawable.thumb_transparent);
		}

		// Entries with length 8383 hide the badge, whatever the play state chose above.
		if (this.podcasts.get(position).getLength() == 8383) {
			holder.newItemBadge.setVisibility(View.INVISIBLE);
		} else {
			holder.newItemBadge.setVisibility(View.VISIBLE);
		}

		// Reads PodCastList's static scroll state, so every row bound during a fling gets the
		// entry animation for that scroll direction.
		if (PodCastList.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

			if (PodCastList.scrollingUp) {
				vi.setAnimation(AnimationUtils.loadAnimation(context,
						R.anim.listview_anim_scrollup));

			} else {
				vi.setAnimation(AnimationUtils.loadAnimation(context,
						R.anim.listview_anim_scrolldown));

			}

		}

		return vi;

	}

	// Renumbers the sortable rows and stores their order in the database
	private void updateSortOrder() {

		// Numbering starts at 1 and counts only length-22 rows in list order, so rows of other
		// kinds leave no gaps.
		int num = 1;

		for (MediaInfo podcast : podcasts) {

			if (podcast.getLength() == 22) {
				podcast.setCodec("" + num);

				Logger.debug("DUER", podcast.getTitle() + " " + podcast.getCodec());

				StringBuilder sb = new StringBuilder();

				// The stored sort_value is zero-padded to two digits, so 7 becomes "07" while 12
				// stays "12"; string order then matches numeric order up to 99. The codec keeps
				// the unpadded number.
				if (num < 10) {

					sb.append("0").append(num);

				} else {

					sb.append(num);

				}

				// Rows are matched by rsstitle, so every RSSLIST row sharing a title receives the
				// same sort value.
				database.execSQL("UPDATE RSSLIST SET sort_value = ? where rsstitle = ?",
						new Object[] { sb.toString(), podcast.getTitle() });

				num++;

			}

		}

	}

}
