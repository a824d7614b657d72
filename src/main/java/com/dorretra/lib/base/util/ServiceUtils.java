/*
 * Checks whether a service with a given fully qualified class name is among the running services.
 */
package com.dorretra.lib.base.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ServiceUtils
{
	public static boolean isServiceRunning(Context context, String className)
	{
		// A null or empty name returns false without a lookup.
		if (className == null || "".equals(className))
			return false;

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		RunningServiceInfo info;
		// Only the first 200 running services are scanned; a match beyond them returns false.
		List<RunningServiceInfo> services = am.getRunningServices(200);
		Iterator<RunningServiceInfo> it = services.iterator();
		while (it.hasNext())
		{
			info = it.next();
			String serviceName = info.service.getClassName();
			if (serviceName.equals(className))
			{
				return true;
			}
		}
		return false;
	}
}
