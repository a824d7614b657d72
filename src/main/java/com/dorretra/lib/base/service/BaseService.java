/*
 * Service base that returns null from onBind, so clients cannot bind to it.
 */
package com.dorretra.lib.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class BaseService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
