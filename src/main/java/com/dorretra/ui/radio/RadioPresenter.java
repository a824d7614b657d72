/*
 * Connects the radio screen to RadioService. createPage registers a static playback listener that
 * splits each status string and forwards it to the center fragment, and records whether the
 * service is already running. apply(Channel) saves the chosen category number and restarts the
 * service when the radio is on, while the fragment's power button starts or stops it through the
 * listener set in prepareView. A loading dialog follows the loading flags of the service and of
 * the list download. prepareView attaches that listener only if createPage has already made the
 * fragment.
 */
package com.dorretra.ui.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.dorretra.config.PodcastManager;
import com.dorretra.dialog.LoadingDialog;
import com.dorretra.lib.base.util.ServiceUtils;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.lib.base.view.common.BaseViewHelper;
import com.dorretra.service.MusicService;
import com.dorretra.service.RadioListDownloadService;
import com.dorretra.service.RadioService;
import com.dorretra.channels.Channel;

public class RadioPresenter extends BaseViewHelper {

	public static String CATEGORY_TYPE_KEY = "categoryType";

	private RadioCenterFragment radioCenterFragment;

	private SQLiteDatabase database;

	/**
	 * Static, so one dialog reference is shared by all instances; each show creates a new dialog
	 * and overwrites it, so a later dismiss reaches only the latest one.
	 */
	private static LoadingDialog loadingDialog;

	private Channel currentCategory;

	/**
	 * Set on power-off; stopRadioService stops the service only while it is true and then clears
	 * it.
	 */
	private boolean radioPending = false;
	private boolean radioRunning = false;
	private boolean showLoading = false;

	@SuppressLint("HandlerLeak")
	private Handler showDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The fragment's spinner is hidden on every loading change, on or off.
			radioCenterFragment.setProgressVisibility(View.GONE);
			if (showLoading) {
				loadingDialog = new LoadingDialog(context);
				loadingDialog.setCanceledOnTouchOutside(true);
				loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				if (!loadingDialog.isShowing())
					loadingDialog.show();
			} else {
				if (loadingDialog != null)
					loadingDialog.dismiss();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler dismissDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
		}
	};

	public RadioPresenter(Context context, SQLiteDatabase database) {
		super(context);
		this.database = database;
	}

	private void bindRadioService() {

		RadioService.setListener(new RadioService.PlaybackListener() {

			@Override
			public void onStatusMessage(String podcastStr) {
				// String.split treats RadioService.divider as a regular expression; the parts fill
				// the indexes that updatePodcast reads.
				String[] podcastInfo = podcastStr.split(RadioService.divider);
				radioCenterFragment.updatePodcast(podcastInfo);
			}

			@Override
			public void onLoadingChanged(boolean isOnLoading) {
				showLoading = isOnLoading;
				showDialogHandler.sendEmptyMessage(0);

			}
		});

		boolean isRadioRunning = ServiceUtils.isServiceRunning(context,
				"com.dorretra.service.RadioService");

		// radioRunning mirrors the service state at page creation, so apply restarts playback only
		// when it was already on.
		if (!isRadioRunning) {
			radioRunning = false;
		} else {
			radioRunning = true;
		}
	}

	private void restartRadioService() {
		context.stopService(new Intent(context, MusicService.class));
		context.startService(new Intent(context, RadioService.class));
	}

	private void stopRadioService() {
		if (radioPending) {
			context.stopService(new Intent(context, RadioService.class));
			radioPending = false;
		}
	}

	public void loadRadioList() {
		PodcastManager.getInstance().checkYearWeek(database);

		if (!PodcastManager.getInstance().hasRadioList(database)) {
			// create download service for radio list.

			context.startService(new Intent(context,
					RadioListDownloadService.class));
			// The listener is static on the download service; each change updates showLoading and
			// goes through showDialogHandler.
			RadioListDownloadService
					.setListener(new RadioListDownloadService.DownloadListener() {

						@Override
						public void onDownloadingChanged(
								boolean isStillDownloading) {
							showLoading = isStillDownloading;
							showDialogHandler.sendEmptyMessage(0);
						}
					});
		}
	}

	public void apply(Channel category) {
		// Stored before the checks, so a later power-on re-applies this value; a null here makes
		// power-on call restartRadioService directly.
		currentCategory = category;

		if (category == null || category.getNumberText().equals("999")
				|| category.getNumberText().equals("997")) {
			// categories 999 and 997 are not stored as the radio category.
			return;
		}

		PodcastManager.getInstance().saveProperty(database, CATEGORY_TYPE_KEY,
				category.getNumberText());
		// E.g. with the radio on, choosing category "12" saves it and restarts the service; with
		// it off the value is only saved and used on the next start.
		if (radioRunning) {
			stopRadioService();
			restartRadioService();
		}
	}

	@Override
	public void prepareView() {
		// prepare radio play button.
		if (radioCenterFragment != null) {
			radioCenterFragment
					.setListener(new RadioCenterFragment.PowerListener() {

						@Override
						public void onPowerChanged(boolean isOn) {
							// Power-on re-applies the last category, which restarts the radio;
							// with none chosen yet, the radio plays the stored category.
							// Power-off sets radioPending so that stopRadioService() actually
							// stops it.
							radioRunning = isOn;
							if (radioRunning) {
								if (currentCategory != null) {
									apply(currentCategory);
								} else {
									restartRadioService();
								}
							} else {
								radioPending = true;
								stopRadioService();
							}
						}
					});
		}
	}

	public BaseFragment createPage() {
		// The playback listener is registered before the fragment is created and assigned.
		bindRadioService();
		radioCenterFragment = RadioCenterFragment.newInstance();
		return this.apply(radioCenterFragment);
	}
}
