/*
 * Stand-in for AdRequest of the Google Mobile Ads SDK (play-services-ads), which can't be had here.
 * Only the members the app calls: the Builder collects the test devices it is given.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {

	private final List<String> testDevices;

	private AdRequest(Builder builder) {
		this.testDevices = Collections.unmodifiableList(new ArrayList<String>(builder.testDevices));
	}

	public static final class Builder {

		private final List<String> testDevices = new ArrayList<String>();

		public Builder() {
		}

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
