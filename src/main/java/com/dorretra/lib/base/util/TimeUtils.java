/*
 * Hands out time snapshots: a lazily created singleton builds each TimeInfo, an inner class that
 * needs that outer instance.
 */
package com.dorretra.lib.base.util;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class TimeUtils extends TimeBase
{
	private static TimeUtils instance;

	public static TimeInfo getTimeInfo()
	{
		if (instance == null)
		{
			instance = new TimeUtils();
		}

		return instance.createTimeInfo();
	}

	private TimeInfo createTimeInfo()
	{
		return new TimeInfo();
	}

	public class TimeInfo
	{
		private GregorianCalendar calendar;
		private String dateString;

		private TimeInfo()
		{
			// The calendar is fetched once here, so getDayOfWeek reflects construction time.
			this.calendar = getCalendar();
			this.dateString = formatDate(this.calendar);
		}

		public int getDayOfWeek()
		{
			// Ranges from 1 for Sunday through 7 for Saturday.
			return this.calendar.get(Calendar.DAY_OF_WEEK);
		}

		public int getWeekOfYear()
		{
			// Unlike getDayOfWeek, this and the following getters read a fresh Calendar, so they
			// give the time of the call, not of construction.
			Calendar calendar = Calendar.getInstance();

			return calendar.get(Calendar.WEEK_OF_YEAR);
		}

		public int getHour()
		{
			Calendar calendar = Calendar.getInstance();

			return calendar.get(Calendar.HOUR_OF_DAY);
		}

		public int getMinute()
		{
			Calendar calendar = Calendar.getInstance();

			return calendar.get(Calendar.MINUTE);
		}

		public int getSecond()
		{
			Calendar calendar = Calendar.getInstance();

			return calendar.get(Calendar.SECOND);
		}
	}
}
