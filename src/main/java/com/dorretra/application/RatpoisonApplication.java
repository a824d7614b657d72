package com.dorretra.application;

import android.app.Application;
import android.content.Context;

import com.d.a.a.a.b.c;
import com.d.a.b.a.g;
import com.d.a.b.d_2;
import com.d.a.b.e_2;

public class RatpoisonApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, service or receiver is created, so the
		// image loader is configured before its first use.
		initImageLoader(getApplicationContext());
	}
	
	public static void initImageLoader(Context context) {
		 // build the image loader configuration and hand it to the shared loader
		 e_2 config = new e_2.a(context).
					 a(3).
					 a().
					 a(new c()).
					 a(g.LIFO).
					 b();
		 d_2.a().a(config);
	}


	
	

}
