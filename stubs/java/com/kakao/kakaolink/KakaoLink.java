/*
 * Stand-in for the KakaoTalk link SDK's entry point. The SDK can't be had here. It hands out
 * message builders, and its send only logs the message: nothing is sent to KakaoTalk.
 */
package com.kakao.kakaolink;

import android.content.Context;
import android.util.Log;

import com.kakao.util.KakaoParameterException;

public class KakaoLink {

	private static final String TAG = "KakaoLinkStandIn";

	private KakaoLink() {
	}

	/** Returns a link instance for the context. */
	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		// This never throws, whereas the SDK throws KakaoParameterException when it can't read the
		// app key.
		return new KakaoLink();
	}

	/** Returns a new, empty message builder. */
	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	/** Would send the message to KakaoTalk; the stand-in only logs it. */
	public void sendMessage(String message, Context context) throws KakaoParameterException {
		Log.i(TAG, "not sent: " + message);
	}
}
