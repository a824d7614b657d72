/*
 * Thin wrappers over android.util.Log. log writes at info level under the fixed DUER tag or a
 * given tag, debug and error use their own levels, and a null message is written as "null".
 */
package com.dorretra.lib.base.util;

import android.util.Log;

public class Logger
{
	private static final String TAG = "DUER";

	public static void log(String msg)
	{
		Log.i(TAG, String.valueOf(msg));
	}

	/** The parts after the tag are joined with spaces. */
	public static void log(String tag, Object... parts)
	{
		StringBuilder msg = new StringBuilder();
		for (Object part : parts)
		{
			if (msg.length() > 0)
				msg.append(' ');
			msg.append(part);
		}
		Log.i(tag, msg.toString());
	}

	public static void debug(String tag, Object msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}
}
