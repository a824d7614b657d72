/*
 * Stand-in for the KakaoTalk link SDK's message builder (KakaoTalkLinkMessageBuilder), kept under
 * the obfuscated name com.c.d the app uses. The SDK can't be had here. It only collects the text
 * and image it is given; a() returns them as the message.
 */
package com.c;

public class d {

	private final StringBuilder message = new StringBuilder();

	d() {
	}

	/** Adds text to the message. */
	public d a(String text) throws c_2 {
		append(text);
		return this;
	}

	/** Adds an image URL with its width and height to the message. */
	public d a(String imageUrl, int width, int height) throws c_2 {
		append(imageUrl + " (" + width + "x" + height + ")");
		return this;
	}

	/** Returns the collected message. */
	public String a() throws c_2 {
		return message.toString();
	}

	private void append(String part) {
		if (message.length() > 0) {
			message.append('\n');
		}
		message.append(part);
	}
}
