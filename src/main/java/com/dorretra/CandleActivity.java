/*
 * Plays a looping candle animation by swapping an image's background among frame drawables, using
 * a handler that re-posts itself every 80 ms, starting 100 ms after onCreate. The screen is kept
 * on while it shows. onDestroy clears animating; after that, the next message does not re-post and
 * the loop stops. A fast rightward swipe on the image closes the screen with a slide transition.
 */
package com.dorretra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class CandleActivity extends Activity {
	private ImageView candleImage=null;
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	private float touchDownX = 0;
	private float touchUpX = 0;
	private float touchDownY = 0;
	private float touchUpY = 0;
	/**
	 * Incremented before it is compared, so starting from 0 the first frame shown is render001;
	 * after render010, the value 11 resets it to -1, so the next tick shows render000 and the
	 * previous frame stays up for one extra tick.
	 */
	private int frameIndex=0;
	/**
	 * Created with the activity, so it handles messages on the UI thread; each handled message
	 * schedules the next one while animating is true.
	 */
	private Handler frameHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			if(animating){
				try{
					frameIndex ++;
					if(frameIndex==0){
						candleImage.setBackgroundResource(R.drawable.render000);
					}else if(frameIndex==1){
						candleImage.setBackgroundResource(R.drawable.render001);
					}else if(frameIndex==2){
						candleImage.setBackgroundResource(R.drawable.render002);	
					}else if(frameIndex==3){
						candleImage.setBackgroundResource(R.drawable.render003);	
					}else if(frameIndex==4){
						candleImage.setBackgroundResource(R.drawable.render004);	
					}else if(frameIndex==5){
						candleImage.setBackgroundResource(R.drawable.render005);	
					}else if(frameIndex==6){
						candleImage.setBackgroundResource(R.drawable.render006);	
					}else if(frameIndex==7){
						candleImage.setBackgroundResource(R.drawable.render007);	
					}else if(frameIndex==8){
						candleImage.setBackgroundResource(R.drawable.render008);	
					}else if(frameIndex==9){
						candleImage.setBackgroundResource(R.drawable.render009);	
					}else if(frameIndex==10){
						candleImage.setBackgroundResource(R.drawable.render010);	
					}else{
						frameIndex =-1;						
					}
					frameHandler.sendEmptyMessageDelayed(0, 80);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}		
	};
	/**
	 * Declared after the handler but read only when a message arrives, by which point it already
	 * holds true.
	 */
	private boolean animating=true;

	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.rightout, R.anim.rightin);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.candle);
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The first message is handled on this same thread, so it cannot run before onCreate
		// returns, and candleImage is set by then.
		frameHandler.sendEmptyMessageDelayed(0, 100);
		candleImage = (ImageView) findViewById(R.id.candle_img);
		candleImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// As in the list screen, zeroing the up time and X on each press keeps the swipe
				// test false until release; a release 200 px right of the press within 300 ms,
				// with under 100 px of vertical movement, closes the screen.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownTime = 0;
					touchDownX = 0;
					touchUpTime = 0;
					touchUpX = 0;
					touchDownTime = System.currentTimeMillis();
					touchDownX = event.getX();
					touchDownY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					touchUpTime = System.currentTimeMillis();
					touchUpX = event.getX();
					touchUpY = event.getY();			
					break;
				}
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}
				return false;
			}
		});	
		// The click fires after the touch listener has recorded the release, and that listener
		// returns false so the click still happens.
		candleImage.setOnClickListener(new View.OnClickListener() {             
			public void onClick(View v) {
				// a swipe gesture closes the screen
				if (touchUpTime - touchDownTime < 300 && touchUpX - touchDownX > 190 && Math.abs(touchUpY - touchDownY) < 100) {
					finish();
				}								
			}
		});	
	}

	public void onDestroy(){
		super.onDestroy();
		animating=false;
	}
}
