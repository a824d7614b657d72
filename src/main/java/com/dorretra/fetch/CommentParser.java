/*
 * Turns a comment response into Comment objects. The "commentsselect" string is parsed as a JSON
 * array and each element is mapped field by field: a leading image link is split off the text, a
 * user id is cut from the device id, the user id stands in for a missing nickname, and a color
 * index comes from the user id's digits. A bad element is logged and skipped. The list is a field,
 * so a second call on one instance appends to the first result.
 */
package com.dorretra.fetch;

import android.content.Context;

import com.dorretra.config.PodcastManager;
import com.dorretra.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {
	private List<Comment> comments = new ArrayList<Comment>();

	private String[] parts;
	private String defaultText = "";
	private String lastDigits;

	public CommentParser(Context context) {
	}

	public List<Comment> parse(JSONObject object) {
		JSONArray commentsJSON;

		try {
			commentsJSON = new JSONArray(object.getString("commentsselect"));
			for (int i = 0; i < commentsJSON.length(); i++) {
				JSONObject data = commentsJSON.getJSONObject(i);
				try {
					Comment com = new Comment();
					com.text = data.getString("COMMENT");

					// Only a leading URL that PodcastManager accepts as an image moves into link
					// and is removed from the text; other URLs stay in the text.
					if (com.text.startsWith("http")) {
						parts = com.text.split(" ");

						if (parts.length > 0) {
							if (PodcastManager.getInstance().isImageFile(parts[0])) {
								com.link = parts[0];
								com.text = com.text.replaceAll(com.link, "").trim();
							}
						}
					}

					com.androidId = data.getString("ANDROID_ID");

					// userId drops the last "_" and everything after it, e.g. "abc_12" gives
					// "abc"; an id with no "_" is used whole.
					if (com.androidId.lastIndexOf("_") != -1) {
						com.userId = com.androidId.substring(0, com.androidId.lastIndexOf("_"));
					} else {
						com.userId = com.androidId;
					}

					com.date = PodcastManager.getInstance().convertMonthName(
							data.getString("AUTO_DATE"));
					com.nickName = data.getString("NICK_NAME");
					if (com.nickName == null || com.nickName.equals("")) {
						com.nickName = com.userId;
					}

					try {
						// Keeps only the digits and dots of userId and takes the last two
						// characters mod 6, e.g. "a1b2345" gives "2345", then "45", and 45 % 6 =
						// 3. Fewer than two characters, or a dot among them, throws and gives 0.
						lastDigits = com.userId.replaceAll("[^\\d.]", "");
						lastDigits = lastDigits.substring(lastDigits.length() - 2, lastDigits.length());
						com.colorIndex = Integer.valueOf(lastDigits) % 6;
					} catch (Exception e) {
						com.colorIndex = 0;
					}

					com.stars = data.getString("STARS");

					comments.add(com);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return comments;
	}
}
