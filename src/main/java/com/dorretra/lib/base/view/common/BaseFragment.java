/*
 * Fragment base that refreshes a list of ViewItems on a short delay: scheduleUpdate posts a
 * message, the handler checks shouldUpdate, and updateItems shows or hides each item's views. The
 * activity is captured in onAttach, onInitData runs and the first refresh is queued in
 * onActivityCreated, and onActivityFinishing runs from onDestroy only when the activity is
 * finishing.
 */
package com.dorretra.lib.base.view.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment
{
	public ArrayList<ViewItem> items;
	public Activity activity;
	public Context context;

	public abstract View createView(LayoutInflater inflater, ViewGroup container);
	public void onInitData(Bundle savedInstanceState)
	{

	}

	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (BaseFragment.this.shouldUpdate())
				{
					updateItems();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};


	public void onActivityFinishing()
	{

	}

	public void scheduleUpdate()
	{
		Message msg = Message.obtain();
		// Each call queues its own empty message, so several calls within the 50 ms window each
		// trigger a refresh.
		handler.sendMessageDelayed(msg, 50);
	}

	private void updateItems()
	{
		ViewItem viewItem;

		if (items == null)
			return;

		for (int i = 0; i < items.size(); i++)
		{
			viewItem = items.get(i);
			// A nonzero resource shows both views and applies it as the secondary view's
			// background; 0 hides both views. Null views are skipped.
			if (viewItem.getBackgroundRes() != 0)
			{
				if (viewItem.getPrimaryView() != null)
					viewItem.getPrimaryView().setVisibility(View.VISIBLE);

				if (viewItem.getSecondaryView() != null)
				{
					viewItem.getSecondaryView().setBackgroundResource(viewItem.getBackgroundRes());
					viewItem.getSecondaryView().setVisibility(View.VISIBLE);
				}
			} else
			{
				if (viewItem.getPrimaryView() != null)
					viewItem.getPrimaryView().setVisibility(View.GONE);

				if (viewItem.getSecondaryView() != null)
					viewItem.getSecondaryView().setVisibility(View.GONE);
			}
		}
	}

	public abstract boolean shouldUpdate();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return createView(inflater, container);
	}

	@Override
	public void onAttach(Activity activity)
	{
		this.activity = activity;
		this.context = this.activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Retained instances keep their fields across configuration changes, and onAttach then
		// points activity at the new one.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Data initializes before super.onActivityCreated, and the refresh is queued after it.
		onInitData(savedInstanceState);
		super.onActivityCreated(savedInstanceState);

		scheduleUpdate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Needs activity set by onAttach(Activity) first.
		if (this.activity.isFinishing())
			onActivityFinishing();
	}
}
