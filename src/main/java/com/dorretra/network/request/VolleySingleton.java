package com.dorretra.network.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.h.e;

import com.a.a.a.h;
import com.a.a.a.l;
import com.a.a.m;

public class VolleySingleton {
	private static VolleySingleton instance = null;
	private m requestQueue;
	private h imageLoader;
	private static Context appContext;

	private VolleySingleton(Context context) {
		// appContext must be set before getRequestQueue, which reads it.
		appContext = context;
		requestQueue = getRequestQueue();

		imageLoader = new h(requestQueue,
				new h.a() {

					private final e<String, Bitmap> cache = new BitmapMemoryCache(
							appContext);

				});
	}

	/**
	 * Only the first call's context is used; later contexts are ignored.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	public m getRequestQueue() {
		if (requestQueue == null) {
			// The application context is used so the queue does not hold on to the caller's
			// context.
			requestQueue = l.a(appContext
					.getApplicationContext());
		}
		return requestQueue;
	}

}
