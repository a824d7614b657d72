/*
 * Fades an image in the first time its URI loads with a bitmap, then records the URI so later
 * loads of it skip the 500 ms animation. The record is one static list shared by every listener
 * instance.
 */
package com.dorretra.config;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Calls FadeInBitmapDisplayer.animate only on the first non-null load of each URI.
 */
public class ImageFadeInListener extends SimpleImageLoadingListener {
	static final List<String> shownUrls = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

		// A null bitmap records nothing, so a later successful load of the same URI still fades
		// in.
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			boolean alreadyShowed = shownUrls.contains(imageUri);
			if (!alreadyShowed) {
				com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
				shownUrls.add(imageUri);
			}
		}
	}

}
