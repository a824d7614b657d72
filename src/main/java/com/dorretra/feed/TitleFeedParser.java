/*
 * Downloads an XML feed and returns the title of each entry in document order, each passed through
 * PodcastManager's getBaseTitle. parseTitles uses the same flag pattern as the other parsers in
 * this package: a title start tag sets a flag, the next TEXT event stores the text, and the entry
 * end tag appends the latest stored title. Any failure returns null.
 */
package com.dorretra.feed;

import com.dorretra.config.PodcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TitleFeedParser {
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private URL url;
	private ArrayList<String> titles = null;
	/**
	 * currentTitle persists across entries. An entry with no title repeats the previous entry's
	 * title, or "" if it is the first entry.
	 */
	private String currentTitle = "";
	private String feedUrl = "";

	public TitleFeedParser(String url) {
		this.feedUrl = url;
	}

	public ArrayList<String> parseTitles() {
		try {
			url = new URL(feedUrl);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream = url.openStream(),null);

			int event = parser.getEventType();
			boolean entry = false;
			boolean title = false;

			titles = new ArrayList<String>();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {

				case XmlPullParser.START_TAG:

					String name = parser.getName();
					// Titles that come before the first entry, such as the feed's own title, are
					// skipped because entry is still false. entry is never reset after that.
					if(name.compareTo("entry") == 0) {
						entry = true;
					} else if(name.compareTo("title") == 0) {						
						title = true;
					}
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if(name.compareTo("entry") == 0) { 
						titles.add(currentTitle);
					}
					break;

				case XmlPullParser.TEXT:
					name = parser.getName();
					if(entry) {
						if(title) {
							// Whitespace text between tags is not picked up here, because the flag
							// is only set by a title start tag and is cleared by its first text
							// event.
							currentTitle = PodcastManager.getInstance().getBaseTitle(parser.getText());
							title = false; 
						}
					} 
					break;
				}

				// Get next event type
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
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
		return titles;
	}
}
