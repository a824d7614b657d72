/*
 * Shows the radio's now-playing card and its power button. updatePodcast stores a String array and
 * posts to updateHandler, which, while the radio is powered, loads the image (or a transparent
 * placeholder plus spinner for "LOADING") and fills title, episode and feed address from indexes 0
 * to 3. The power button toggles radioPowered unless the radio list is still downloading, clears
 * the card on power-off and reports the new state to the PowerListener. Tapping title or episode
 * opens the info screen for the current feed. The initial power state comes from whether
 * RadioService is running.
 */
package com.dorretra.ui.radio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretra.IndivitualPodcastInfoActivity;
import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.ServiceUtils;
import com.dorretra.lib.base.view.common.BaseFragment;
import com.dorretra.model.RadioItem;
import com.dorretra.service.RadioListDownloadService;
import com.squareup.picasso.Picasso;

public class RadioCenterFragment extends BaseFragment {

	private final String TAG = "RadioCenterFrag:K.J";
	private ImageView albumImage;
	private TextView titleText;
	private TextView episodeText;
	private ProgressBar progressBar;

	private ImageButton powerButton;
	private TextView radioTitleText;

	/**
	 * Read by index: 0 is an image source or "LOADING", 1 the title, 2 the episode title, 3 the
	 * feed address.
	 */
	private String[] podcastInfo;

	/**
	 * Set only by updateHandler; openPodcastInfo opens nothing while it is empty.
	 */
	private String currentPodcastUrl = "";

	private PowerListener listener;

	/**
	 * Set in createView from the service state and flipped by the power button; updates that
	 * arrive while it is false are ignored, so a cleared card stays cleared.
	 */
	private boolean radioPowered = false;

	public interface PowerListener {
		void onPowerChanged(boolean isOn);
	}

	protected static RadioCenterFragment newInstance() {
		return new RadioCenterFragment();
	}

	@SuppressLint("HandlerLeak")
	private Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (radioPowered) {
				// Only the image depends on index 0; indexes 1 to 3 are read whenever the radio is
				// powered, so the array needs at least four entries.
				if (podcastInfo != null && podcastInfo[0] != null && !podcastInfo[0].equals("")) {
					if (podcastInfo[0].equals("LOADING")) {
						Picasso.with(context)
								.load(R.drawable.thumb_transparent)
								.placeholder(R.drawable.thumb_transparent).noFade()
								.into(albumImage);
						// Other values leave the spinner as it is; power-off and RadioPresenter's
						// showDialogHandler hide it.
						setProgressVisibility(View.VISIBLE);
					} else {
						Picasso.with(context).load(podcastInfo[0]).noFade()
								.into(albumImage);
					}
				}
				titleText.setText(podcastInfo[1]);
				episodeText.setText(podcastInfo[2]);
				currentPodcastUrl = podcastInfo[3];
			}
		}
	};

	@Override
	public boolean shouldUpdate() {
		return false;
	}

	private void openPodcastInfo() {
		// Nothing opens while the title is the "Loading Next Podcast..." text, nor below when the
		// feed address is empty.
		if (podcastInfo != null && podcastInfo[1] != null
				&& !podcastInfo[1].equals("Loading Next Podcast...")) {
			RadioItem selectedPodcast = new RadioItem();
			selectedPodcast.setAlbum(currentPodcastUrl);
			selectedPodcast.setTitle(podcastInfo[1]);
			selectedPodcast.setDuration(0);
			selectedPodcast.setTrackNumber("2");
			if (currentPodcastUrl != null && !currentPodcastUrl.equals("")) {
				// The feed address and item are stored in PodcastManager before the activity
				// starts.
				PodcastManager.getInstance().setCurrentFeedUrl(currentPodcastUrl);
				PodcastManager.getInstance().setPlayer(selectedPodcast);
				Intent i = new Intent(context,
						IndivitualPodcastInfoActivity.class);
				startActivity(i);
			}
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		@SuppressWarnings("static-access")
		View rootView = inflater.inflate(R.layout.radio_center_frag,
				container, false);

		albumImage = (ImageView) rootView.findViewById(R.id.ivPodImg);

		titleText = (TextView) rootView.findViewById(R.id.tvRadioTitle);
		episodeText = (TextView) rootView.findViewById(R.id.tvEpisodeTitle);
		progressBar = (ProgressBar) rootView.findViewById(R.id.roundProgress);
		powerButton = (ImageButton) rootView.findViewById(R.id.imgbtnRadionPower);
		radioTitleText = (TextView) rootView.findViewById(R.id.tvratpodradioTitle);

		// The power state is taken from the running service so a re-created view matches playback.
		if (ServiceUtils.isServiceRunning(context, "com.dorretra.service.RadioService")) {
			powerButton.setBackgroundResource(R.drawable.radioon);
			radioTitleText.setVisibility(View.INVISIBLE);
			radioPowered = true;
		} else {
			powerButton.setBackgroundResource(R.drawable.radiooff);
			radioTitleText.setVisibility(View.VISIBLE);
			radioPowered = false;
			Picasso.with(context).load(R.drawable.radio_icon)
					.placeholder(R.drawable.radio_icon).noFade().into(albumImage);
		}

		titleText.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			public void onClick(View v) {
				openPodcastInfo();
			}
		});
		episodeText.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			public void onClick(View v) {
				openPodcastInfo();
			}
		});

		powerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the static downloading flag is set, a press only shows a toast and the
				// listener is not called.
				if (RadioListDownloadService.downloading) {
					Toast.makeText(context, "Still Loading....", Toast.LENGTH_SHORT).show();
					return;
				} else if (!radioPowered) {
					powerButton.setBackgroundResource(R.drawable.radioon);
					radioTitleText.setVisibility(View.INVISIBLE);
					radioPowered = true;
				} else {
					setProgressVisibility(View.INVISIBLE);
					powerButton.setBackgroundResource(R.drawable.radiooff);
					radioTitleText.setVisibility(View.VISIBLE);
					radioPowered = false;
					titleText.setText("");
					episodeText.setText("");
					Picasso.with(context).load(R.drawable.radio_icon).placeholder(R.drawable.radio_icon).noFade().into(albumImage);
				}
				// listener is not null-checked, so setListener must run before the first press;
				// RadioPresenter.prepareView sets it.
				listener.onPowerChanged(radioPowered);
			}
		});

		return rootView;
	}

	public void setProgressVisibility(int visible) {
		progressBar.setVisibility(visible);
	}

	public void setListener(PowerListener listener) {
		this.listener = listener;
	}

	/**
	 * Callable from any thread; the handler moves the UI update onto the thread whose looper
	 * created the fragment.
	 */
	protected void updatePodcast(String[] podcastInfo) {
		this.podcastInfo = podcastInfo;
		updateHandler.sendEmptyMessage(0);
	}
}
