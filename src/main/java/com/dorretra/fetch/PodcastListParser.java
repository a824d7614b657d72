/*
 * Maps the "newPodcastList" array of a response already in hand into MediaInfo items, copying
 * title, address, icon and the numeric type and reverse type when they are present. A row with a
 * non-integer PODCAST_TYPE or REVERSE_TYPE is logged and skipped. A bad array is logged and the
 * list built so far is returned, never null.
 */
package com.dorretra.fetch;

import com.dorretra.model.MediaInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastListParser {
	private Integer reverseType;
	private Integer type;
	
	/**
	 * A field, so repeated calls on one instance keep appending.
	 */
	private List<MediaInfo> podcasts = new ArrayList<MediaInfo>();

	public List<MediaInfo> parse(JSONObject json) {
		JSONArray podcastJSON = null;
		try {
			podcastJSON = new JSONArray(json.getString("newPodcastList"));

			for (int i = 0; i < podcastJSON.length(); i++) {
				JSONObject data = podcastJSON.getJSONObject(i);
				try {
					MediaInfo podcast = new MediaInfo();

					if (! data.isNull("PODCAST_TITLE"))
						podcast.setTitle(data.getString("PODCAST_TITLE"));

					if (! data.isNull("PODCAST_ADDRESS"))
						podcast.setArtist(data.getString("PODCAST_ADDRESS"));

					if (! data.isNull("PODCAST_TYPE")) {
						// Stored as the item's position, e.g. "2" gives 2; a non-number throws
						// into the row's catch.
						type = Integer.valueOf(data.getString("PODCAST_TYPE"));
						if (type == null) {
							type = 2;
						}
						podcast.setPosition(type);
					}
					
					if (! data.isNull("ICON_ADDRESS"))
						podcast.setArtPath(data.getString("ICON_ADDRESS"));

					if (! data.isNull("REVERSE_TYPE")) {
						reverseType = Integer.valueOf(data.getString("REVERSE_TYPE").trim());
						if (reverseType == null) {
							reverseType = 0;
						}
						podcast.setBitrate(reverseType);
					}
					
					podcasts.add(podcast);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return podcasts;
	}
}
