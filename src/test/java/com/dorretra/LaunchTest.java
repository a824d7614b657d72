/*
 * Follows the start chain as Android would from the home screen. The launcher activity is resolved
 * through the package manager, and the permission screen finishes at once because FreshProcess
 * granted storage. App.next then follows each started intent to StartActivity and then
 * PodCastList. The final screen is checked for its drawer, tabs and radio frames.
 */
package com.dorretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's launcher activity, then each screen on the intent
 * the previous one started, up to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensMainScreen() throws Exception {
		FreshProcess.start(); // storage permission granted
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app, so another package's launcher activity can't be
		// counted.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dorretra");
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly one launcher entry; a second would leave the starting screen ambiguous.
		assertEquals(1, found.size());
		// An explicit component makes the intent match what the system hands the activity it
		// launches.
		launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

		Class<? extends Activity> first = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		assertEquals(PermissionActivity.class, first);
		// setup() runs create, start and resume; with permission already granted, the screen
		// finishes inside that call.
		Activity permission = Robolectric.buildActivity(first, launcher).setup().get();
		assertTrue(permission.isFinishing());
		PodCastList list = App.next(App.next(permission, StartActivity.class), PodCastList.class);
		assertFalse(list.isFinishing());
		assertNotNull(list.findViewById(R.id.dl_main_drawer));
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_tabs).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.ll_ratdion_frames).getVisibility());
		assertTrue(ImageLoader.getInstance().isInited()); // by the manifest's Application
	}
}
