/*
 * Fetches an XML document from a URL and reads one LabeledStrings record from it: text of desc
 * goes to value, url to label and image to hint. Each item start tag makes a fresh record, so the
 * one returned is the last item in the document. It returns null when there is no item tag or when
 * any step fails.
 */
package com.dorretra.feed;

import com.dorretra.model.LabeledStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssItemParser {
	private URL feedUrl;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	String content = "";

	public LabeledStrings parseItem(String url) {

		try {
			feedUrl = new URL(url);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullparser = factory.newPullParser();
			// The stream is kept in a field so the finally block can close it; a null encoding
			// lets the parser work it out from the document.
			pullparser.setInput(inputStream = feedUrl.openStream(), null);

			int event = pullparser.getEventType();
			boolean isItem = false;
			boolean isUrl = false;
			boolean isDesc = false;
			boolean isImage = false;
			LabeledStrings item = null;

			while (event != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = pullparser.getName();
					if (name.compareTo("item") == 0) {
						item = new LabeledStrings();
						isItem = true;
					} else if (name.compareTo("desc") == 0) {
						isDesc = true;
					} else if (name.compareTo("url") == 0) {
						isUrl = true;
					} 
					else if (name.compareTo("image") == 0) {
						isImage = true;
					} 
					break;
				case XmlPullParser.END_TAG:
					name = pullparser.getName();
					// Any end tag clears the field flags, so only text directly inside desc, url
					// or image is taken and an empty element leaves its field unset.
					isDesc = isUrl = isImage = false;
					if (name.compareTo("item") == 0) {

					}
					break;
				case XmlPullParser.TEXT:
					name = pullparser.getName();
					// Text before the first item start tag is ignored; isItem is never cleared
					// afterwards.
					if (isItem) {
						
						
						if (isDesc) {
							if (pullparser.getText() != null && !"".equals(pullparser.getText())) {
								item.value = pullparser.getText();
							}
							
							isDesc = false;
						} else if (isUrl) {
							if (pullparser.getText() != null && !"".equals(pullparser.getText())) {
								item.label = pullparser.getText();
							}
							
							isUrl = false;
						} else if (isImage) {
							if (pullparser.getText() != null && !"".equals(pullparser.getText())) {
								item.hint = pullparser.getText();
							}
					
							isImage = false;
						}
					}
					break;
				default:
					break;
				}
				event = pullparser.next();
			}
			return item;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
