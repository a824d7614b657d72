/*
 * Maps the "selectSearchbyWord" array of a search response to MediaInfo items: title, address as
 * artist, icon as art path, type as position and reverse type as bitrate. A row whose numeric
 * fields don't parse is logged and skipped. A JSONException on the array returns the partial list,
 * never null.
 */
package com.dorretra.fetch;

import com.dorretra.model.MediaInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultParser {
	private Integer reverseType;
	private Integer type;
	
	/**
	 * Appended to by every call on the same instance.
	 */
	private ArrayList<MediaInfo> results = new ArrayList<MediaInfo>();

	public ArrayList<MediaInfo> parse(JSONObject json) {
		JSONArray podcastJSON = null;
		try {
			podcastJSON = new JSONArray(json.getString("selectSearchbyWord"));

			for (int i = 0; i < podcastJSON.length(); i++) {
				JSONObject data = podcastJSON.getJSONObject(i);
				try {
					MediaInfo podcast = new MediaInfo();

					if (! data.isNull("PODCAST_TITLE"))
						podcast.setTitle(data.getString("PODCAST_TITLE"));

					if (! data.isNull("PODCAST_ADDRESS"))
						podcast.setArtist(data.getString("PODCAST_ADDRESS"));

					if (! data.isNull("PODCAST_TYPE")) {
						type = Integer.valueOf(data.getString("PODCAST_TYPE"));
						if (type == null) {
							type = 2;
						}
						podcast.setPosition(type);
					}
					
					if (! data.isNull("REVERSE_TYPE")) {
						// REVERSE_TYPE is not trimmed here, so a value such as " 1" throws and the
						// whole row is skipped.
						reverseType = Integer.valueOf(data.getString("REVERSE_TYPE"));
						if (reverseType == null) {
							reverseType = 0;
						}
						podcast.setBitrate(reverseType);
					}
					
					if (! data.isNull("ICON_ADDRESS"))
						podcast.setArtPath(data.getString("ICON_ADDRESS"));
						
					results.add(podcast);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return results;
	}
}
