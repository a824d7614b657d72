/*
 * Stand-in for the KakaoTalk link SDK's entry point (KakaoLink), kept under the obfuscated name
 * com.c.b_2 the app uses. The SDK can't be had here. It hands out message builders (com.c.d), and
 * its send only logs the message: nothing is sent to KakaoTalk.
 */
package com.c;

import android.content.Context;
import android.util.Log;

public class b_2 {

	private static final String TAG = "KakaoLinkStandIn";

	private b_2() {
	}

	/** Returns a link instance for the context. */
	public static b_2 a(Context context) throws c_2 {
		return new b_2();
	}

	/** Returns a new, empty message builder. */
	public d a() {
		return new d();
	}

	/** Would send the message to KakaoTalk; the stand-in only logs it. */
	public void a(String message, Context context) throws c_2 {
		Log.i(TAG, "not sent: " + message);
	}
}
