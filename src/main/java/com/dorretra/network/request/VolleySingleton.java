/*
 * Holds one lazily created Volley RequestQueue and ImageLoader; the ImageLoader caches decoded
 * bitmaps in a BitmapMemoryCache sized from the screen. Only the context of the first getInstance
 * call is used; later ones are ignored.
 */
package com.dorretra.network.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;

public class VolleySingleton {
	private static VolleySingleton instance = null;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private static Context appContext;

	private VolleySingleton(Context context) {
		// Set before getRequestQueue runs, since that method reads the static appContext.
		appContext = context;
		requestQueue = getRequestQueue();

		imageLoader = new ImageLoader(requestQueue,
				new ImageLoader.ImageCache() {

					private final LruCache<String, Bitmap> cache = new BitmapMemoryCache(
							appContext);

					@Override
					public Bitmap getBitmap(String url) {
						return cache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						cache.put(url, bitmap);
					}

				});
	}

	/**
	 * synchronized so two threads calling first at once cannot build two instances.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext
					.getApplicationContext());
		}
		return requestQueue;
	}

}
