/*
 * Downloads an XML feed from the URL given at construction and turns each entry element into a
 * RadioItem, returned as a list of AppListItem. parseEntries runs a single pull-parser loop. A
 * START_TAG for title or a chosen image sets a flag, and the following TEXT event uses that flag
 * to fill the current item and then clears it. The entry END_TAG appends the item to the list.
 */
package com.dorretra.feed;

import com.dorretra.config.PodcastManager;
import com.dorretra.model.AppListItem;
import com.dorretra.model.RadioItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppFeedParser {
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private URL url;
	/**
	 * Item being filled. It is replaced at each entry start tag and added to entries at the
	 * matching end tag.
	 */
	private RadioItem currentEntry = null;
	private List<AppListItem> entries = null;
	private String feedUrl = "";

	public AppFeedParser(String url) {
		this.feedUrl = url;
	}

	public List<AppListItem> parseEntries() {
		try {    
			url = new URL(feedUrl);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(url.openStream(),null);

			int event = parser.getEventType();
			boolean entry = false;
			boolean title = false;

			boolean image = false;

			entries = new ArrayList<AppListItem>();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {

				case XmlPullParser.START_TAG:

					String name = parser.getName();
					// Names are compared in their raw form, prefix included, which is why the
					// image element is matched as "im:image".
					if(name.compareTo("entry") == 0) {
						currentEntry = new RadioItem();
						entry = true;
					} else if(name.compareTo("title") == 0) {						
						title = true;
					} else if(name.compareTo("im:image") == 0) {			 		
						// Only an image whose height attribute is exactly "170" is used. equals is
						// called on the attribute value, so an im:image element with no height
						// attribute throws, and the catch below then returns null.
						if(parser.getAttributeValue(null, "height").equals("170")) {							
							image = true;
						}
					}

					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if(name.compareTo("entry") == 0) { 
						entries.add(currentEntry);
					}
					break;

				case XmlPullParser.TEXT:
					name = parser.getName();
					if(entry) {
						if(title) {
							// The title text is reduced through getBaseTitle before it is stored.
							currentEntry.setTitle(PodcastManager.getInstance().getBaseTitle(parser.getText()));
							title = false;					
						} else if(image) { 
							// The first matching image wins: once sourceId holds text, later
							// 170-high images in the same entry are ignored.
							if(currentEntry.sourceId == null || currentEntry.sourceId.equals("")) {
								currentEntry.sourceId = parser.getText();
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
			// Any failure, from a malformed URL to a bad feed, gives null rather than a partial
			// list.
			return null;
		} finally {
			try {
				if(outputStream != null) {
					outputStream.close();
				}
				if(outputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return entries;
	}
}
