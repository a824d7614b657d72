/*
 * Reports whether Wi-Fi is connected, as 1 or 0, from the NetworkInfo fetched once in the
 * constructor; isWifiConnected reads that stored object and never queries ConnectivityManager
 * again.
 */
package com.dorretra.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

	private ConnectivityManager connectivityManager = null;
	private NetworkInfo wifiInfo = null;
	private NetworkInfo mobileInfo = null;

	public NetworkStatus(Context context) {
		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 연결 상태를 각각 얻기 위해 현재 Wifi와 3G에 대한 상태를 얻어옴
		this.wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		this.mobileInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}

	public int isWifiConnected() {
		int status = 0;
		try {
			// A null wifiInfo throws here and the catch maps it to 0, the same answer as
			// disconnected.
			if (wifiInfo.isConnected()) {
				status = 1;
			}
		} catch (NullPointerException e) {
			status = 0;
		}

		return status;
	}
}
