/*
 * Lets the user pick one of five continuous-play modes and applies the pick in two places at once.
 * The caller's repeat button gets the matching drawable, and the mode value is stored under
 * PodcastManager.continuePlayKey in the database the caller passes in. A single click listener
 * serves all five option rows and the close button, telling them apart by view id. Every click
 * ends by dismissing the dialog.
 */
package com.dorretra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;

public final class ContinueDialog extends Dialog 
{
	private Button closeButton;
	private Button repeatButton;
	private LinearLayout noLayout;
	private LinearLayout dnLayout;
	private LinearLayout upLayout;
	private LinearLayout dnFileLayout;
	private LinearLayout upFileLayout;
	
	/**
	 * Owned by the caller; the dialog writes to it but never opens or closes it.
	 */
	private SQLiteDatabase db = null;
	
	public ContinueDialog(Context context, SQLiteDatabase db, Button repeatButton) 
	{
		super(context);
		this.repeatButton = repeatButton;
		this.db = db;
	}
	
	/**
	 * The close button matches none of the ids, so it only reaches the dismiss at the end without
	 * saving anything.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(v.getId() == R.id.ll_repeat_no)
			{
				repeatButton.setBackgroundResource(R.drawable.continue_no);
				PodcastManager.getInstance().saveProperty(db, PodcastManager.continuePlayKey, PodcastManager.noneValue);
			}
			else if(v.getId() == R.id.ll_repeat_dn)
			{
				repeatButton.setBackgroundResource(R.drawable.continue_dn);
				PodcastManager.getInstance().saveProperty(db, PodcastManager.continuePlayKey, PodcastManager.downValue);
			}
			else if(v.getId() == R.id.ll_repeat_up)
			{
				repeatButton.setBackgroundResource(R.drawable.continue_up);
				PodcastManager.getInstance().saveProperty(db, PodcastManager.continuePlayKey, PodcastManager.upValue);
			}
			else if(v.getId() == R.id.ll_repeat_dn_file)
			{
				repeatButton.setBackgroundResource(R.drawable.continue_dn_file);
				PodcastManager.getInstance().saveProperty(db, PodcastManager.continuePlayKey, PodcastManager.downFileValue);
			}
			else if(v.getId() == R.id.ll_repeat_up_file)
			{
				repeatButton.setBackgroundResource(R.drawable.continue_up_file);
				PodcastManager.getInstance().saveProperty(db, PodcastManager.continuePlayKey, PodcastManager.upFileValue);
			}
			
			dismiss();
		}
	};
	
	/**
	 * Hides the two rows tied to the downValue and upValue modes. The row fields are set in
	 * onCreate, so this must be called after the dialog has been created, or it throws a
	 * NullPointerException.
	 */
	public void hideLayouts()
	{
		dnLayout.setVisibility(View.GONE);
		upLayout.setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.continue_dialog);
		
		closeButton = (Button) findViewById(R.id.btn_close);
		noLayout = (LinearLayout) findViewById(R.id.ll_repeat_no);
		dnLayout = (LinearLayout) findViewById(R.id.ll_repeat_dn);
		upLayout = (LinearLayout) findViewById(R.id.ll_repeat_up);
		dnFileLayout = (LinearLayout) findViewById(R.id.ll_repeat_dn_file);
		upFileLayout = (LinearLayout) findViewById(R.id.ll_repeat_up_file);
		
		// Listeners are attached after setContentView, since the rows exist only once the layout
		// is inflated.
		noLayout.setOnClickListener(clickListener);
		dnLayout.setOnClickListener(clickListener);
		upLayout.setOnClickListener(clickListener);
		dnFileLayout.setOnClickListener(clickListener);
		upFileLayout.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
	}
}
