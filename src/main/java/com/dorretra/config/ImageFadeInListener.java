package com.dorretra.config;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.d.a.b.a.h;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Calls com.d.a.b.c.b.a only on the first non-null load of each URI.
 */
public class ImageFadeInListener extends h {
	/**
	 * Static and shared by all instances; grows by one per distinct URI.
	 */
	static final List<String> shownUrls = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void a(String imageUri, View view, Bitmap loadedImage) {

		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			boolean alreadyShowed = shownUrls.contains(imageUri);
			if (!alreadyShowed) {
				com.d.a.b.c.b.a(imageView, 500);
				shownUrls.add(imageUri);
			}
		}
	}

}
