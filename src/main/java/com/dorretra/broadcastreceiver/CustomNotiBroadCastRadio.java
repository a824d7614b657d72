package com.dorretra.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorretra.service.RadioService;

public class CustomNotiBroadCastRadio extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		  // Only the exact value closing stops playback. A missing extra or any other value is
		  // ignored.
		  String stMongoRadio = intent.getStringExtra("RadioBdString");
		  if (stMongoRadio != null) {
			 if ( stMongoRadio.equals("closing")) {
				 RadioService.stopPlayback();
			 }
		  }
	}
}
