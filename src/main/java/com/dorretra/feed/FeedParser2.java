package com.dorretra.feed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the newest episode title from a feed file or URL. On error it returns fixed strings such
 * as "nonexecuteFromFile" instead of a title, and mode 0 returns "". Callers must tell these apart
 * from real titles.
 */
public class FeedParser2 {
	private InputStream input = null;
	private OutputStream output = null;
	private URL feedUrl;
	private int mode = -1;
	private String lastTitle = "";
	private String latestTitle = "";
	
	public FeedParser2(int mode) {
		this.mode = mode;
	}

	/**
	 * Walks the items in order and returns the title of the first one without "[Pod+]". Example:
	 * items "A [Pod+]", "B", "C" give "B". If every item has the marker, the last item's title is
	 * returned; with no items, "".
	 */
	public String readLatestTitle(File feedFile) {
		try {
			/* create a parser */
			FileInputStream fis = new FileInputStream(feedFile);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(input = fis, null);

			/* check in which state the parser is at the moment */
			int eventType = xpp.getEventType();
			boolean first = false;
			boolean ftitle = false;
			boolean done = false;
			// Reset because the fields keep values from an earlier call on the same instance.
			lastTitle = "";
			latestTitle = "";
			/* iterate the events */
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch(eventType){
				case XmlPullParser.START_TAG: {
					String startTag = xpp.getName();
					if(startTag.compareTo("item") == 0) {
						/*
						 * found start of an item - from now on extract all
						 * information until the same element is ending
						 */
						first = true;
					} else if(startTag.compareTo("title") == 0) {
						ftitle = true;
					}
					
					break;
				}
				case XmlPullParser.END_TAG: {
					String endTag = xpp.getName();
					if(endTag.compareTo("item") == 0) {
						/*
						 * stop at the first item whose title has no [Pod+]
						 * marker
						 */
						
						latestTitle = lastTitle;
						
						// -1 means the marker is absent, so this item is taken and parsing ends.
						if (latestTitle.indexOf("[Pod+]") == -1) {
							done = true;
						}
					}
					
					break;
				}
				case XmlPullParser.TEXT: {
					xpp.getName();

					if (first) {
						/*
						 * only text inside an item counts
						 */
						if (ftitle) {
							
							
							lastTitle = com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(xpp.getText());
							ftitle = false;
						}
					}

					break;
				}
				}

				/* advance to next parser event */
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			// A missing file or malformed XML returns this marker string, not a title.
			return "nonexecuteFromFile";
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return latestTitle;
	}
	
	/**
	 * Same rule as readLatestTitle, but reads the feed from the URL in source.
	 */
	public String fetchLatestTitle(String source) {
		if(mode == 0) {
			// mode 0 means the feed is not fetched
			return "";
		}

		try {
			/* open the podcast location */
			feedUrl = new URL(source);
			/* create a parser */
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(input = feedUrl.openStream(), null);
			
			/* check in which state the parser is at the moment */
			int eventType = xpp.getEventType();
			boolean first = false;
			boolean ftitle = false;
			boolean done = false;
			lastTitle = "";
			latestTitle = "";
			/* iterate the events */
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch(eventType){
				case XmlPullParser.START_TAG: {
					String startTag = xpp.getName();
					if(startTag.compareTo("item") == 0) {
						/*
						 * found start of an item - from now on extract all
						 * information until the same element is ending
						 */
						first = true;
					} else if(startTag.compareTo("title") == 0) {
						ftitle = true;
					}
					
					break;
				}
				case XmlPullParser.END_TAG: {
					String endTag = xpp.getName();
					if(endTag.compareTo("item") == 0) {
						/*
						 * stop at the first item whose title has no [Pod+]
						 * marker
						 */
						
						latestTitle = lastTitle;
						
						if (latestTitle.indexOf("[Pod+]") == -1) {
							done = true;
						}
					}
					
					break;
				}
				case XmlPullParser.TEXT: {
					xpp.getName();

					if (first) {
						/*
						 * only text inside an item counts
						 */
						if (ftitle) {
							
							
							lastTitle = com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(xpp.getText());
							ftitle = false;
						}
					}

					break;
				}
				}

				/* advance to next parser event */
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			// Network or parse failure returns this marker string, not a title.
			return "nonexecuteFromInternet";
		} finally {
			try {
				if(output != null) output.close();
				if(input != null) input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Equal to latestTitle whenever the loop stopped on an item without the marker.
		return lastTitle;
	}
	
	/**
	 * Wraps a copy of the feed file in rss/channel tags so its items parse. It then returns the
	 * title of the first item, with or without the marker.
	 */
	public String repairAndReadTitle(File feedFile) {
		if(mode == 0) {
			// mode 0 means the feed is not read
			return "";
		}

		BufferedReader reader;
		BufferedWriter writer;
		try {
			/* write a copy of the feed wrapped in rss/channel tags */
			File tryFile = new File(feedFile.getAbsolutePath() + "2");
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(feedFile.getAbsolutePath()), "UTF-8"));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tryFile), "UTF-8"));
			String line = null;
			writer.write("<rss><channel>");
			while ((line = reader.readLine()) != null) {
				if(line.indexOf("</openSearch:itemsPerPage>") > 0) {
					// 26 is the length of "</openSearch:itemsPerPage>", so only the text after
					// that tag is kept. Example: "<x>5</openSearch:itemsPerPage><entry>" keeps
					// "<entry>".
					writer.write(line.substring(line.indexOf("</openSearch:itemsPerPage>") + 26));
				} else {
					writer.write(line);
				}
				// Line breaks are kept so the copy has the same line layout as the original.
				writer.newLine();
			}
			reader.close();
			writer.close();

			
			
			
			/* create a parser */
			FileInputStream fis = new FileInputStream(tryFile);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(input = fis, null);

			/* check in which state the parser is at the moment */
			int eventType = xpp.getEventType();
			boolean first = false;
			boolean ftitle = false;
			boolean done = false;
			lastTitle = "";
			latestTitle = "";
			/* iterate the events */
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch(eventType){
				case XmlPullParser.START_TAG: {
					String startTag = xpp.getName();
					if(startTag.compareTo("item") == 0) {
						/*
						 * found start of an item - from now on extract all
						 * information until the same element is ending
						 */
						first = true;
					} else if(startTag.compareTo("title") == 0) {
						ftitle = true;
					}
					
					break;
				}
				case XmlPullParser.END_TAG: {
					String endTag = xpp.getName();
					if(endTag.compareTo("item") == 0) {
						/*
						 * finish with the first parsed item
						 */
						
						latestTitle = lastTitle;
						
						// Unlike the other two methods, this one stops at the first item
						// regardless of the "[Pod+]" marker.
						done = true;
					}
					
					break;
				}
				case XmlPullParser.TEXT: {
					xpp.getName();

					if (first) {
						/*
						 * only text inside an item counts
						 */
						if (ftitle) {
							
							
							lastTitle = com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(xpp.getText());
							ftitle = false;
						}
					}

					break;
				}
				}

				/* advance to next parser event */
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			// Any read, write or parse failure returns this marker string, not a title.
			return "nonYoutubeFromInternet";
		} finally {
			try {
				if(output != null) output.close();
				if(input != null) input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return latestTitle;
	}
}
