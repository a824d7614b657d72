/*
 * Base for a started, unbindable service that takes a context from the subclass on creation and
 * hands every start intent to handleIntent, calling cleanup before repeat starts and on
 * destruction.
 */
package com.dorretra.lib.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class BaseIntentService extends Service
{
	public abstract Context provideContext();
	public abstract void handleIntent(Intent intent);
	public abstract void cleanup();

	public Context appContext;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		appContext = provideContext();
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		cleanup();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if (startid > 1)
		{
			cleanup();
			handleIntent(intent);

			return START_NOT_STICKY;
		}

		handleIntent(intent);

		// START_NOT_STICKY: a killed service is not recreated until it is started again.
		return START_NOT_STICKY;
	}
}
