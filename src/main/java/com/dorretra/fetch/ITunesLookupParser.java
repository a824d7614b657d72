/*
 * Maps iTunes lookup or search JSON to media models and reports podcasts to the backend's
 * statistic/addPlus.do. parseList builds one MediaInfo per result and sends a report for each.
 * parseAndTrack reads only the first result as a RadioItem and reports it. parseByTitle runs the
 * search itself on the calling thread and reads the first hit without reporting. feedUrl, title
 * and category are fields overwritten by each parse, and the locale and optional category filter
 * from the constructor go into every report.
 */
package com.dorretra.fetch;

import android.content.Context;
import android.net.Uri;

import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.QueryParams;
import com.dorretra.lib.base.util.RequestSender;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.PodcastCategory;
import com.dorretra.model.RadioItem;
import com.dorretra.network.request.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITunesLookupParser {
	private String feedUrl = "";
	private String title = "";
	private String locale = "";
	private String category = "";

	private ArrayList<MediaInfo> artworks = new ArrayList<MediaInfo>();
	/**
	 * Optional filter. When it is null or named "ALL Categories", reports send the category taken
	 * from the result's genres instead of the filter's name.
	 */
	private PodcastCategory filterEntry;

	public ITunesLookupParser(String localePrefix) {
		this.locale = localePrefix;
	}

	public ITunesLookupParser(String localePrefix, PodcastCategory filterEntry) {
		this.locale = localePrefix;
		this.filterEntry = filterEntry;
	}

	public ArrayList<MediaInfo> parseList(Context context, JSONObject resultJSON) {
		JSONArray resultsArray = null;
		try {
			resultsArray = new JSONArray(resultJSON.getString("results"));
			// An empty results array gives null, not an empty list.
			if (resultsArray.length() == 0) {
				return null;
			}

			for (int i = 0; i < resultsArray.length(); i++) {
				JSONObject resultObject = resultsArray.getJSONObject(i);
				MediaInfo artwork = new MediaInfo();
				artwork.setArtist(resultObject.getString("feedUrl"));
				artwork.setTitle(PodcastManager.getInstance().sanitizeFileName(resultObject.getString("collectionName")));
				artwork.setArtPath(resultObject.getString("artworkUrl100"));
				artwork.setTitle(resultObject.getString("collectionName"));

				category = PodcastManager.getInstance().removeCategories(resultObject.optString("genres"));
				feedUrl = resultObject.optString("feedUrl");

				// Report the podcast to the statistics service
				try {
					QueryParams params = new QueryParams();
					params.put("podcastAddr", feedUrl);
					params.put("podcastTitle", PodcastManager.getInstance().sanitizeFileName(resultObject.getString("collectionName")));
					params.put("podcastAuthor", "NON AUTHOR");
					params.put("podcastLocale", locale);
					if (filterEntry != null) {
						if ("ALL Categories".equals(filterEntry.name)) {
							params.put("podcastCategory", category);
						}
						else {
							params.put("podcastCategory", filterEntry.name);
						}
					}
					else {
						params.put("podcastCategory", category);
					}
					
					RequestSender sender = new RequestSender();
					sender.send(context, params, "statistic/addPlus.do");
				} catch (Exception e) {
					e.printStackTrace();
				}

				artworks.add(artwork);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return artworks;
	}

	/**
	 * Returns null for an empty array, for a JSONException, or when the feed URL contains either
	 * excluded host string; otherwise returns the first result with its feed URL as album.
	 */
	public RadioItem parseAndTrack(Context context, JSONObject resultJSON) {
		JSONArray resultArray = null;
		try {
			resultArray = new JSONArray(resultJSON.getString("results"));
			if (resultArray.length() == 0) {
				return null;
			}

			JSONObject podcastJSON = resultArray.getJSONObject(0);

			RadioItem info = new RadioItem();

			// Without a feedUrl the fields keep their values from an earlier call, and both the
			// report and the host check below then use those values.
			if (!podcastJSON.isNull("feedUrl")) {
				info.setAlbum(podcastJSON.optString("feedUrl"));
				feedUrl = podcastJSON.optString("feedUrl");
				
				category = PodcastManager.getInstance().removeCategories(podcastJSON.optString("genres"));
				title = PodcastManager.getInstance().sanitizeFileName(podcastJSON.getString("collectionName"));
			}
			
			// Report the podcast to the statistics service
			try {
				QueryParams params = new QueryParams();
				params.put("podcastAddr", feedUrl);
				params.put("podcastTitle", title);
				params.put("podcastAuthor", "NON AUTHOR");
				params.put("podcastLocale", locale);
				if (filterEntry != null) {
					if ("ALL Categories".equals(filterEntry.name)) {
						params.put("podcastCategory", category);
					}
					else {
						params.put("podcastCategory", filterEntry.name);
					}
				}
				else {
					params.put("podcastCategory", category);
				}
				
				RequestSender sender = new RequestSender();
				sender.send(context, params, "statistic/addPlus.do");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// info may lack an album here when the result had no feedUrl.
			if (feedUrl != null && ! feedUrl.contains("sbs.co.kr") && ! feedUrl.contains("http://sports.espn.go.com")) {
				return info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Queries the iTunes search endpoint for podcasts matching the URL-encoded channelTitle and
	 * applies the same first-hit and host rules as parseAndTrack. Any exception, including a
	 * network error, yields null.
	 */
	public RadioItem parseByTitle(String channelTitle) {
		// Replaced by the sanitized collectionName when the hit has a feedUrl.
		title = channelTitle;
		JSONObject resultJSON = null;
		RadioItem info = null;
		JSONArray resultArray = null;
		
		try {
			resultJSON = ApiClient.post("https://itunes.apple.com/search?entity=podcast&term=" + Uri.encode(channelTitle), "");
			resultArray = new JSONArray(resultJSON.getString("results"));
			if (resultArray.length() == 0) {
				return null;
			}

			JSONObject podcastJSON = resultArray.getJSONObject(0);
			
			info = new RadioItem();

			if (!podcastJSON.isNull("feedUrl")) {
				info.setAlbum(podcastJSON.optString("feedUrl"));
				feedUrl = podcastJSON.optString("feedUrl");
				
				category = PodcastManager.getInstance().removeCategories(podcastJSON.optString("genres"));
				title = PodcastManager.getInstance().sanitizeFileName(podcastJSON.getString("collectionName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		if (feedUrl != null && feedUrl.indexOf("sbs.co.kr") == -1 && feedUrl.indexOf("http://sports.espn.go.com") == -1) {
			return info;
		}
		else
			return null;
	}
}
