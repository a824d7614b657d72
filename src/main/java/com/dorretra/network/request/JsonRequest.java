package com.dorretra.network.request;

import com.a.a.a.e;
import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends l<JSONObject> {
     private n.b<JSONObject> listener;
     private Map<String, String> headers;

     public JsonRequest(int method, String url, Map<String, String> params,
                    n.b<JSONObject> reponseListener, n.a errorListener) {
         super(method, url, errorListener);
         this.listener = reponseListener;
         // The params map is kept as given and returned unchanged from l().
         headers = params;
     }

     @Override
     protected Map<String, String> l() {
          return headers;
     }

     @Override
     protected void a(JSONObject response) {
         // listener must not be null; it receives every parsed response.
         listener.a(response);
     }

     @Override
     protected n<JSONObject> a(i response) {
         try {
              // The body is decoded with the charset name from e.a(response.c). An unknown charset
              // or invalid JSON comes back as a failure wrapped in k instead of being thrown.
              String jsonString = new String(response.b, e.a(
                              response.c));
              return n.a(new JSONObject(jsonString),
                              e.a(response));

          } catch (UnsupportedEncodingException e) {
              return n.a(new k(e));
          } catch (JSONException je) {
              return n.a(new k(je));
          }
     }
}
