/*
 * Binds ranking rows, each inflated from one layout that holds a top section for ranked entries
 * and a second section for a sponsored entry; getView shows at most one of them based on the
 * item's viewType. Ranked rows get a medal or a number, artwork loaded with Glide, and a wall icon
 * that opens a full-screen CommentDialog. Tapping a sponsored row notifies the Callback, posts an
 * ad log through ApiClient, stores the item as PodcastManager's player and starts Mp3List. Its
 * request label opens a dialog that offers to send an email.
 */
package com.dorretra.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.dorretra.Mp3List;
import com.dorretra.PodCastList;
import com.dorretra.R;
import com.dorretra.dialog.CommentDialog;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.model.AppListItem;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.RadioItem;
import com.dorretra.ranking.RankingListFragment.Callback;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;

import java.util.List;

import org.json.JSONObject;

/**
 * Binds a ranked podcast list with four row kinds picked by viewType: hidden, placeholder,
 * sponsored and ranked. getView casts every element to RadioItem, so the list may hold only
 * RadioItem instances or null.
 */
public class PodcastListAdapter2 extends BaseAdapter {
	private Context context;
	private Activity activity;
	private LayoutInflater inflater;
	private List<AppListItem> items;
	/**
	 * Shorter screen edge in pixels, set once in the constructor; e.g. 1080 × 1920 in either
	 * orientation gives 1080.
	 */
	private int screenSize = 0;
	/**
	 * May be null; every use checks it first.
	 */
	private Callback listener;
	
	/**
	 * Both are kept: context builds dialogs, inflates rows and loads Glide images, while activity
	 * starts activities and reads the content resolver.
	 */
	public PodcastListAdapter2(Context context,Activity activity, List<AppListItem> items,Callback listener) {
		this.context = context;
		this.activity=activity;

		this.items = items;
		this.listener = listener;
        inflater = LayoutInflater.from(context);

		DisplayMetrics metrics =context.getResources().getDisplayMetrics();
		if ( metrics.widthPixels > metrics.heightPixels) {
			screenSize = metrics.heightPixels;
		} else {
			screenSize = metrics.widthPixels;
		}
		
	}
	
	/**
	 * The positive button notifies the listener, then hands a mailto URI to ACTION_SENDTO so an
	 * email app opens. The negative button cancels the dialog, and so does back, since the dialog
	 * is cancelable.
	 */
	private void showSponsorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final String yes=context.getString(R.string.yes);
		final String no=context.getString(R.string.no);
		builder.setMessage("샘플스튜디오에 원하시는 팟캐스트의 광고를 문의하실 수 있습니다. 현재 무료")
		.setCancelable(true)
		.setPositiveButton(yes,
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse("mailto:ads@podcast-studio.example");

						if(listener!=null){
							listener.onNothingSelected();
						}
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						activity.startActivity(it);
					}
				}).setNegativeButton(no,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * Fields are added in a single try, so a failing put leaves the later fields out, yet the
     * request is still sent.
     */
    private void sendAdLog(RadioItem radioItem){
    	JSONObject param = new QueryParams();
		try {
			param.put("podcastTitle",radioItem.getTitle());
			param.put("countryCode",PodcastManager.getInstance().getCountryCode(context));
			param.put("date",PodcastManager.getInstance().getCurrentHour());
			param.put("count","1");
			param.put("clickType","CB");
			param.put("anyId",Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Logger.debug("DUER","param ="+param);
		ApiClient client = new ApiClient();
		// A success is only logged and an error is ignored, so the caller's click handling goes on
		// either way.
		client.postRequest(activity, PodcastManager.baseUrl+"mergeAdvertismentLog", param, new ApiClient.ResponseCallback() {
		
			@Override
			public void onSuccess(int requestId, JSONObject jsonObject) {
				Logger.debug("DUER",jsonObject);
			}
		
			@Override
			public void onError(int requestId, VolleyError error) {
				
			}
		});
	}
	@Override
	public int getCount() {
		// items must be non-null; there is no null check.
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
		final ViewHolder holder;

        View view = convertView;

        // A new row is inflated without a parent and its child views are kept in a ViewHolder tag;
        // a recycled row reuses that holder.
        if (convertView == null) {

        	view = inflater.inflate(R.layout.itunes_lanking_list_row, null);
            holder = new ViewHolder();
             holder.rankView = (TextView) view.findViewById(R.id.rowbtn);
            holder.titleView = (TextView) view.findViewById(R.id.title);
             holder.artworkView = (ImageView) view.findViewById(R.id.iturnes_pic);
             holder.wallIconView = (ImageView) view.findViewById(R.id.wall_id);
             holder.topRowLayout = (LinearLayout) view.findViewById(R.id.rowTop);
             
             
             holder.rowLayout = (RelativeLayout) view.findViewById(R.id.row);
             holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
             holder.adRequestView = (TextView) view.findViewById(R.id.tvAdRequest);
        
  

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        } 
        
        // A null element is allowed, but an element that is not a RadioItem throws
        // ClassCastException here.
        final RadioItem item = (RadioItem) items.get(position);
    	if ( item == null  ) {
    		holder.rowLayout.setVisibility(View.GONE);
    		holder.topRowLayout.setVisibility(View.GONE);
    	} else {

    		if ( item.viewType == AppListItem.TYPE_HIDDEN ) {
    			holder.rowLayout.setVisibility(View.GONE);
    			holder.topRowLayout.setVisibility(View.GONE);
    		} else if (item.viewType == AppListItem.TYPE_PLACEHOLDER) {
    			// Every text and image is blanked with the transparent thumb, and the sections and
    			// the wall icon's click are set as in a new row, so a recycled row shows nothing of
    			// its earlier item.
    			holder.rowLayout.setVisibility(View.GONE);
    			holder.topRowLayout.setVisibility(View.VISIBLE);
    			holder.wallIconView.setOnClickListener(null);
    			holder.titleView.setText("");
        		holder.rankView.setBackgroundResource(R.drawable.thumb_transparent);
                holder.rankView.setText(" ");
        		Glide.with(context)
        		.load(R.drawable.thumb_transparent)
        		.placeholder(R.drawable.thumb_transparent)
        		.into(holder.wallIconView);
        		
        		Glide.with(context)
        		.load(R.drawable.thumb_transparent)
        		.placeholder(R.drawable.thumb_transparent)
        		.into(holder.artworkView);
        		
        		
        		Glide.with(context)
        		.load(R.drawable.thumb_transparent)
        		.placeholder(R.drawable.thumb_transparent)
        		.into(holder.iconView);
    		} else if (item.viewType == AppListItem.TYPE_SPONSORED ) {
    			// Glide failures are caught and printed, so the row's click listeners are still
    			// attached.
    			holder.rowLayout.setVisibility(View.VISIBLE);
    			holder.topRowLayout.setVisibility(View.GONE);
				try {//icon
					Glide.with(context)
					.load(item.sourceId)
					.placeholder(R.drawable.thumb_transparent)
					.into(holder.iconView);
				} catch (Exception e) {
					e.printStackTrace();
				}
    			
    			// Order on click: notify the callback, log the ad, convert the item, set it as
    			// player, then start Mp3List with the MediaInfo under "MyClass" and a slide
    			// transition.
    			holder.rowLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(listener!=null){
							listener.onNothingSelected();
						}
						sendAdLog(item);
						MediaInfo mediaInfo = item.toMediaInfo();

						PodcastManager.getInstance().setPlayer(item);

						Intent i = new Intent(context, Mp3List.class);
						i.putExtra("MyClass", mediaInfo);
						// The same MediaInfo is also stored statically on PodCastList before the
						// activity starts.
						PodCastList.setCurrentItem(mediaInfo);
						activity.startActivity(i);
						activity.overridePendingTransition( R.anim.leftin, R.anim.leftout );
					}
				});
				
				holder.adRequestView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showSponsorDialog();
					}
				});
			}else {
				holder.rowLayout.setVisibility(View.GONE);
				holder.topRowLayout.setVisibility(View.VISIBLE);
				holder.titleView.setText(item.getTitle());
		     
				// Rank comes from the adapter position, not from the item. Positions 1, 2 and 3
				// get medal backgrounds with blank text, and others show the number, e.g. position
				// 7 shows "7" and position 0 shows "0".
				if ( position == 1 ) {
					holder.rankView.setBackgroundResource(R.drawable.first);
					holder.rankView.setText(" ");
				} else if ( position == 2 ) {
					holder.rankView.setBackgroundResource(R.drawable.second);
					holder.rankView.setText(" ");
				} else if ( position == 3 ) {
					holder.rankView.setBackgroundResource(R.drawable.third);
					holder.rankView.setText(" ");
				} else {
					holder.rankView.setBackgroundResource(R.drawable.thumb_transparent);
					holder.rankView.setText(""+position);
				}
				
				// With a null or empty sourceId the artwork view shows the default artwork.
				if ( item.sourceId != null && !"".equals(item.sourceId) ) {
					Glide.with(context)
								.load(item.sourceId)
							    .placeholder(R.drawable.rss_podcasta)
							    .into(holder.artworkView);
				} else {
					Glide.with(context)
								.load(R.drawable.rss_podcasta)
							    .into(holder.artworkView);
				}
				// Opens a CommentDialog for a fresh MediaInfo whose title is "To " plus the item's
				// title.
				holder.wallIconView.setOnClickListener(new View.OnClickListener()
				{
 					@Override
 					public void onClick(View view)
 					{
 						MediaInfo mediaInfo = new MediaInfo();
 						mediaInfo.setTitle("To " + item.getTitle());
 						CommentDialog commentDialog = new CommentDialog(context, mediaInfo);
 			
 						// The no-title feature is requested before show(), since Android accepts
 						// window features only before content is set.
 						commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 					    // A fresh LayoutParams fills the screen in both dimensions with the
 					    // PauseDialogAnimation2 style; it is applied once the dialog has been
 					    // shown.
 					    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
 					    params.width = WindowManager.LayoutParams.MATCH_PARENT;
 					    params.height = WindowManager.LayoutParams.MATCH_PARENT;
 					    params.windowAnimations = R.style.PauseDialogAnimation2;
 			
 					    commentDialog.show();
 					    commentDialog.getWindow().setAttributes(params);
 			
 					}
 				});
			}
    	}

        return view;
	}

	/**
	 * Child views of one ranking row, stored as the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView artworkView;
        private TextView titleView;
        private TextView rankView;
        private ImageView wallIconView;
        private LinearLayout topRowLayout;
        private RelativeLayout rowLayout;
        private TextView adRequestView;
        private ImageView iconView;
      
    }
}
