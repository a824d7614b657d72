package com.dorretra;

import static org.junit.Assert.assertTrue;

import com.dorretra.application.RatpoisonApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application that the app's manifest names starts under Robolectric, with the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationStartsAndConfiguresImageLoader() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof RatpoisonApplication);
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
