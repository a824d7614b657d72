/*
 * JSON object that also builds a GET query string from each put, keeping both forms in step.
 */
package com.dorretra.lib.base.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryParams extends JSONObject
{
	private String query = "";

	/** 转换成get请求query字符串 */
	public String toQueryString()
	{
		// Turns the leading separator into '?', e.g. puts a=1 then b=x y build "&a=1&b=x%20y" and
		// return "?a=1&b=x%20y"; with no puts it returns "".
		return query.replaceFirst("&", "?");
	}

	@Override
	public JSONObject put(String name, Object value)
	{
		JSONObject result = null;

		String s = String.valueOf(value);
		s = s.replaceAll(" ", "%20");
		try
		{
			if (s.contains("#") || s.contains("&"))
			{
				// encoded from the value itself, so a space is %20 once and not %2520
				s = URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
			}
		} catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		// A repeated name is appended again here, while the JSON side keeps only the last value.
		query += "&" + name + "=" + s;

		try
		{
			result = super.put(name, value);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

}
