/*
 * Posts query parameters to an API method through a new ApiClient on each call.
 */
package com.dorretra.lib.base.util;

import android.content.Context;

import com.android.volley.VolleyError;
import com.dorretra.config.PodcastManager;
import com.dorretra.network.request.ApiClient;

import org.json.JSONObject;

public class RequestSender
{
	public void send(Context context, QueryParams params, String method)
	{
		String url = PodcastManager.baseUrl;
		// Plain concatenation adds no slash, so baseUrl and method must supply it between them.
		url += method;
		ApiClient apiClient = new ApiClient();
		apiClient.postRequest(context, url, params, new ApiClient.ResponseCallback()
		{

			@Override
			public void onSuccess(int code, JSONObject response)
			{

			}

			@Override
			public void onError(int code, VolleyError error)
			{

			}

		});
	}
}
