/*
 * Shows a settings screen whose checkboxes and text fields mirror rows of a name/value PROPERTY
 * table reached through PodcastDatabaseHelper. onCreate reads each setting once, inserting a
 * default row when it is missing, and wires a click listener that writes the new value back
 * through its own short-lived helper and database. The shared dbHelper and database fields are
 * reassigned by onCreate and by each listener, so each user must open them right before use and
 * close them afterwards. Some toggles also stop or start NewNotifyObserverService or
 * DownloadObserverService, or request the overlay permission. The reset button wipes stored
 * settings and files and then kills the process.
 */
package com.dorretra;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.config.PodcastManager;
import com.dorretra.db.AppSettings;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.service.DownloadObserverService;
import com.dorretra.service.NewNotifyObserverService;

import java.io.File;
import java.util.Locale;

public class SetupActivity extends FragmentActivity {
	/**
	 * Views bound in onCreate; listeners read their live checked state, so they must be assigned
	 * before any listener can fire.
	 */
	private CheckBox externalSdCheckBox, precheckerCheckBox, precheckerSoundCheckBox, precheckerVibrCheckBox, menuOpenerCheckBox,
			offlineModeCheckBox, autoDownloadCheckBox, downloadOnlyInWifiCheckBox, outerPlayerCheckBox, floaterCheckBox;
	private Button saveButton, resetButton;
	private Button closeButton;
	private EditText downloadCountEditText;
	/**
	 * Directory typed by the user, normalized to end with "/" by the save handler before it is
	 * checked and stored.
	 */
	private String mediaDir = "";
	/**
	 * Layout's original status text, captured in onCreate so the save handler can restore it after
	 * showing an error.
	 */
	private String defaultStatusText = "";
	private EditText mediaDirEditText;
	private TextView savePositionTextView;

	/**
	 * Reassigned by onCreate and by every listener; each user opens a fresh helper and closes it
	 * before returning.
	 */
	public PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	/**
	 * Reused for every settings query in onCreate; each query assigns a new cursor to this field.
	 */
	private Cursor cursor = null;
	private ContentValues values = null;
	/**
	 * Second app-specific external files directory, filled near the end of onCreate; stays empty
	 * when there is none or the API level is too low.
	 */
	private String externalSdPath = "";
	/**
	 * Request key passed to startActivityForResult and matched in onActivityResult to recognize
	 * the overlay settings screen's result.
	 */
	private final int overlayRequestCode = 5469;

	/**
	 * Recursively deletes every file under rootDir but keeps the directories themselves. A null
	 * argument means the app cache directory. listFiles() returns null for a non-directory or on
	 * I/O error; the resulting exception is swallowed, so that directory is left as it is.
	 */
	private void clearDirectory(File rootDir) {
		if (rootDir == null)
			rootDir = getCacheDir();

		if (rootDir != null) {
			File[] files = rootDir.listFiles();
			try {
				// If a nested call or a delete throws, the catch ends the loop, so any remaining
				// entries at this level are left untouched.
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						clearDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes children depth-first and then the directory itself, because File.delete() only
	 * removes a directory that is empty. The path must name an existing, readable directory, since
	 * the loop iterates listFiles() directly.
	 */
	private void deleteDirectory(String rootDir) {
		File file = new File(rootDir);

		for (File childFile : file.listFiles()) {
			if (childFile.isDirectory()) {
				deleteDirectory(childFile.getAbsolutePath());
			} else {
				childFile.delete();
			}
		}
		file.delete();
	}

	/**
	 * Removes every row of PROPERTY, so each setting falls back to its default the next time
	 * onCreate reads it.
	 */
	private void clearProperties() {
		dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
		database = dbHelper.getWritableDatabase();

		database.execSQL("DELETE FROM PROPERTY");

		if (database != null)
			database.close();
		if (dbHelper != null)
			dbHelper.close();
	}

	//draw over other apps 권한 받아오기
	public void requestOverlayPermission(){
		// Settings.canDrawOverlays and ACTION_MANAGE_OVERLAY_PERMISSION exist only from API 23
		// (M). On older versions the permission comes with installation, so nothing is requested.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES
                .M) {
			if (!Settings.canDrawOverlays(this)) {
							Intent intent = new Intent(Settings
                    .ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    // The result arrives in onActivityResult. The permission is read again there,
                    // because this screen's result code does not say whether it was granted.
                    startActivityForResult(intent, overlayRequestCode);
			    }
			}
	}

	//draw over other apps 권한을 거부했을경우
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the overlay request is handled. If permission is still missing, a short toast is
		// shown and this screen closes. The floater_checker value already written stays as it was
		// stored.
		if (requestCode == overlayRequestCode) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					Toast.makeText(this, "권한 사용에 동의하지 않으시면 하이콜을 사용할 수 없습니다", Toast
                            .LENGTH_SHORT).show();						
					finish();
				}
			}
		}
	}

	/**
	 * Suppresses the API-level lint warning for getExternalFilesDirs, whose call below is guarded
	 * by PodcastManager.isSdkAtLeast19().
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while binding views or reading the database lands in the catch at the end,
		// which disables saving and shows the cannot-read-SD-card message.
		try {
			setContentView(R.layout.setup);
			setTitle("SETUP");

			savePositionTextView = (TextView) findViewById(R.id.saveposition_textview);
			// Kept so the save handler can restore this text after it has shown the red
			// missing-directory warning.
			defaultStatusText = savePositionTextView.getText().toString();

			/* close button */
			closeButton = (Button) findViewById(R.id.clos_btn);
			closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});

			/* save button */
			saveButton = (Button) findViewById(R.id.save_btn);
			saveButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					mediaDir = mediaDirEditText.getText().toString();
					// A trailing slash is appended when missing, e.g. "/sdcard/media" becomes
					// "/sdcard/media/". For an empty field both sides are -1, so nothing is
					// appended. new File("") does not exist, so the default path is then offered.
					if (mediaDir.lastIndexOf("/") != (mediaDir.length() - 1)) {
						mediaDir = mediaDir + "/";
					}
					// A missing directory is not stored. The field is only reset to the default
					// path on screen, and the user has to press save again to keep it.
					if (new File(mediaDir).exists() == false) {
						savePositionTextView.setTextColor(Color.RED);
						savePositionTextView.setText("\tThere is no such directory. Default path is set.");
						mediaDirEditText.setText(Environment.getExternalStorageDirectory().toString() + "/ratpoison_media/");
					} else {
						savePositionTextView.setText(defaultStatusText);
						savePositionTextView.setTextColor(Color.WHITE);

						AppSettings.getInstance(SetupActivity.this).setSetting("media_dir", mediaDir);
						AppSettings.getInstance(SetupActivity.this).saveProperties("user changed");

						// finish() only schedules the activity to close, so the auto-download
						// count below is still written after this call.
						finish();
					}

					// The count is saved only while auto-download is checked. An empty field
					// stores '1'; any other text is bound as a parameter exactly as typed.
					if (autoDownloadCheckBox.isChecked()) {
						dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
						database = dbHelper.getWritableDatabase();

						if (downloadCountEditText.getText() == null || "".equals(downloadCountEditText.getText().toString())) {
							database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = '1' where NAME_PROPERTY ='autoDownload_cnt'");
						} else {
							database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = ? where NAME_PROPERTY ='autoDownload_cnt'",
									new Object[] { downloadCountEditText.getText().toString() });
						}

						if (database != null)
							database.close();
						if (dbHelper != null)
							dbHelper.close();
					}
				}
			});

			// Reset clears the PROPERTY rows, the setup directory and the cache directory in that
			// order, closes all activities in the task, and kills the process. The next launch
			// therefore starts from default settings.
			resetButton = (Button) findViewById(R.id.btnReset);
			resetButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					clearProperties();
					deleteDirectory(AppSettings.setupDirPath);
					clearDirectory(null);
					finishAffinity();
					moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});

			// Kept open for every read in the rest of onCreate and closed only at the very end of
			// the try block.
			dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
			database = dbHelper.getWritableDatabase();

			// Editext - directory
			mediaDirEditText = (EditText) findViewById(R.id.edittext);
			mediaDirEditText.setText(AppSettings.getInstance(SetupActivity.this).getSetting("media_dir"));

			// outter_player ceck box
			outerPlayerCheckBox = (CheckBox)findViewById(R.id.checkbox);

			// Each setting below follows the same pattern. If a row exists, the box is checked
			// when its value is "yes". Otherwise a default row is inserted and the box is set to
			// match it, here "no".
			cursor = database.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='outter_player'", null);

			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);

				if (value.equals("yes"))
					outerPlayerCheckBox.setChecked(true);
				else
					outerPlayerCheckBox.setChecked(false);
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "outter_player");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				outerPlayerCheckBox.setChecked(false);
			}

			if (cursor != null)
				cursor.close();

			// outter_player check box click event
			outerPlayerCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					if (outerPlayerCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='outter_player'");
					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='outter_player'");
					}

					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// prechecker checkbox
			precheckerCheckBox = (CheckBox) findViewById(R.id.prechecker_checkbox);
			precheckerVibrCheckBox = (CheckBox) findViewById(R.id.prechecker_vibr_checkbox);
			precheckerSoundCheckBox = (CheckBox) findViewById(R.id.prechecker_sound_checkbox);
			cursor = database.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'prechecker'",
					null);
			// Prechecker also gates its sound and vibration boxes: they are enabled only while it
			// is "yes". The default when the row is missing is "yes".
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("yes")) {
					precheckerCheckBox.setChecked(true);
					precheckerVibrCheckBox.setEnabled(true);
					precheckerSoundCheckBox.setEnabled(true);
				}
				else {
					precheckerCheckBox.setChecked(false);
					precheckerVibrCheckBox.setEnabled(false);
					precheckerSoundCheckBox.setEnabled(false);
				}
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "prechecker");
				values.put("VALUE_PROPERTY", "yes");
				database.insert("PROPERTY", null, values);
				precheckerCheckBox.setChecked(true);
			}

			if (cursor != null)
				cursor.close();

			// Toggling writes the value and enables or disables the sound and vibration boxes to
			// match, without changing their checked state.
			precheckerCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					if (precheckerCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='prechecker'");
						precheckerSoundCheckBox.setEnabled(true);
						precheckerVibrCheckBox.setEnabled(true);
					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='prechecker'");
						precheckerSoundCheckBox.setEnabled(false);
						precheckerVibrCheckBox.setEnabled(false);
					}

					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});
			// prechecker sound checkbox
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'prechecker_sound'", null);
			// Sound alert defaults to "yes" when its row is missing.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("yes"))
					precheckerSoundCheckBox.setChecked(true);
				else
					precheckerSoundCheckBox.setChecked(false);
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "prechecker_sound");
				values.put("VALUE_PROPERTY", "yes");
				database.insert("PROPERTY", null, values);
				precheckerSoundCheckBox.setChecked(true);
			}
			if (cursor != null)
				cursor.close();

			precheckerSoundCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					if (precheckerSoundCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='prechecker_sound'");

						Logger.debug("DUER", "prechecker_sound_checkbox yes");

					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='prechecker_sound'");
						Logger.debug("DUER", "prechecker_sound_checkbox no");

					}

					// The notify service is managed only while the prechecker is on. With sound
					// and vibration both off it is stopped. Otherwise it is stopped and started
					// again, so it runs anew after the change.
					if (precheckerCheckBox.isChecked()) {
						if (!precheckerSoundCheckBox.isChecked() && !precheckerVibrCheckBox.isChecked()) {
							stopService(new Intent(SetupActivity.this,
									NewNotifyObserverService.class));
						} else {
							stopService(new Intent(SetupActivity.this,
									NewNotifyObserverService.class));
							startService(new Intent(SetupActivity.this,
									NewNotifyObserverService.class));
						}
					}
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// prechecker vibr checkbox
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'prechecker_vibr'", null);
			// Vibration defaults to "no" when its row is missing.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("yes"))
					precheckerVibrCheckBox.setChecked(true);
				else
					precheckerVibrCheckBox.setChecked(false);
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "prechecker_vibr");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				precheckerVibrCheckBox.setChecked(false);
			}
			if (cursor != null)
				cursor.close();

			precheckerVibrCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {

					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					if (precheckerVibrCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='prechecker_vibr'");
						Logger.debug("DUER", "yes");

					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='prechecker_vibr'");
						Logger.debug("DUER", "no");
					}

					// Same service rule as the sound listener, so toggling either box leaves the
					// service consistent with both current values.
					if (precheckerCheckBox.isChecked()) {
						if (!precheckerSoundCheckBox.isChecked() && !precheckerVibrCheckBox.isChecked()) {
							stopService(new Intent(SetupActivity.this,
									NewNotifyObserverService.class));
						} else {
							stopService(new Intent(SetupActivity.this,
									NewNotifyObserverService.class));
							startService(new Intent(SetupActivity.this,
									NewNotifyObserverService.class));
						}
					}
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// korean menu opener checkbox
			Locale currentLocale = getResources().getConfiguration().locale;
			menuOpenerCheckBox = (CheckBox) findViewById(R.id.menuo_pener_checkbox);
			// The box is shown only when the device language is "ko"; otherwise its visibility
			// comes from the layout.
			if (currentLocale.getLanguage() != null) {
				if (currentLocale.getLanguage().equals("ko"))
					menuOpenerCheckBox.setVisibility(View.VISIBLE);
			}
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'contry_code'", null);
			// The box is checked only when the stored contry_code is exactly "KR". When the row is
			// missing, the device's own country code is stored, which may be empty, and the box
			// starts unchecked.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("KR"))
					menuOpenerCheckBox.setChecked(true);
				else
					menuOpenerCheckBox.setChecked(false);
			} else {
				String countryCode = currentLocale.getCountry();
				if (countryCode != null && countryCode.equals("")) {
				}
				values = new ContentValues();
				values.put("NAME_PROPERTY", "contry_code");
				values.put("VALUE_PROPERTY", currentLocale.getCountry());
				database.insert("PROPERTY", null, values);
				menuOpenerCheckBox.setChecked(false);
			}
			menuOpenerCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					// Checking stores "KR". Unchecking stores the device country instead, using
					// "US" when that is empty or itself "KR": a ko_KR device stores "US", an en_GB
					// device stores "GB".
					if (menuOpenerCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'KR' where NAME_PROPERTY ='contry_code'");
					} else {
						Locale currentLocale = getResources().getConfiguration().locale;
						String countryCode = currentLocale.getCountry();
						if (countryCode == null || countryCode.equals("") || countryCode.equals("KR")) {
							countryCode = "US";
						}
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = '" + countryCode
								+ "' where NAME_PROPERTY ='contry_code'");
					}
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// offline mode checkbox
			offlineModeCheckBox = (CheckBox) findViewById(R.id.offlinemode_checkbox);
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'offlineModeChecker'",
					null);
			// Offline mode defaults to "no" when its row is missing.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("yes"))
					offlineModeCheckBox.setChecked(true);
				else
					offlineModeCheckBox.setChecked(false);

			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "offlineModeChecker");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				offlineModeCheckBox.setChecked(false);
			}
			offlineModeCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					// Offline mode and prechecker are written as opposites: enabling offline
					// stores prechecker "no", and disabling it stores "yes". Only the stored
					// prechecker value changes; its box on screen keeps its state until this
					// screen is opened again.
					if (offlineModeCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='offlineModeChecker'");
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='prechecker'");
					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='offlineModeChecker'");
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='prechecker'");
					}
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// floarer checkbox
			floaterCheckBox = (CheckBox) findViewById(R.id.floater_checkbox);
			cursor = database.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'floater_checker'", null);
			// Floater defaults to "no" when its row is missing.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("yes"))
					floaterCheckBox.setChecked(true);
				else
					floaterCheckBox.setChecked(false);

			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "floater_checker");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				floaterCheckBox.setChecked(false);
			}
			floaterCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					// "yes" is stored right after the permission screen is launched, before the
					// user answers it. A denial ends this activity in onActivityResult but does
					// not undo the stored value.
					if (floaterCheckBox.isChecked()) {
						requestOverlayPermission();
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='floater_checker'");
					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='floater_checker'");
					}

					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// download only in wifi checkbox
			downloadOnlyInWifiCheckBox = (CheckBox) findViewById(R.id.downloadonlyinwifi);
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'downloadonlyinwifi'", null);
			// Wi-Fi-only download defaults to "no" when its row is missing.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);
				if (value.equals("yes"))
					downloadOnlyInWifiCheckBox.setChecked(true);
				else
					downloadOnlyInWifiCheckBox.setChecked(false);
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "downloadonlyinwifi");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				downloadOnlyInWifiCheckBox.setChecked(false);
			}
			downloadOnlyInWifiCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();
					if (downloadOnlyInWifiCheckBox.isChecked()) {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='downloadonlyinwifi'");
					} else {
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='downloadonlyinwifi'");
					}
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			// automatic download checkbox
			downloadCountEditText = (EditText) findViewById(R.id.download_cnt);
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'autoDownload_cnt'",
					null);
			// A stored count that Integer cannot parse falls back to 1: "3" shows 3, "abc" shows
			// 1.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				Integer value = 1;
				try {
					value = new Integer(cursor.getString(0));
				} catch (Exception e) {
				}
				downloadCountEditText.setText("" + value);
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "autoDownload_cnt");
				values.put("VALUE_PROPERTY", "1");
				database.insert("PROPERTY", null, values);
				downloadCountEditText.setText("1");
			}
			autoDownloadCheckBox = (CheckBox) findViewById(R.id.autodownload_checkbox);
			cursor = database.rawQuery(
					"select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'autoDownload'", null);
			// The count field is editable only while auto-download is "yes". When the row is
			// missing the default is "no" and the field keeps its layout state.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();

				String value = cursor.getString(0);
				if (value.equals("yes")) {
					autoDownloadCheckBox.setChecked(true);
					downloadCountEditText.setEnabled(true);
				} else {
					autoDownloadCheckBox.setChecked(false);
					downloadCountEditText.setEnabled(false);
				}
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "autoDownload");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				autoDownloadCheckBox.setChecked(false);
			}

			autoDownloadCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					if (autoDownloadCheckBox.isChecked()) {
						downloadCountEditText.setEnabled(true);
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'yes' where NAME_PROPERTY ='autoDownload'");
						// The download service is restarted only when PodcastManager reports no
						// running service for "com.dorretra". Each branch also switches
						// PodcastManager's icon resource between the two download drawables.
						if (!PodcastManager.getInstance().isServiceRunning(
								SetupActivity.this, "com.dorretra")) {
							stopService(new Intent(SetupActivity.this, DownloadObserverService.class));
							startService(new Intent(SetupActivity.this, DownloadObserverService.class));
						}
						PodcastManager.getInstance().setIconResId(R.drawable.downloading1);
					} else {
						downloadCountEditText.setEnabled(false);
						database.execSQL("UPDATE PROPERTY SET VALUE_PROPERTY = 'no' where NAME_PROPERTY ='autoDownload'");
						stopService(new Intent(SetupActivity.this, DownloadObserverService.class));
						PodcastManager.getInstance().setIconResId(R.drawable.downloading);
					}
					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();

				}
			});

			// external SD card
			externalSdCheckBox = (CheckBox) findViewById(R.id.cb_external_sd);
			cursor = database.rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY ='external_sd'", null);
			// Both branches leave the directory field enabled; the stored value only sets the
			// checkbox.
			if (cursor.getCount() >= 1) {
				cursor.moveToNext();
				String value = cursor.getString(0);

				if (value.equals("yes")) {
					externalSdCheckBox.setChecked(true);
					mediaDirEditText.setEnabled(true);
				} else {
					externalSdCheckBox.setChecked(false);
					mediaDirEditText.setEnabled(true);
				}
			} else {
				values = new ContentValues();
				values.put("NAME_PROPERTY", "external_sd");
				values.put("VALUE_PROPERTY", "no");
				database.insert("PROPERTY", null, values);
				externalSdCheckBox.setChecked(false);
			}

			if (cursor != null)
				cursor.close();

			// Only the directory field is changed here: the SD path plus "/" when checked, the
			// default media folder otherwise. No PROPERTY row is written, and the choice is kept
			// only if the user then saves the directory.
			externalSdCheckBox.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					dbHelper = new PodcastDatabaseHelper(SetupActivity.this);
					database = dbHelper.getWritableDatabase();

					if (externalSdCheckBox.isChecked()) {
						mediaDirEditText.setText(externalSdPath + "/");
						mediaDirEditText.setEnabled(true);
					} else {
						mediaDirEditText.setText(Environment.getExternalStorageDirectory().toString() + "/ratpoison_media/");
						mediaDirEditText.setEnabled(true);
					}

					if (database != null)
						database.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			});

			/* Set the external sd path. */
			if (PodcastManager.getInstance().isSdkAtLeast19()) {
				try {
					Logger.debug("DUER", "context.getExternalFilesDirs(null) " + getExternalFilesDirs(null)[1]);

					// Index 1 is the second storage volume. With a single volume the array access
					// throws, and with an unavailable volume the null element does, so the catch
					// hides the checkbox in both cases.
					externalSdPath = getExternalFilesDirs(null)[1].toString();
					externalSdCheckBox.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					externalSdCheckBox.setVisibility(View.GONE);
				}
			} else {
				externalSdCheckBox.setVisibility(View.GONE);
			}

			// This closes the cursor of the last query only. The database and helper opened at the
			// start of onCreate are closed here.
			if (cursor != null)
				cursor.close();
			if (database != null)
				database.close();
			if (dbHelper != null)
				dbHelper.close();
		} catch (Exception e) {
			// saveButton and savePositionTextView are used here, so this recovery path expects
			// them to be bound already.
			e.printStackTrace();
			saveButton.setEnabled(false);
			savePositionTextView.setTextColor(Color.RED);
			savePositionTextView.setText("\t" + getResources().getString(R.string.cannotreadsdcard));
			setTitle(getResources().getString(R.string.cannotreadsdcard));
		}
	}
}
