/*
 * Helper that runs the subclass's prepareView when applied and hands back the same fragment
 * unchanged.
 */
package com.dorretra.lib.base.view.common;

import android.content.Context;

public abstract class BaseViewHelper
{
	public Context context;

	public BaseViewHelper(Context context)
	{
		this.context = context;
	}

	public abstract void prepareView();

	public BaseFragment apply(BaseFragment fragment)
	{
		this.prepareView();

		return fragment;
	}
}
