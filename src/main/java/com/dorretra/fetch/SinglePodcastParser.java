/*
 * Loads one podcast's details from the backend and maps them to a RadioItem. parseFirst fetches
 * the details by title and passes them on; parse works from a response already in hand. A column
 * is set only when it is present and non-null, and any failure gives null rather than a partly
 * filled item.
 */
package com.dorretra.fetch;

import android.net.Uri;

import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.RadioItem;
import com.dorretra.network.request.ApiClient;

import org.json.JSONObject;

public class SinglePodcastParser {
	private String defaultValue = "";
	
	/**
	 * Asks statistic/selectSinglePodcast.do for the podcast with this title, on the calling thread.
	 */
	public RadioItem parseFirst(String title) {
		JSONObject json = null;
		
		try {
			// A network or request failure returns null without logging.
			json = ApiClient.post(PodcastManager.baseUrl + "statistic/selectSinglePodcast.do", "podcastTitle=" + Uri.encode(title));
		} catch (Exception e) {
			return null;
		}
		return parse(json);
	}
	
	public RadioItem parse(JSONObject json) {
		JSONObject podcastJSON = null;
		RadioItem info = null;
		
		try {
			Logger.debug("DUER", "JSONObject=" + json);
			// "singlepodcast" holds a JSON object encoded as a string, so it is parsed a second
			// time.
			podcastJSON = new JSONObject(json.getString("singlepodcast"));
			info = new RadioItem();

			if (! podcastJSON.isNull("PODCAST_TITLE"))
				info.setTitle(podcastJSON.getString("PODCAST_TITLE"));

			if (! podcastJSON.isNull("PODCAST_ADDRESS"))
				info.setAlbum(podcastJSON.getString("PODCAST_ADDRESS"));
			
			if (! podcastJSON.isNull("PODCAST_AUTHOR"))
				info.setGenre(podcastJSON.getString("PODCAST_AUTHOR"));

			if (! podcastJSON.isNull("PODCAST_TYPE"))
				info.setTrackNumber(podcastJSON.getString("PODCAST_TYPE"));
			
			if (! podcastJSON.isNull("REVERSE_TYPE"))
				info.setDuration(Integer.valueOf(podcastJSON.getString("REVERSE_TYPE")));

			if (! podcastJSON.isNull("CATEGORY_TYPE"))
				info.setFormat(podcastJSON.getString("CATEGORY_TYPE"));
			
			// The donation address is stored as the item's source.
			if (! podcastJSON.isNull("DONATION_ADDRESS"))
				info.setSource(podcastJSON.getString("DONATION_ADDRESS"));
			
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}
}
