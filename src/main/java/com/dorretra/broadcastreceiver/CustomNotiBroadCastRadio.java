/*
 * Stops RadioService playback when a broadcast carries "closing" in its "RadioBdString" extra; a
 * missing or any other value is ignored.
 */
package com.dorretra.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorretra.service.RadioService;

public class CustomNotiBroadCastRadio extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		  String button = intent.getStringExtra("RadioBdString");
		  if (button != null) {
			 if ( button.equals("closing")) {
				 RadioService.stopPlayback();
			 }
		  }
	}
}
