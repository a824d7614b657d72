package com.dorretra.network.request;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends Request<JSONObject> {
     private Response.Listener<JSONObject> listener;
     private Map<String, String> params;

     public JsonRequest(int method, String url, Map<String, String> params,
                    Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
         super(method, url, errorListener);
         this.listener = responseListener;
         // The params map is kept as given and returned unchanged from getParams().
         this.params = params;
     }

     @Override
     protected Map<String, String> getParams() {
          return params;
     }

     @Override
     protected void deliverResponse(JSONObject response) {
         // listener must not be null; it receives every parsed response.
         listener.onResponse(response);
     }

     @Override
     protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
         try {
              // The body is decoded with the charset name from HttpHeaderParser.parseCharset(response.headers). An unknown charset
              // or invalid JSON comes back as a failure wrapped in ParseError instead of being thrown.
              String jsonString = new String(response.data, HttpHeaderParser.parseCharset(
                              response.headers));
              return Response.success(new JSONObject(jsonString),
                              HttpHeaderParser.parseCacheHeaders(response));

          } catch (UnsupportedEncodingException e) {
              return Response.error(new ParseError(e));
          } catch (JSONException je) {
              return Response.error(new ParseError(je));
          }
     }
}
