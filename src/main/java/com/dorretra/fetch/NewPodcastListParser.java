/*
 * Fetches up to 1000 new-podcast rows for a country from the backend on the calling thread, maps
 * each row to a RadioItem, and returns them in RadioItem's own sort order. Each column is copied
 * only when present and non-null. A row whose REVERSE_TYPE is not an integer is logged and
 * skipped.
 */
package com.dorretra.fetch;

import com.dorretra.config.PodcastManager;
import com.dorretra.model.RadioItem;
import com.dorretra.network.request.ApiClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPodcastListParser {
	/**
	 * Holds only the current row's value between its parse and its use.
	 */
	private Integer reverseType;
	
	/**
	 * Kept across calls, so parsing twice on one instance returns both results together.
	 */
	private List<RadioItem> podcasts = new ArrayList<RadioItem>();

	/**
	 * Fetches the backend's new-podcast list of the country countryCode here. A failed fetch
	 * returns null.
	 */
	public List<RadioItem> parse(String countryCode) {
		JSONObject object = null;
		JSONArray podcastJSON;
		try {
			object = ApiClient.post(PodcastManager.baseUrl + "statistic/selectNewPodcastList.do",
					"countryCode=" + URLEncoder.encode(countryCode, "UTF-8") + "&limitposition=0&limitsize=1000");
			podcastJSON = new JSONArray(object.getString("newPodcastList"));

			for (int i = 0; i < podcastJSON.length(); i++) {
				JSONObject data = podcastJSON.getJSONObject(i);
				try {
					RadioItem podcast = new RadioItem();

					if (! data.isNull("PODCAST_TITLE"))
						podcast.setTitle(data.getString("PODCAST_TITLE"));

					if (! data.isNull("PODCAST_ADDRESS"))
						podcast.setAlbum(data.getString("PODCAST_ADDRESS"));

					if (! data.isNull("PODCAST_TYPE"))
						podcast.setTrackNumber(data.getString("PODCAST_TYPE"));
					
					if (! data.isNull("ICON_ADDRESS"))
						podcast.sourceId = data.getString("ICON_ADDRESS");

					if (! data.isNull("REVERSE_TYPE")) {
						reverseType = Integer.valueOf(data.getString("REVERSE_TYPE").trim());
						if (reverseType == null) {
							reverseType = 0;
						}
						podcast.setDuration(reverseType);
					}
					if (! data.isNull("PODCAST_AUTHOR"))
						podcast.setGenre(data.getString("PODCAST_AUTHOR"));

					if (! data.isNull("CATEGORY_TYPE"))
						podcast.setFormat(data.getString("CATEGORY_TYPE"));
					
					podcasts.add(podcast);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
		} catch (Exception e) {
			return null;
		}

		if (podcasts != null) {
			Collections.sort(podcasts);
			return podcasts;
		} 
		
		return null;
	}
}
