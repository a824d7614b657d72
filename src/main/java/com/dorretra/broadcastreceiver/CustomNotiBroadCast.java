/*
 * Turns notification button broadcasts into MusicService calls chosen by the string in the
 * "bdString" extra: pause toggles, rewind and forward seek ten seconds, close stops playback.
 */
package com.dorretra.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorretra.service.MusicService;

public class CustomNotiBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		  String button = intent.getStringExtra("bdString");
		  
		  // A missing extra or an unknown value does nothing.
		  if (button != null) {
			  
			  if (button.equals("pause")) {
				  MusicService.togglePlayPause();  
			  } else if (button.equals("rewind")) {
				  MusicService.rewindTenSeconds();
			  } else if (button.equals("forward")) {
				  MusicService.forwardTenSeconds();
			  } else if (button.equals("close")) {
				  MusicService.stopPlayback();
			  }
		  }
	}
}
