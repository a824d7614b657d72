/*
 * Sends JSON API calls through Volley and turns JSON into Java collections. getRequest appends a
 * query string to the endpoint and issues a GET; postRequest flattens the JSON params into a
 * string map and sends them as a POST through JsonRequest. Both enqueue on the shared
 * VolleySingleton queue via addRequest and report to the optional ResponseCallback. post is a
 * separate blocking call over HttpURLConnection.
 */
package com.dorretra.network.request;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.lib.base.util.QueryParams;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Receives the outcome of one request; every call in this class passes id 0.
	 */
	static public interface ResponseCallback {
		public void onSuccess(int id, JSONObject response);

		public void onError(int id, VolleyError error);
	}

	/**
	 * Adds requests into queue
	 */
	private void addRequest(Context cxt, Request req) {
		// 20 s first timeout, one retry, backoff 1.0: Volley grows the timeout by itself times the
		// multiplier, so the retry waits up to 40 s.
		req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
		VolleySingleton.getInstance(cxt).getRequestQueue().add(req);
	}

	/**
	 * Recurses through a json array and returns a list
	 */
	public List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			// Nested arrays and objects go through toList and parseMap in turn, so any depth is
			// handled; other values are added as JSONArray.get returns them, in array order.
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);

			}

			else if (value instanceof JSONObject) {
				value = parseMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * returns map in case it was a object
	 */
	public Map<String, String> toMap(JSONObject jsonobject) {
		Map<String, String> map = new HashMap();
		// The JSONObject.NULL sentinel yields an empty map; a JSONException from parseMap also
		// leaves the empty map, since the assignment never happens.
		if (jsonobject != JSONObject.NULL) {
			try {
				map = parseMap(jsonobject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public void getRequest(final Context context, String endpoint,
			JSONObject param, final ResponseCallback callback) {
		// param is expected to be a QueryParams; null falls back to an empty one
		String url = endpoint
				+ ((QueryParams) (param == null ? new QueryParams() : param))
						.toQueryString();
		Logger.log("DUER>>>>>>>>>>>>>" + url);

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (callback != null) {
							callback.onSuccess(0, response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.log("onErrorResponse ");
						error.printStackTrace();
						if (callback != null) {
							callback.onError(0, error);
						}
					}

				});

		addRequest(context, jsonObjectRequest);
	}

	/**
	 * parses json into a map
	 */
	public Map<String, String> parseMap(JSONObject jsonobject)
			throws JSONException {
		Map<String, String> map = new HashMap();
		Iterator<String> keys = jsonobject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonobject.get(key);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}
			else if (value instanceof JSONObject) {
				value = parseMap((JSONObject) value);
			}
			map.put(key, (String) value);
		}
		return map;
	}

	public void postRequest(final Context cxt, String url, JSONObject params,
			final ResponseCallback callback) {
		if (params == null) {
			params = new JSONObject();
		}
		Logger.log("DUER>>>" + url + " " + params);
		// The converted params go to JsonRequest, which returns them from getParams(). Null params become
		// an empty map.
		JsonRequest jsonObjectRequest = new JsonRequest(
				Request.Method.POST, url, toMap(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (callback != null) {
							callback.onSuccess(0, response);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (callback != null) {
							callback.onError(0, error);
						}
					}

				});

		addRequest(cxt, jsonObjectRequest);
	}

	/**
	 * Posts the form fields and reads the JSON object answer on the calling thread; for the parsers
	 * that run on worker threads.
	 */
	public static JSONObject post(String url, String form) throws Exception {
		// setDoOutput makes HttpURLConnection send a POST with the form as its body.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		// The \\A delimiter makes Scanner return the whole response body as one token; an empty
		// body makes next throw NoSuchElementException, and a body that is not a JSON object fails
		// in the JSONObject constructor.
		return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * Geocoding request prefix ending at latlng=, so a caller appends lat,lng and then apiKey,
	 * whose leading & starts the next query parameter.
	 */
	public static String baseUrl = "https://maps.googleapis.com/maps/api/geocode/json?language=en&latlng=";
	public static String apiKey = "&key=YOUR_API_KEY";
}
