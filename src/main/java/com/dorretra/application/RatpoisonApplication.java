/*
 * Configures the shared Universal Image Loader once per process from the Application's onCreate,
 * which runs before any activity, service or receiver is created.
 */
package com.dorretra.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class RatpoisonApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());
	}
	
	/**
	 * Loads run at thread priority 3 with the newest request first (LIFO), keep one size per image
	 * in the memory cache, and name disk cache files by an MD5 hash.
	 */
	public static void initImageLoader(Context context) {
		 // build the image loader configuration and hand it to the shared loader
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).
					 threadPriority(3).
					 denyCacheImageMultipleSizesInMemory().
					 discCacheFileNameGenerator(new Md5FileNameGenerator()).
					 tasksProcessingOrder(QueueProcessingType.LIFO).
					 build();
		 ImageLoader.getInstance().init(config);
	}


	
	

}
