/*
 * Stand-in for the KakaoTalk link SDK's message builder. The SDK can't be had here. It only
 * collects the text and image it is given; build() returns them as the message.
 */
package com.kakao.kakaolink;

import com.kakao.util.KakaoParameterException;

public class KakaoTalkLinkMessageBuilder {

	private final StringBuilder message = new StringBuilder();

	KakaoTalkLinkMessageBuilder() {
	}

	/** Adds text to the message. */
	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		append(text);
		return this;
	}

	/** Adds an image URL with its width and height to the message. */
	public KakaoTalkLinkMessageBuilder addImage(String imageUrl, int width, int height) throws KakaoParameterException {
		append(imageUrl + " (" + width + "x" + height + ")");
		return this;
	}

	/** Returns the collected message. */
	public String build() throws KakaoParameterException {
		// This returns the parts joined by newlines, whereas the SDK's build returns an encoded
		// link message for KakaoTalk.
		return message.toString();
	}

	private void append(String part) {
		if (message.length() > 0) {
			message.append('\n');
		}
		message.append(part);
	}
}
