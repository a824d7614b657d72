package com.dorretra.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorretra.service.MusicService;

public class CustomNotiBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		  // A missing bdString extra or an unrecognised value does nothing. Matching is exact and
		  // case-sensitive.
		  String stMongo = intent.getStringExtra("bdString");
		  
		  if (stMongo != null) {
			  
			  if (stMongo.equals("pause")) {
				  MusicService.togglePlayPause();  
			  } else if (stMongo.equals("rewind")) {
				  MusicService.rewindTenSeconds();
			  } else if (stMongo.equals("forward")) {
				  MusicService.forwardTenSeconds();
			  } else if (stMongo.equals("close")) {
				  MusicService.stopPlayback();
			  }
		  }
	}
}
