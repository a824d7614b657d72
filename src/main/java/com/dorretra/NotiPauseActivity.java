package com.dorretra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dorretra.lib.base.util.Logger;
import com.dorretra.service.MusicService;

/**
 * Has no screen of its own: it pauses playback and closes immediately.
 */
public class NotiPauseActivity extends Activity {
	 private TextView statusView = null;

    private long startTime = 0;   // 터치 시작 시간
    private long endTime = 0;   // 터치 끝 시간
    private float startX = 0;   // 클릭 시작 x 좌표
    private float endX = 0;   // 클릭 끝 x 좌표
    private float startY = 0;   // 클릭 시작 y 좌표
    private float endY = 0;   // 클릭 끝  y 좌표

    Intent launchIntent = null;

    // 액티비티 종료시 화면 전환 로직을 추가시킴 - 수평이동효과(좌-우)
    @Override
    public void finish(){
         super.finish();
        overridePendingTransition(R.anim.rightout, R.anim.rightin);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

        Logger.log("DUER", "NotiPauseActivity pause");

         // The shared player may not exist yet, so the pause happens only when the service has
         // created one.
         if(MusicService.mediaPlayer != null)
            MusicService.mediaPlayer.pause();

        // Finishing inside onCreate means the activity never shows, but it still uses the
        // right-slide exit transition.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
