/*
 * Holder, with getters only, of a background resource and two views that BaseFragment.updateItems
 * shows, styles or hides.
 */
package com.dorretra.lib.base.view.common;

import android.view.View;

public class ViewItem
{
	private int backgroundRes;
	private View primaryView;
	private View secondaryView;

	public int getBackgroundRes()
	{
		return backgroundRes;
	}

	public View getPrimaryView()
	{
		return primaryView;
	}

	public View getSecondaryView()
	{
		return secondaryView;
	}
}
