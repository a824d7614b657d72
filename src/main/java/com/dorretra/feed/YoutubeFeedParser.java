/*
 * Downloads an RSS feed whose URL PodcastManager builds from the cache key prefix, and turns each
 * item into a RadioItem: title to a sanitized title, link to source, author to album, type to
 * genre and streaming to visible. parseFeed must run before getItems, which otherwise returns
 * null. A failed parse returns false; items then holds the items finished before the error, or the
 * previous result when the failure came before the list was reset.
 */
package com.dorretra.feed;

import android.content.Context;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.model.RadioItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class YoutubeFeedParser {

	private URL feedUrl;
	private RadioItem currentItem = null;
	private List<RadioItem> items = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private String cacheKeyPrefix = "";

	public YoutubeFeedParser(Context context, boolean online,
			String cacheKeyPrefix) {
		AppSettings.getInstance(context);
		this.cacheKeyPrefix = cacheKeyPrefix;

	}

	/**
	 * Sorts the stored list in place by RadioItem's natural order and returns that same list.
	 * Since Collections.sort is stable, reversing first when order is 1 only flips items that
	 * compare equal: ties A then B come back as B, A. Each further call with order 1 flips them
	 * again.
	 */
	public List<RadioItem> getItems(int order) {
		if (items == null) {
			return null;
		}
		if (order == 1) {
			Collections.reverse(items);
		}
		Collections.sort(items);
		return items;
	}

	public boolean parseFeed() {
		// With prefix news, the key passed is news_youtube.
		String rssUrl = PodcastManager.getInstance().buildRssUrl(
				cacheKeyPrefix + "_youtube");
		try {
			feedUrl = new URL(rssUrl);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullparser = factory.newPullParser();
			pullparser.setInput(inputStream = feedUrl.openStream(), null);

			int event = pullparser.getEventType();
			boolean isItem = false;
			boolean isTitle = false;
			boolean isLink = false;
			boolean isAuthor = false;
			boolean isType = false;
			boolean isStreaming = false;
			items = new ArrayList<RadioItem>();
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = pullparser.getName();
					// isItem is never cleared, so text outside items is ignored only before the
					// first item.
					if (name.compareTo("item") == 0) {
						currentItem = new RadioItem();
						isItem = true;
					} else if (name.compareTo("title") == 0) {
						isTitle = true;
					} else if (name.compareTo("link") == 0) {
						isLink = true;
					} else if (name.compareTo("author") == 0) {
						isAuthor = true;
					} else if (name.compareTo("type") == 0) {
						isType = true;
					} else if (name.compareTo("streaming") == 0) {
						isStreaming = true;
					}
					break;
				case XmlPullParser.END_TAG:
					name = pullparser.getName();
					isTitle = isLink = isAuthor = isType = isStreaming = false;
					if (name.compareTo("item") == 0) {
						// A RadioItem joins the list only at its closing item tag, so an item cut
						// short by an error is dropped.
						items.add(currentItem);
					}
					break;
				case XmlPullParser.TEXT:

					name = pullparser.getName();
					// Each flag routes the next TEXT event and is then cleared. An end tag clears
					// them too, so an empty element leaves its field unset.
					if (isItem) {
						if (isTitle) {
							currentItem.setTitle(PodcastManager.getInstance().sanitizeFileName(pullparser.getText()));
							isTitle = false;
						} else if (isLink) {

							currentItem.setSource(pullparser.getText());
							isLink = false;
						} else if (isAuthor) {

							currentItem.setAlbum(pullparser.getText());
							isAuthor = false;
						} else if (isType) {
							currentItem.setGenre(pullparser.getText());
							isType = false;
						} else if (isStreaming) {
							currentItem.setVisible(pullparser.getText());
							isStreaming = false;
						}
					}
					break;
				default:
					break;
				}
				event = pullparser.next();
			}
		} catch (Exception ee) {
			// The finally block still closes the stream before false is returned.
			ee.printStackTrace();
			return false;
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
		return true;
	}

}
