/*
 * Exercises SetupActivity, opened from the main screen's drawer, by clicking its checkboxes and
 * buttons. It then reads back what lands in PROPERTY, in the settings file and in Robolectric's
 * records of started and stopped services and activities. Each test starts a fresh process and
 * opens the settings screen in openSettings, then drains pending services so it sees only the
 * starts and stops its own clicks cause.
 */
package com.dorretra;

import static com.dorretra.App.count;
import static com.dorretra.App.db;
import static com.dorretra.App.drainServices;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.opened;
import static com.dorretra.App.property;
import static com.dorretra.App.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.service.DownloadObserverService;
import com.dorretra.service.NewNotifyObserverService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** SetupActivity, opened from the main screen's drawer: each setting is stored in PROPERTY and acted on. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/**
	 * The settings screen opened before each test, used by the helpers and tests below.
	 */
	SetupActivity setup;

	@Before
	public void openSettings() {
		FreshProcess.start();
		setup = start(SetupActivity.class, opened(mainScreen().get(), R.id.ll_navi_settings));
		// Opening the app may start services, and draining them keeps those out of the
		// next-started-service checks.
		drainServices();
	}

	/**
	 * Every setting here is a CheckBox, found by id on the screen opened for this test.
	 */
	CheckBox box(int id) {
		return setup.findViewById(id);
	}

	/**
	 * Returns null for a null intent, so an assertion against an empty service queue compares null
	 * instead of throwing.
	 */
	static String service(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * The Korean qualifier makes the country checkbox visible and gives KR as the stored country.
	 */
	@Test
	@Config(qualifiers = "ko")
	public void settingsAreStoredAndTheDownloadFolderAndAutoDownloadObeyed() {
		box(R.id.checkbox).performClick();
		assertEquals("yes", PodcastManager.getInstance().getOutterPlayerSetting(db()));
		// the country box is there in Korean
		assertEquals(View.VISIBLE, box(R.id.menuo_pener_checkbox).getVisibility());
		box(R.id.menuo_pener_checkbox).performClick();
		assertEquals("KR", property("contry_code"));
		// Turning offline mode on also turns the new-episode checker off.
		box(R.id.offlinemode_checkbox).performClick();
		assertEquals("yes", PodcastManager.getInstance().getOfflineModeChecker(db()));
		assertEquals("no", property("prechecker"));
		box(R.id.downloadonlyinwifi).performClick();
		assertEquals("yes", property("downloadonlyinwifi"));

		// The count field stays disabled until auto-download is on; checking the box enables it
		// and starts DownloadObserverService.
		EditText count = setup.findViewById(R.id.download_cnt);
		assertFalse(count.isEnabled());
		box(R.id.autodownload_checkbox).performClick();
		assertEquals("yes", property("autoDownload"));
		assertTrue(count.isEnabled());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(DownloadObserverService.class.getName(), service(app.getNextStartedService()));

		// The folder must be newly created under external storage, because saving a folder that
		// does not exist is refused.
		count.setText("3");
		File folder = new File(Environment.getExternalStorageDirectory(), "podcasts");
		assertTrue(folder.mkdirs());
		((EditText) setup.findViewById(R.id.edittext)).setText(folder.getPath());
		setup.findViewById(R.id.save_btn).performClick();
		// Saving closes the screen and stores both the count and the folder.
		assertTrue(setup.isFinishing());
		assertEquals("3", property("autoDownload_cnt"));
		// read back from the settings file, as the downloads read it
		AppSettings.getInstance(setup).reset();
		// The stored folder has a trailing slash added, so ".../podcasts" becomes ".../podcasts/".
		assertEquals(folder.getPath() + "/", AppSettings.getInstance(setup).getSetting("media_dir"));

		// A new SetupActivity shows the stored state: the three boxes checked and the count 3.
		SetupActivity again = start(SetupActivity.class, new Intent(setup, SetupActivity.class));
		assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.menuo_pener_checkbox)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.autodownload_checkbox)).isChecked());
		assertEquals("3", ((EditText) again.findViewById(R.id.download_cnt)).getText().toString());
		((CheckBox) again.findViewById(R.id.autodownload_checkbox)).performClick();
		// Unchecking auto-download stores no and stops the observer service.
		assertEquals("no", property("autoDownload"));
		assertEquals(DownloadObserverService.class.getName(), service(app.getNextStoppedService()));
		// unchecking the country never stores KR; a locale without a country gives US
		((CheckBox) again.findViewById(R.id.menuo_pener_checkbox)).performClick();
		assertEquals("US", property("contry_code"));
	}

	@Test
	public void newEpisodeSoundOrVibrationStartsTheObserverAndNeitherStopsIt() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Without the Korean locale the country box is hidden, and the new-episode checker starts
		// out checked.
		assertEquals(View.GONE, box(R.id.menuo_pener_checkbox).getVisibility());
		assertTrue(box(R.id.prechecker_checkbox).isChecked());
		// Switching sound on starts NewNotifyObserverService.
		box(R.id.prechecker_sound_checkbox).performClick();
		assertEquals("yes", property("prechecker_sound"));
		assertEquals(NewNotifyObserverService.class.getName(), service(app.getNextStartedService()));

		// Vibration is switched on before sound is switched off, so one of the two stays on
		// throughout.
		box(R.id.prechecker_vibr_checkbox).performClick();
		box(R.id.prechecker_sound_checkbox).performClick();
		assertEquals("yes", property("prechecker_vibr"));
		assertEquals("no", property("prechecker_sound"));
		// Drained so that the stop asserted next is the one caused by turning off the last of the
		// two, and no start follows it.
		drainServices();
		box(R.id.prechecker_vibr_checkbox).performClick();
		assertEquals(NewNotifyObserverService.class.getName(), service(app.getNextStoppedService()));
		assertNull(app.getNextStartedService());

		// Turning the checker itself off disables both sub-options.
		box(R.id.prechecker_checkbox).performClick();
		assertEquals("no", property("prechecker"));
		assertFalse(box(R.id.prechecker_sound_checkbox).isEnabled());
		assertFalse(box(R.id.prechecker_vibr_checkbox).isEnabled());
	}

	@Test
	public void floatingPlayerAsksForTheOverlayPermissionAndARefusalClosesTheScreen() {
		// Turning the floating player on stores yes at once and asks for the overlay permission
		// for this package.
		box(R.id.floater_checkbox).performClick();
		assertEquals("yes", property("floater_checker"));
		Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
		assertEquals("package:com.dorretra", request.getDataString());

		// A refused permission closes the screen with a toast.
		shadowOf(setup).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(setup.isFinishing());
		assertEquals("권한 사용에 동의하지 않으시면 하이콜을 사용할 수 없습니다", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savingAFolderThatDoesNotExistKeepsTheScreenOpenWithTheDefault() {
		// The folder stored before the attempt, kept to show that the failed save leaves it
		// unchanged.
		String before = AppSettings.getInstance(setup).getSetting("media_dir");
		EditText folder = setup.findViewById(R.id.edittext);
		folder.setText("/no/such/folder");
		setup.findViewById(R.id.save_btn).performClick();

		// The screen stays open, the status line turns red and the field is reset to the default
		// ratpoison_media folder under external storage.
		assertFalse(setup.isFinishing());
		TextView status = setup.findViewById(R.id.saveposition_textview);
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertEquals(Environment.getExternalStorageDirectory() + "/ratpoison_media/", folder.getText().toString());
		assertEquals(before, AppSettings.getInstance(setup).getSetting("media_dir"));
	}

	@Test
	public void resetClearsTheSettingsTheSetupFolderAndTheCache() throws Exception {
		// A file in the cache folder that reset must delete.
		File cached = new File(setup.getCacheDir(), "volley/entry");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		assertTrue(new File(AppSettings.setupDirPath).exists());

		// Reset empties PROPERTY, deletes the setup folder and the cache, and finishes the screen.
		// It also kills the app's own process, which ShadowProcess records without ending the
		// test.
		setup.findViewById(R.id.btnReset).performClick();
		assertEquals(0, count("select * from PROPERTY"));
		assertFalse(new File(AppSettings.setupDirPath).exists());
		assertFalse(cached.exists());
		assertTrue(setup.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
