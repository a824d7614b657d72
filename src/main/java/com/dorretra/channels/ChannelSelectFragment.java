/*
 * Connects the cover flow to outside callers. buildView loads the channels, creates the
 * ChannelCoverFlowFragment with them and wires in the internal select listener. That listener
 * forwards real picks to whatever was given to setPickListener.
 */
package com.dorretra.channels;

import android.content.Context;

import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;

import java.util.ArrayList;

public class ChannelSelectFragment extends BaseViewHelper
{
	public interface ChannelPickListener
	{
		void onChannelPicked(Channel channel);
	}
	
	private ArrayList<Channel> channels;
	private ChannelCoverFlowFragment coverFlowFragment;
	
	private ChannelPickListener pickListener;
	
	public ChannelSelectFragment(Context context)
	{
		super(context);
	}
	
	private void loadChannels()
	{
		// Builds a fresh list from the provider each time buildView runs.
		channels = new ChannelProvider().getChannels(context);
	}

	public BaseFragment buildView()
	{
		loadChannels();
		coverFlowFragment = ChannelCoverFlowFragment.newInstance(channels);
		coverFlowFragment.setSelectListener(selectListener);
		return apply(coverFlowFragment);
	}
	
	@Override
	public void prepareView()
	{
		
	}
	
	public void setPickListener(ChannelPickListener pickListener)
	{
		this.pickListener = pickListener;
	}
	
	/**
	 * Kept as a field so every fragment that buildView creates receives the same filtering
	 * listener object.
	 */
	private ChannelCoverFlowFragment.ChannelSelectListener selectListener = new ChannelCoverFlowFragment.ChannelSelectListener()
	{
		@Override
		public void onChannelSelected(Channel channel)
		{
			// Channels numbered 999 and 997 (the scroll prompt) are not forwarded. Any other
			// selection calls pickListener, which must already be set.
			if(!channel.getNumberText().equals("999") && !channel.getNumberText().equals("997"))
				pickListener.onChannelPicked(channel);
		}
	};
}
