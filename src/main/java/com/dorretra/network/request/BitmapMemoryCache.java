/*
 * An LruCache of bitmaps keyed by URL that Volley's ImageLoader can use, with its limit counted in
 * bytes: sizeOf charges each entry its row bytes times its height.
 */
package com.dorretra.network.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache extends LruCache implements ImageLoader.ImageCache {

	public BitmapMemoryCache(int maxSize) {
		super(maxSize);
	}

	public BitmapMemoryCache(Context context) {
		this(calculateCacheSize(context));
	}

	/**
	 * Returns a cache size equal to approximately three screens worth of
	 * images.
	 */
	public static int calculateCacheSize(Context ctx) {
		final DisplayMetrics displayMetrics = ctx.getResources()
				.getDisplayMetrics();
		final int screenWidth = displayMetrics.widthPixels;
		final int screenHeight = displayMetrics.heightPixels;
		// 4 bytes per pixel
		final int screenBytes = screenWidth * screenHeight * 4;

		// Example: a 1080 by 1920 screen gives 8,294,400 bytes, so the cache holds 24,883,200
		// bytes.
		return screenBytes * 3;
	}

	protected int bitmapSize(String url, Bitmap value) {
		// Row bytes include any row padding, so this can exceed width times bytes per pixel.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	protected int sizeOf(Object k, Object v) {
		return bitmapSize((String) k, (Bitmap) v);
	}

	@Override
	public Bitmap getBitmap(String url) {
		return (Bitmap) get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}



}
