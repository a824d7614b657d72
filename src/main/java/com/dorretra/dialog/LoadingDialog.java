/*
 * Shows a loading dialog on a transparent window whose image runs the frame animation set as its
 * background drawable.
 */
package com.dorretra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorretra.R;

public class LoadingDialog extends Dialog 
	implements DialogInterface.OnDismissListener
{
	private Context context;
    private ImageView loadingImage;

	public LoadingDialog(Context context) 
	{
		super(context);
		this.context = context;
		// The window background is cleared in the constructor, before the dialog is shown, so only
		// the layout's content is drawn.
		getWindow().setBackgroundDrawable(
	               new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Each view's background must be an AnimationDrawable or the cast throws. The start is posted
	 * so it runs once the view is attached.
	 */
	private void startAnimations(View... views)
	{
	    for (View view : views) {
	      final AnimationDrawable animation = (AnimationDrawable) view.getBackground();
	      view.post(new Runnable() {
	        public void run() {
	          animation.start();
	        }
	      });
	    }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.progress_dialog);
        loadingImage = (ImageView) findViewById(R.id.imgloading);
        startAnimations(loadingImage);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		
	}
}
