/*
 * Reads the channel header of a podcast RSS feed into a PodcastInfo, without reading any episodes.
 * parseChannel opens the given URL. If opening fails for any reason other than an unknown host, it
 * looks up the keyword through ITunesLookupParser for the device's country and retries with the
 * URL found there, which getFallbackUrl then returns. The loop stops at the first item start tag,
 * so episode fields are never read. Text handling uses flags: a start tag sets a flag, and the
 * next TEXT event stores its text and clears it.
 */
package com.dorretra.feed;

import android.content.Context;
import android.widget.Toast;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.fetch.ITunesLookupParser;
import com.dorretra.model.PodcastInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PodcastFeedParser {
	private InputStream feedStream = null;
	private OutputStream outputStream = null;

	private URL feedUrl;
	/**
	 * Result object. Inside parseChannel a local boolean with the same name hides it, which is why
	 * it is reached there through this.channel.
	 */
	private PodcastInfo channel = null;
	private Context context = null;
	private Locale locale;
	private String keyword = "";
	/**
	 * Stays "" unless the lookup fallback runs; after that it holds the URL that was retried.
	 */
	private String fallbackUrl = "";

	public PodcastFeedParser(Context context) {
		this.context = context;
	}

	public PodcastInfo parseChannel(String url, String keyword) {
		try {
			this.keyword = keyword;
			feedUrl = new URL(url); 

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			// The inner try handles an unknown host by showing a toast and returning null. Other
			// errors while opening trigger the lookup fallback.
			try {
				parser.setInput(feedStream = feedUrl.openStream(),null);
			} catch(UnknownHostException e) {
				Toast.makeText(context, context.getText(R.string.err_nothttp), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				locale = context.getResources().getConfiguration().locale;
				// The lookup result's album value is used as the replacement feed URL. Errors
				// thrown while looking it up or retrying reach the outer catches only when they
				// are IO or parser exceptions; any other exception leaves the method.
				fallbackUrl = new ITunesLookupParser(locale.getCountry()).parseByTitle(this.keyword).getAlbum();
				feedUrl = new URL(fallbackUrl); 
				parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(feedStream = feedUrl.openStream(),null);				
			} 
			

			int event = parser.getEventType();
			boolean channel = false;
			boolean item = false;

			boolean title = false;
			boolean link = false;
			boolean language = false;
			boolean author = false;
			boolean category = false;
			boolean image = false;
			boolean email = false;
			boolean summary = false;

			// Because item is set at the first item start tag, the loop ends there, before episode
			// titles or links can overwrite the channel fields.
			while (event != XmlPullParser.END_DOCUMENT  && !item) {
				switch (event) {

				case XmlPullParser.START_TAG:

					String name = parser.getName();
					if(name.compareTo("channel") == 0) {
						this.channel = new PodcastInfo();
						channel = true;
					} else if(name.compareTo("item") == 0) {
						item = true;
					} else if(name.compareTo("title") == 0) {
						title = true;
					} else if(name.compareTo("link") == 0) {
						link = true;
					} else if(name.compareTo("itunes:author") == 0) {
						author = true;
					} else if(name.compareTo("language") == 0) {
						language = true;
					} else if(name.compareTo("itunes:category") == 0) {
						// Only the first itunes:category's text attribute is kept, so a nested
						// subcategory does not replace the top-level category.
						if (this.channel.getCategory() == null || this.channel.getCategory().equals("")) {
							this.channel.setCategory(parser.getAttributeValue(null, "text"));
						}
						category = true;
					} else if(name.compareTo("itunes:image") == 0) {
						// The image URL comes from the href attribute, and each later itunes:image
						// overwrites it. The image and category flags only consume the next text
						// node.
						this.channel.setImageUrl(parser.getAttributeValue(null, "href"));
						image = true;
					} else if(name.compareTo("itunes:summary") == 0) {  
						summary = true;						 
					} else if(name.compareTo("itunes:email") == 0) {
						email = true;
					} 
					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					if(name.compareTo("item") == 0) {  
						item = true;
					} 
					break;

				case XmlPullParser.TEXT:
					if(channel) {
						if(title) {
							// Only the first non-empty title is kept, so a title inside a later
							// image block does not replace the channel name. The text is passed
							// through sanitizeFileName.
							if (this.channel.getName() == null || this.channel.getName().equals("")) {
								this.channel.setName(PodcastManager.getInstance().sanitizeFileName(parser.getText())); 
							}
							title = false;
						} else if(link) {
							this.channel.setWebsite(parser.getText());
							link = false;
						} else if(author) {
							this.channel.setAuthor(parser.getText());
							author = false;
						} else if(image) { 
							image = false;
						} else if(summary) {
							this.channel.setDescription(parser.getText());
							summary = false;
						} else if(language) {
							this.channel.setLanguage(parser.getText());
							language = false;
						} else if(category) {
							category = false;
						} else if(email) {
							this.channel.setEmail(parser.getText());
							email = false;
						}   
					} 
					break;
				}

				// Get next event type
				event = parser.next();
			}
		} catch (FileNotFoundException e) {
			// On IO or parse errors, the partly filled channel is returned, or null if no channel
			// tag was seen.
			e.printStackTrace(); 
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(outputStream != null) {
					outputStream.close();
				}
				if(feedStream != null) {
					feedStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// channel here is the field again, because the local flag's scope ended with the try
		// block.
		return channel;
	}

	public String getFallbackUrl() {
		return fallbackUrl;
	}
}
