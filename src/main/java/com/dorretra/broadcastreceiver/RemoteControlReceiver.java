/*
 * Handles hardware media button broadcasts by driving MusicService's static mediaPlayer directly
 * and keeping MusicService.pausedByUser in step with each start or pause. Only key releases act,
 * and a null player makes every branch do nothing.
 */
package com.dorretra.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dorretra.lib.base.util.Logger;
import com.dorretra.service.MusicService;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.log("DEVLOG", "InIn Button press received~");

		// Get the key event
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		// Only react to the key release
		if (event.getAction() != KeyEvent.ACTION_UP)
			return;

		int keycode = event.getKeyCode();
		Logger.log("DEVLOG", "keycode " + keycode);
		// The headset hook and all three play/pause keys toggle alike: a player that is not
		// playing starts, a playing one pauses.
		if ((keycode == KeyEvent.KEYCODE_HEADSETHOOK) ||
		    (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) ||
		    (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) ||
		    (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
			Logger.log("DEVLOG", "keycode in " + keycode);
			if(MusicService.mediaPlayer!=null){
				if(!MusicService.mediaPlayer.isPlaying()){
					Logger.log("DEVLOG","isPlaying no start");
									
					MusicService.mediaPlayer.start();
					MusicService.pausedByUser=false;
				}else{
					Logger.log("DEVLOG","isPlaying yes pause");
					MusicService.mediaPlayer.pause();	
					MusicService.pausedByUser=true;
				}					
			}
			
		} else if(keycode== KeyEvent.KEYCODE_MEDIA_NEXT){
			// next/previous seek ten seconds forward/back
			Logger.log("DEVLOG", "keycode in " + keycode);
			// Seeks only while playing; positions are in milliseconds, so at 95000 a press seeks
			// to 105000.
			if(MusicService.mediaPlayer !=null && MusicService.mediaPlayer.isPlaying()){
				MusicService.mediaPlayer.seekTo(MusicService.mediaPlayer.getCurrentPosition()+10000);
			}
		}else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
			Logger.log("DEVLOG", "keycode in " + keycode);
			if(MusicService.mediaPlayer !=null && MusicService.mediaPlayer.isPlaying()){
				// The target is not clamped here: at 4000 ms the player gets seekTo(-6000).
				MusicService.mediaPlayer.seekTo(MusicService.mediaPlayer.getCurrentPosition()-10000);
			}
		}else if (keycode ==KeyEvent. KEYCODE_MEDIA_STOP){
			Logger.log("DEVLOG", "keycode in " + keycode);
			// Stop pauses instead of stopping, so the player keeps its position and a play key can
			// start it again.
			if(MusicService.mediaPlayer !=null && MusicService.mediaPlayer.isPlaying()){
				MusicService.mediaPlayer.pause();
				MusicService.pausedByUser=true;
			}
		}	
		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

            KeyEvent keyEvent = intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null) {
                return;
            }
            
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            	return;
            }

		}
	}
}
