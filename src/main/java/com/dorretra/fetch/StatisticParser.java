/*
 * Fetches the ranking list for a country and period type from the statistic path, keeping each
 * row's podcast title and icon address in a RadioItem. It then builds the period text that
 * getDateRange returns. Any failure is logged, and the rows read before it are returned.
 */
package com.dorretra.fetch;

import android.net.Uri;

import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.RadioItem;
import com.dorretra.network.request.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticParser {
	/**
	 * Appended to on every call on this instance.
	 */
	private List<RadioItem> statistics = new ArrayList<RadioItem>();
	private String dateRange = "";
	
	public String getDateRange() {
		return dateRange;
	}

	public List<RadioItem> parse(String dateType, String countryCode) {
		JSONObject object = null;
		JSONArray statisticJSON;

		try {
			object = ApiClient.post(PodcastManager.baseUrl + PodcastManager.statisticPath, "countryCode=" + countryCode + "&categoryType=" + Uri.encode(dateType));
			statisticJSON = new JSONArray(object.getString("statisticList"));
			for (int i = 0; i < statisticJSON.length(); i++) {
				JSONObject data = statisticJSON.getJSONObject(i);
				try {
					RadioItem podcast = new RadioItem();
					podcast.setTitle(data.optString("PODCAST_TITLE"));
					podcast.sourceId = data.optString("ICON_ADDRESS");
					statistics.add(podcast);
				} catch (Exception e) {
				}
			}
			
			// "Monthly" types use searchDate as is, and the rest give startDate + "   TO   " +
			// endDate. A missing date key throws only after the rows are stored, so only dateRange
			// is lost.
			if (dateType.indexOf("Monthly") != -1) {
				if (object.getString("searchDate") != null && ! object.getString("searchDate").equals("")) {
					dateRange = object.getString("searchDate");
				}
			}
			else {
				if (object.getString("startDate") != null && ! object.getString("startDate").equals("")) {
					dateRange = object.getString("startDate") + "   TO   " + object.getString("endDate");
				}
			}
		} catch (Exception e) {
			Logger.error("DUER", "Error parsing data " + e.toString());
		}

		return statistics;
	}
}
