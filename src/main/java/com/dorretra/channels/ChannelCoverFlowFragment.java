/*
 * Shows a list of channels as a cover flow with reflections and reports each selected item to a
 * listener. newInstance stores the list, and createView inflates the layout and configures the
 * FancyCoverFlow. shouldUpdate attaches the adapter on its first call, so createView must have run
 * before it. The inner adapter reads the icon and title of each position from the shared channels
 * list and fills reusable ChannelItemView rows.
 */
package com.dorretra.channels;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.coverflow.FancyCoverFlow;

import java.util.ArrayList;

public class ChannelCoverFlowFragment extends BaseFragment
{
	private final String logTag = "BottomFrag:K.J";
	
	protected interface ChannelSelectListener
	{
		void onChannelSelected(Channel channel);
	}
	
	private ChannelSelectListener selectListener;
	private FancyCoverFlow coverFlow;
	private ArrayList<Channel> channels = null;
	private ChannelCoverAdapter adapter;
	
	boolean initialized = false;
	
	/**
	 * Factory that hands the channel list to the new fragment; setChannels keeps it by reference,
	 * so the adapter sees the caller's list.
	 */
	protected static ChannelCoverFlowFragment newInstance(ArrayList<Channel> channels)
	{
		ChannelCoverFlowFragment frag = new ChannelCoverFlowFragment();
		frag.setChannels(channels);
		
		return frag;
	}
	
	protected void setChannels(ArrayList<Channel> channels) 
	{
		this.channels = channels;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup contanier)
	{
		View view = inflater.inflate(R.layout.radio_botton_frag, contanier, false);
		coverFlow = (FancyCoverFlow)view.findViewById(R.id.fancyCoverFlow);
        coverFlow.setCallbackDuringFling(false);        
        coverFlow.setReflectionEnabled(true);
        coverFlow.setReflectionRatio(0.4f);
        coverFlow.setReflectionGap(0);
        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id)
			{
					// With no listener set, the selection is dropped; position indexes the same
					// channels list whose size the adapter reports.
					if(selectListener != null){
						selectListener.onChannelSelected(channels.get(position));
					}
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
		return view;
	}
	
	protected void setSelectListener(ChannelSelectListener selectListener)
	{
		this.selectListener = selectListener;
	}
	
	@Override
	public boolean shouldUpdate() {
		// The adapter is created once, lazily, on the first call; every call returns false.
		if(adapter == null){
			adapter = new ChannelCoverAdapter();
			coverFlow.setAdapter(adapter);
		}
		return false;
	}
	
	private class ChannelCoverAdapter extends com.dorretra.lib.base.view.coverflow.CoverFlowAdapter
    {
        @Override
        public Object getItem(int position)
        {
            // Items are the icon drawable ids, boxed as Integer.
            return getIconResource(position);
        }
       
        public Integer getIconResource(int position)
        {
        	return channels.get(position).getIconResId();
        }
       
        @Override
        public int getCount()
        {
            // A null list shows as an empty flow instead of failing.
            return channels != null ? channels.size() : 0;
        }
 
        @Override
        public long getItemId(int position)
        {
            return position;
        }
 
        @Override
        public View getCoverFlowItem(int position, View reuseableView, ViewGroup parent) {
        	ChannelItemView view;

            // A recycled view is cast on the assumption that this adapter made it; only newly
            // built views get the 230 by 230 dp size.
            if (reuseableView != null)
            {
                view = (ChannelItemView) reuseableView;
            }
            else
            {
                view = new ChannelItemView(parent.getContext());
                view.setLayoutParams(new FancyCoverFlow.LayoutParams(dpToPx(230), dpToPx(230)));
            }

            view.getIconView().setImageResource(getIconResource(position));
            view.getTitleView().setText(channels.get(position).getTitle());

            return view;
        }
 
        private int dpToPx(int dp)
        {
            float density = getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel: 230 dp at density 2.625 is
            // 603.75, plus 0.5 is 604.25, giving 604.
            return (int) (dp * density + 0.5f);
        }
    }
	
	/**
	 * Vertical row that holds a centred title above an icon, which is scaled down to fit inside
	 * its bounds.
	 */
	private class ChannelItemView extends LinearLayout
    {
        private TextView titleView;
        private ImageView iconView;
 
        private ChannelItemView(Context context)
        {
            super(context);
 
            this.setOrientation(LinearLayout.VERTICAL);
 
            titleView = new TextView(context);
            iconView = new ImageView(context);
 
            // One MATCH_PARENT params object is shared by both children, so each is asked to fill
            // the row in both directions.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
 
            titleView.setLayoutParams(params);
            iconView.setLayoutParams(params);
 
            titleView.setGravity(Gravity.CENTER);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setAdjustViewBounds(true);
 
            addView(titleView);
            addView(iconView);
        }
 
        private TextView getTitleView()
        {
            return titleView;
        }
 
        private ImageView getIconView()
        {
            return iconView;
        }
    }
}
