/*
 * Builds a list of BlogPost entries from a podcast's RSS-style feed, caching the feed as a file
 * named after the sanitized podcast title. The constructor opens a writable database and runs one
 * of two parsers. Each parser downloads the feed when online, copies the cached file line by line
 * to a second file, then reads item fields from that copy. For each item title it checks a TIMER
 * row keyed by podcast and item title, inserting one flagged "N" when absent or copying the stored
 * flag into the item. The parsers share the stream, cursor and database fields and close the
 * helper when done.
 */
package com.dorretra.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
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
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.model.BlogPost;
import com.dorretra.model.MediaInfo;

public class FeedLoader {

	private ArrayList<BlogPost> items;
	private BlogPost currentItem = null;
	private URL url;
	private String storageDir = "";
	private String fileName = "";
	/**
	 * When true the parsers download before reading; download clears it on failure, but parsing
	 * still goes on from whatever cached file exists.
	 */
	private boolean online = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private URLConnection connection = null;
	private MediaInfo podcast = null;
	private int bytesRead;
	private PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private String podcastTitle = "";
	private ContentValues values = null;
	private Cursor cursor = null;
	private File tempFile = null;

	/**
	 * podcast must be non-null because its title is read at once; for any position other than 30
	 * or 31 nothing is parsed and getItems returns null.
	 */
	public FeedLoader(String url, Context context, boolean online, MediaInfo podcast) {
		this.items = null;
		this.online = online;
		this.podcastTitle = podcast.getTitle();
		AppSettings.getInstance(context);
		storageDir = AppSettings.getInstance(context).getSetupDirPath();
		dbHelper = new PodcastDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		this.items = null;
		this.podcast = podcast;
		// the feed format depends on the podcast's position value
		if(podcast.getPosition() == 30) {
			parseFeed(url);
		} else if(podcast.getPosition() == 31) {
			parseFeedExtended(url);
		}
	}

	/**
	 * Null when no parse ran or it failed before the list was created; after a mid-parse failure
	 * it holds the items completed so far.
	 */
	public ArrayList<BlogPost> getItems() {
		return items;
	}

	public void parseFeed(String url) {
		int post = -1;
		int title = -1;
		int content = -1;
		int pubDate = -1;
		int guid = -1;
		int link = -1;
		try {
			// Paths are formed as storageDir + fileName with no separator added; for a sanitized
			// title "Show", the cache is "Show.xml" and the copy "Show.xml2".
			fileName = PodcastManager.getInstance().sanitizeFileName(podcast.getTitle()) + ".xml";
			if(online) {
				this.url = new URL(url);
				download();
			}
			// copy the cached feed into a temporary file and parse that copy
			tempFile = new File(storageDir + fileName + "2");
			// When offline with no cached file, this open throws, the catch below prints it, and
			// items stays null.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream( new File(storageDir + fileName)), "UTF-8"));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
			String dataVal; 
			// readLine drops line endings and newLine writes the platform separator, so the copy
			// is re-encoded as UTF-8 with uniform line ends.
			while ((dataVal = br.readLine()) != null) {
				bw.write(dataVal);
				bw.newLine();
			}
			br.close();
			bw.close();
			if(tempFile.exists()) {
				FileInputStream temp = new FileInputStream(tempFile);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration or
				// its own default.
				xpp.setInput(temp, null);
				int eventType = xpp.getEventType();
				this.items = new ArrayList<BlogPost>();
				while (eventType != XmlPullParser.END_DOCUMENT){
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagValue = xpp.getName();
						if(tagValue.compareTo("item")==0) {
		    				currentItem = new BlogPost();
		    				// post is never reset, so channel-level title, link and description
		    				// text before the first item is ignored, while everything after it
		    				// feeds currentItem.
		    				post = 1;
		    				// the channel's own tags set these markers too; an item starts with none
		    				title = content = pubDate = guid = link = -1;
		    			} else if(tagValue.compareTo("title")==0) {
		    				title = 1;
		    			} else if(tagValue.compareTo("description")==0) {
		    				content = 1;
		    			} else if(tagValue.compareTo("pubDate")==0) {
		    				pubDate = 1;
		    			} else if(tagValue.compareTo("link")==0) {
		    				link = 1;
		    			} else if(tagValue.compareTo("guid")==0) {
		    				guid = 1;
		    			}
						break;
					case XmlPullParser.END_TAG:
						// An item joins the list only on its closing tag, so a document cut off
						// inside an item leaves that item out.
						if(xpp.getName().compareTo("item")==0) {
		    				items.add(currentItem);
		    			}
						break;
					case XmlPullParser.TEXT:
						tagValue = xpp.getName();
						// Each marker is consumed by the first text event after its start tag and
						// then cleared; when several are set, the earlier branch here wins. next()
						// reports CDATA sections as TEXT, so CDATA-wrapped values arrive here too.
						if(post != -1) {
							if(title != -1) {
			    				// The stored title is the sanitized form, and that same string is
			    				// the filetitle key in TIMER.
			    				currentItem.title = PodcastManager.getInstance().sanitizeFileName(xpp.getText());
			    				cursor = database.rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?", new String[] { String.valueOf(podcastTitle), String.valueOf(currentItem.title) });
			    				// A title not seen before gets a row with playflag "N"; in that
			    				// branch the item's playFlag keeps its default.
			    				if(cursor.getCount() < 1) {
			    					values = new ContentValues();
									values.put("podtitle", podcastTitle);
									values.put("filetitle", currentItem.title);
									values.put("playflag", "N");
									database.insert("TIMER", null, values);
			    				} else {
			    					// The cursor starts before the first row, so it must be moved;
			    					// with duplicate rows only the first flag is read.
			    					cursor.moveToNext();
			    					// A null stored flag is shown as "N".
			    					if(cursor.getString(0) == null) {
			    						currentItem.playFlag = "N";
			    					} else {
			    						currentItem.playFlag = cursor.getString(0);
			    					}
			    				}
			    				if(cursor != null) {
				    				cursor.close();
				    			}
			    				title = -1;
			    			} else if(pubDate != -1) {
			    				currentItem.pubDate = xpp.getText();
			    				pubDate = -1;
			    			} else if(content != -1) {
								currentItem.content = xpp.getText();
								content = -1;
			    			} else if(guid != -1) {
			    				// guid and link both fill link only while it is empty, so
			    				// whichever comes first in the item wins; for example, a guid
			    				// before a link keeps the guid text.
			    				if(currentItem.link == null || "".equals(currentItem.link)) {
			    					currentItem.link = xpp.getText();
			    				}
			    				guid = -1;
			    			} else if(link != -1) {
			    				if(currentItem.link == null  || "".equals(currentItem.link)) {
			    					currentItem.link = xpp.getText();
			    				}
			    				link = -1;
			    			}
						}
						break;
					}
					eventType = xpp.next();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if(cursor != null) {
					cursor.close();
				}
				// Closing the helper here ends this loader's database use, so each instance
				// supports a single parse.
				if(dbHelper != null) {
					dbHelper.close();
				}
				if(outputStream != null) {
					outputStream.close();
				}
				if(outputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Streams the feed in 1024-byte chunks into storageDir + fileName, replacing the earlier
	 * cache. If a failure comes after the file is opened, the cache holds only the bytes written
	 * so far.
	 */
	public void download() {
		try {
			connection = url.openConnection();
			connection.connect();
			inputStream = new BufferedInputStream(url.openStream());
			outputStream = new FileOutputStream(storageDir + fileName);
			byte dataVal[] = new byte[1024];
			// read returns up to 1024 bytes or -1 at end, and only bytesRead bytes are written, so
			// a short final chunk is not padded.
			while((bytesRead=inputStream.read(dataVal))!=-1){
				outputStream.write(dataVal, 0, bytesRead);
            }
			outputStream.flush();
		} catch (Exception ex) {
			online = false;
			ex.printStackTrace();
		} finally {
		  try {
				if(outputStream != null) {
					outputStream.close();
				}
				if(inputStream != null) {
					inputStream.close();
				}
		  } catch (IOException ex) {
				ex.printStackTrace();
		  }
	    }
	}
    
    /**
     * Follows the same download, copy and parse path as parseFeed. Here the date comes from
     * dc:date, the content from content:encoded, and description goes to its own field instead of
     * content.
     */
    public void parseFeedExtended(String url) {
    	int post = -1;
		int title = -1;
		int content = -1;
		int date = -1;
		int guid = -1;
		int link = -1;
		int description = -1;
		try {
			fileName = PodcastManager.getInstance().sanitizeFileName(podcast.getTitle()) + ".xml";
			if(online) {
				this.url = new URL(url);
				download();
			}
			// copy the cached feed into a temporary file and parse that copy
			tempFile = new File(storageDir + fileName + "2");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream( new File(storageDir + fileName)), "UTF-8"));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
			String dataVal; 
			while ((dataVal = br.readLine()) != null) {
				bw.write(dataVal);
				bw.newLine();
			}
			br.close();
			bw.close();
			if(tempFile.exists()) {
				FileInputStream temp = new FileInputStream(tempFile);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(temp, null);
				int eventType = xpp.getEventType();
				this.items = new ArrayList<BlogPost>();
				while (eventType != XmlPullParser.END_DOCUMENT){
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// With the parser's default of no namespace processing, prefixed names
						// such as "content:encoded" and "dc:date" come back exactly as written.
						String tagValue = xpp.getName();
						if(tagValue.compareTo("item")==0) {
		    				currentItem = new BlogPost();
		    				post = 1;
		    				// the channel's own tags set these markers too; an item starts with none
		    				title = content = date = guid = link = description = -1;
		    			} else if(tagValue.compareTo("title")==0) {
		    				title = 1;
		    			} else if(tagValue.compareTo("description")==0) {
		    				description = 1;
		    			} else if(tagValue.compareTo("content:encoded")==0) {
		    				content = 1;
		    			} else if(tagValue.compareTo("dc:date")==0) {
		    				date = 1;
		    			} else if(tagValue.compareTo("link")==0) {
		    				link = 1;
		    			} else if(tagValue.compareTo("guid")==0) {
		    				guid = 1;
		    			}
						break;
					case XmlPullParser.END_TAG:
						if(xpp.getName().compareTo("item")==0) {
		    				items.add(currentItem);
		    			}
						break;
					case XmlPullParser.TEXT:
						tagValue = xpp.getName();
						if(post != -1) {
							if(title != -1) {
								currentItem.title = xpp.getText();
			    				currentItem.title = PodcastManager.getInstance().sanitizeFileName(xpp.getText());
			    				cursor = database.rawQuery("select playflag from TIMER where podtitle = ? and filetitle = ?", new String[] { String.valueOf(podcastTitle), String.valueOf(currentItem.title) });
			    				if(cursor.getCount() < 1) {
			    					values = new ContentValues();
									values.put("podtitle", podcastTitle);
									values.put("filetitle", currentItem.title);
									values.put("playflag", "N");
									database.insert("TIMER", null, values);
			    				} else {
			    					cursor.moveToNext();
			    					if(cursor.getString(0) == null) {
			    						currentItem.playFlag = "N";
			    					} else {
			    						currentItem.playFlag = cursor.getString(0);
			    					}
			    				}
			    				if(cursor != null) {
				    				cursor.close();
				    			}
			    				title = -1;
			    			} else if(date != -1) {
			    				currentItem.pubDate = xpp.getText();
			    				date = -1;
			    			} else if(content != -1) {
								currentItem.content = xpp.getText();
								content = -1;
			    			} else if(guid != -1) {
			    				if(currentItem.link == null || "".equals(currentItem.link)) {
			    					currentItem.link = xpp.getText();
			    				}
			    				guid = -1;
			    			} else if(link != -1) {
			    				if(currentItem.link == null || "".equals(currentItem.link)) {
			    					currentItem.link = xpp.getText();
			    				}
			    				link = -1;
			    			} else if(description != -1) {
			    				currentItem.description = xpp.getText();
								description = -1;
			    			}
						}
						break;
					}
					eventType = xpp.next();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(dbHelper != null) {
				dbHelper.close();
			}
			try {
				if(outputStream != null) {
					outputStream.close();
				}
				if(outputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
    
}
