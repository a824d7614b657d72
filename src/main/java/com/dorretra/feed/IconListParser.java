/*
 * Downloads a fixed XML list of categories and builds both a list of TaggedStrings and a
 * key-to-icon map from it. loadIcons runs one pull-parser loop. Text inside categorykey and
 * category_icon updates the current key and icon. Each item start tag copies those two values into
 * a new item and into the map, and url text inside an item becomes that item's title. getItems and
 * getIconMap only return what the last loadIcons call produced; getItems returns null before the
 * first call.
 */
package com.dorretra.feed;

import android.content.Context;

import com.dorretra.model.TaggedStrings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconListParser {
	private List<TaggedStrings> items = null; 
	private Map<String, String> iconMap =  new HashMap<String, String>();
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private URL iconUrl;
	private TaggedStrings currentItem;
	/**
	 * currentKey and currentIcon carry over from one item to the next. An item with no new
	 * categorykey or category_icon before it reuses the previous values, and before any key is
	 * read they are null and "".
	 */
	private String currentKey;
	private String currentIcon = "";

	/**
	 * The context is not stored, so construction does nothing.
	 */
	public IconListParser(Context context) {
		 
	}
	
	public List<TaggedStrings> getItems() {
		return items;
	}

	public Map<String, String> getIconMap() {
		return iconMap;
	} 
	
	public boolean loadIcons() {  
		boolean isLoaded = true;
		try {
			iconUrl = new URL("http://feeds.example/app/icon.xml");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(iconUrl.openStream(),null);

			int event = parser.getEventType();
			boolean key = false;
			boolean icon = false;
			boolean item = false;

			boolean title = false;

			items = new ArrayList<TaggedStrings>();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) { 

				case XmlPullParser.START_TAG:

					String name = parser.getName();
					if(name.compareTo("categorykey") == 0) {
						key = true; 
					} else if(name.compareTo("category_icon") == 0) {
						icon = true;
					} else if(name.compareTo("item") == 0) { 
						currentItem = new TaggedStrings();
						// The map is written at the item's start, so it pairs the key and icon
						// that came before the item. For example, categorykey "a", then
						// category_icon "x", then item gives a -> x. A repeated key overwrites the
						// earlier icon.
						iconMap.put(currentKey, currentIcon);
						currentItem.subtitle = currentKey;
						currentItem.tag = currentIcon;
						item = true;
					} else if(name.compareTo("url") == 0) {						
						title = true;
					}
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if(name.compareTo("item") == 0) { 
						items.add(currentItem);
					}
					break;

				case XmlPullParser.TEXT:
					name = parser.getName();
					if(key) {
						currentKey = parser.getText();
						key = false;					
					}  else if(icon) {
						currentIcon = parser.getText();
						icon = false;
					} else if(item && title) {						
						currentItem.title = parser.getText();
						title = false;
					} 
					break;
				}

				// Get next event type
				event = parser.next();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isLoaded = false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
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
		return isLoaded;
	}
}
