/*
 * Abstract broadcast receiver that asks shouldProcess whether to act on a broadcast.
 */
package com.dorretra.lib.base.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseNotifyReceiver extends BroadcastReceiver
{
	/**
	 * Action put on the restart alarm intents built in AlarmRestartService.
	 */
	public static String observerAction = "com.dorretra.service.NewNotifyObserverService";

	public BaseNotifyReceiver()
	{
	}

	public abstract boolean shouldProcess(Context context);
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (shouldProcess(context))
		{
		}
	}
}
