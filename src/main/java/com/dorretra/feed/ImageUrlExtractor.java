/*
 * Picks a cover image for each blog post and keeps only posts that have one. extractAll takes a
 * post's first listed image, or else pulls img src values out of its content through
 * extractImageUrls and stores them back on the post. The given posts are changed in place; the
 * returned list holds those with a cover, in input order.
 */
package com.dorretra.feed;

import com.dorretra.model.BlogPost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImageUrlExtractor {

	/**
	 * Src of the last img start tag, read when that tag's end tag arrives.
	 */
	private String currentSrc = "";
	private ArrayList<BlogPost> entries = null;
	
	private ArrayList<String> entryImages = null;
	ArrayList<String> imageUrls = null;

	public ImageUrlExtractor(ArrayList<BlogPost> entries) {
		this.entries = entries;
	}
	private ArrayList<String> extractImageUrls(String content) {
		imageUrls = new ArrayList<String>();
		InputStream inputStream = null;
		
		try {
			inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullparser = factory.newPullParser();
			pullparser.setInput(inputStream, null);

			int event = pullparser.getEventType();
			boolean isImage = false;
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = pullparser.getName();
					if (name.compareTo("img") == 0) {
						this.currentSrc = pullparser.getAttributeValue(null,"src");
						isImage = true;
					} 
					break;
				case XmlPullParser.END_TAG:
					name = pullparser.getName();
					
					// A self-closing img produces a START_TAG and then an END_TAG, so it is
					// collected here like a closed one.
					if (name.compareTo("img") == 0 &&
					// skip the Tistory editor's CCL badge image
					(!currentSrc.equals("http://i1.daumcdn.net/cfs.tistory/v/0/static/admin/editor/ccl_black01.png"))) {

						imageUrls.add(currentSrc);
					}
					break;

				case XmlPullParser.TEXT:
					name = pullparser.getName();
					
					if (isImage) {
						
						isImage = false;
					}
					break;
				default:
					break;
				}
				event = pullparser.next();
			}
		} catch (Exception exception) {
			// Malformed content stops the parse here; URLs found before the error are still
			// returned, and null content yields an empty list.
			exception.printStackTrace();
		}finally {
			try {
				if (inputStream!= null) {
					
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageUrls;
	}
	
	
	/**
	 * Example: a post with images [a, b] gets image a; one with none but content <p><img
	 * src="c"/></p> gets images [c] and image c; one with neither is left out.
	 */
	public ArrayList<BlogPost> extractAll() {
		ArrayList<BlogPost> filteredEntries = new ArrayList<BlogPost>();
		entryImages = new ArrayList<String>();
		for (BlogPost entry : entries) {
			if (entry.images!=null && entry.images.size()>0) {
				
				entry.image = entry.images.get(0);
				filteredEntries.add(entry);
				entryImages.add(entry.images.get(0));
			} else {
				//manually parse images				
				entry.images = extractImageUrls(entry.content);
				if ( entry.images!= null && entry.images.size()>0) {
					entry.image = entry.images.get(0);
					filteredEntries.add(entry);
					entryImages.add(entry.images.get(0));
				}				
			}			
		}
		return filteredEntries;
	}
}
