package com.dorretra.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *  The Class IndividualListAdapter.
 */
public class IndividualListAdapter extends BaseAdapter 
{
	
	/** The items. */
	private List<DownloadInfo> items;
	
	/** The inflater. */
	private LayoutInflater inflater;
	
	/**
	 * Instantiates a new individual list adapter.
	 */
	public IndividualListAdapter()
	{
		// Leaves the inflater unset; only the two-argument constructor prepares what getView
		// needs.
		items = new ArrayList<DownloadInfo>();
	}
	
	/**
	 * Instantiates a new individual list adapter.
	 *
	 * @param mContext the m context
	 * @param downloads the downloads
	 */
	public IndividualListAdapter(Context mContext,List<DownloadInfo> downloads)
	{
		items = downloads;
		// A null list is replaced with an empty one, so getCount never fails.
		if(items==null)items=new ArrayList<DownloadInfo>();
		inflater=LayoutInflater.from(mContext);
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
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IndividualRowHolder holder = null;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.file_list_for_individual_row, null);
			holder = new IndividualRowHolder();
			
			holder.eachRow = (RelativeLayout)convertView.findViewById(R.id.eachrow);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.pubdateView = (TextView) convertView.findViewById(R.id.duration_pubdate);
			holder.durationView = (TextView) convertView.findViewById(R.id.duration_only);
			convertView.setTag(holder);
		}
		else
			holder = (IndividualRowHolder) convertView.getTag();
		
		holder.titleView.setText(items.get(position).getName());
		holder.pubdateView.setText(items.get(position).getSortName());
		holder.durationView.setText(items.get(position).getGenre());
		// Total 1 rows get a light grey background and all others white. Both branches are set
		// because rows are recycled.
		if(items.get(position).getTotal()==1)holder.eachRow.setBackgroundColor(Color.rgb(220, 220, 220));
		else holder.eachRow.setBackgroundColor(Color.rgb(255, 255, 255));
		
		return convertView;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEmpty()
	 */
	public boolean isEmpty()
	{
		// Always false, so an attached list never treats this adapter as empty even with no items,
		// and does not show its empty view.
		return false;
	}
	
	/**
 * The Class IndividualRowHolder.
 */
	private class IndividualRowHolder
	{
		
		/** The each row. */
		private RelativeLayout eachRow;
		
		/** The title view. */
		private TextView titleView;
		
		/** The pubdate view. */
		private TextView pubdateView;
		
		/** The duration view. */
		private TextView durationView;
	}	
}
