/*
 * Base for a service that arranges its own restart: creation starts subclass work and cancels any
 * pending restart alarm, and destruction stops the work and arms a repeating wakeup alarm that
 * broadcasts to the subclass-chosen target. A null target skips both alarm steps.
 */
package com.dorretra.lib.base.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorretra.lib.base.util.Logger;

public abstract class AlarmRestartService extends BaseService
{
	public abstract void onStopWork();
	public abstract void onStartWork();
	public abstract Class<?> getRestartTarget();
	/**
	 * Set by onCreate from getRestartTarget; null means no restart alarm is armed or cancelled.
	 */
	public Class<?> restartTarget;

	@Override
	public void onCreate()
	{
		onStartWork();
		Logger.log("Mcu Project", "PServiceAlive onCreate");
		restartTarget = getRestartTarget();
		if (restartTarget != null)
		{
			unregisterRestartAlarm();
			Logger.log("Mcu Project", "PServiceAlive unregisterRestartAlarm");
		}

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		onStopWork();
		Logger.log("Mcu Project", "PServiceAlive onDestroy");
		if (restartTarget != null)
		{
			registerRestartAlarm();
			Logger.log("Mcu Project", "PServiceAlive registerRestartAlarm");
		}

		super.onDestroy();
	}

	private void registerRestartAlarm()
	{
		Intent intent = new Intent(this, restartTarget); // 自动重启
		intent.setAction(BaseNotifyReceiver.observerAction); // 重启Action
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0); // 获取PendingIntent对象
		long firstime = SystemClock.elapsedRealtime() + 10 * 1000; // 第一次执行在10秒钟后
		AlarmManager am;
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Elapsed-realtime wakeup alarm that fires first after 10,000 ms, then every 600,000 ms
		// (10 minutes), even while the device sleeps.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
				10 * 60 * 1000, sender);
	}

	private void unregisterRestartAlarm()
	{
		Intent intent = new Intent(this, restartTarget); // 自动重启
		intent.setAction(BaseNotifyReceiver.observerAction); // 重启Action
		// Built with the same target, action and request code 0 as in registerRestartAlarm, so the
		// PendingIntent matches and cancel removes that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0); // 获取PendingIntent对象
		AlarmManager am;
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (startId > 1)
		{
			// 如果是第二次开启服务，则停止上次服务再开启本次服务
			onStopWork();
			onStartWork();
		}
		// START_STICKY has the system recreate the service after it is killed.
		return START_STICKY;
	}
}
