/*
 * Downloads an XML list of country codes from a URL built by PodcastManager and turns each code
 * element into a SortableItem whose key is the code and whose label is a country display name. The
 * constructor runs the load once. getCountries then sorts the held list in place and hands it out.
 * Network and parse failures are printed and swallowed, so callers get null if the list was never
 * created, or a partial list.
 */
package com.dorretra.feed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.dorretra.config.PodcastManager;
import com.dorretra.model.SortableItem;

public class CountryLoader {

	/**
	 * Null until parsing reaches the list creation, and then filled in document order.
	 */
	private ArrayList<SortableItem> countries;
	private SortableItem country = null;
	private URL url;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private Context context = null;
	private Locale locale = null;
	
	public CountryLoader(Context context) {
		this.context = context;
		loadCountries();
	}
	
	/**
	 * Sorts in place with SortableItem's own ordering on every call, so the caller gets this
	 * loader's list object rather than a copy.
	 */
	public ArrayList<SortableItem> getCountries()  {
		if(countries == null) {
			return null;
		} else {
			Collections.sort(countries);
			return countries;
		}
	}
	
	public void loadCountries() {
		// Only the language of the device's current locale is taken; it pairs with each code to
		// form a Locale.
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		if(lang == null || lang.equals("")) {
			lang = "US";
		}
		String url = PodcastManager.getInstance().buildRssUrl("country");
		try {
			this.url = new URL(url);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(this.url.openStream(), null);
			int eventType = xpp.getEventType();
			countries = new ArrayList<SortableItem>();
			// Set by a code start tag so that only the next text event is read as that country's
			// code.
			boolean countryName = false;
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if(xpp.getName().compareTo("code")==0) {
						country = new SortableItem();
						countryName = true;
	    			} 
					break;
				case XmlPullParser.END_TAG:
					if(xpp.getName().compareTo("code")==0) {
						countries.add(country);
	    			}
					break;
				case XmlPullParser.TEXT:
					if(countryName) {
						country.setKey(xpp.getText());
						// getDisplayCountry() with no argument names the country in the default
						// display locale, so lang shapes the Locale but not the language of the
						// label.
						locale = new Locale(lang, xpp.getText());
						country.setLabel(locale.getDisplayCountry());
						countryName = false;
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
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
