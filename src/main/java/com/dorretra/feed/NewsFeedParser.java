/*
 * Fetches an RSS-style feed and returns each item as a StringPair, with the title text in first
 * and the image text in second. parseItems sets a flag at a title or image start tag, lets the
 * next non-empty TEXT event fill the pair, and clears both flags at any end tag. On any failure it
 * returns the items gathered so far plus a fixed failure message, so the result is never null.
 */
package com.dorretra.feed;

import com.dorretra.model.StringPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsFeedParser {
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private URL url;
	String defaultText = "";
	private ArrayList<StringPair> items = null;

	public ArrayList<StringPair> parseItems(String feedUrl) {
		try {
			items = new ArrayList<StringPair>();

			url = new URL(feedUrl);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream = url.openStream(),null);

			int event = parser.getEventType();
			boolean item = false;
			StringPair pair = null;
			boolean title = false;
			boolean image = false;

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {

				case XmlPullParser.START_TAG:

					String name = parser.getName();
					if(name.compareTo("item") == 0) {
						pair = new StringPair();
						item = true;
					} else if(name.compareTo("title") == 0) {						
						title = true;
					} else if(name.compareTo("image") == 0) {			 		
						image = true;
					}
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					// Clearing both flags at every end tag keeps an empty title or image element
					// from passing its flag on to a later text node.
					title = image = false;
					if(name.compareTo("item") == 0) { 
						items.add(pair);
					}
					break;

				case XmlPullParser.TEXT:
					name = parser.getName();
					if(item) {
						if(title) {							
							// Empty text is skipped, so a field that is already set is not
							// replaced by "".
							if(parser.getText() != null && !"".equals(parser.getText())) {	
								pair.first = parser.getText();						
							}
							title = false; 
						} else if(image) { 
							if(parser.getText() != null && !"".equals(parser.getText())) {								
								pair.second = parser.getText(); 		
							}
							image = false;
						}
					}  
					break;
				}

				// Get next event type
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(items == null) {
				items = new ArrayList<StringPair>();
			}
			// The same pair, with only first set, is added twice, so the message shows up as two
			// list entries that share one object.
			StringPair pair = new StringPair();
			pair.first = "공지사항을 불러오지 못했습니다.";
			items.add(pair);
			items.add(pair);
		} finally {
			try {
				if(outputStream != null) {
					outputStream.close();
				}
				if(inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return items;
	}
}
