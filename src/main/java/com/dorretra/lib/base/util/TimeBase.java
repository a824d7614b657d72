/*
 * Gives subclasses a calendar set to the current local time, and formats one as "yyyy-MM-dd
 * HH:mm:ss" in the default time zone.
 */
package com.dorretra.lib.base.util;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class TimeBase
{
	protected GregorianCalendar getCalendar()
	{
		return new GregorianCalendar();
	}

	protected String formatDate(GregorianCalendar calendar)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
	}
}
