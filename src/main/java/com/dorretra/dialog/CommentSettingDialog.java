/*
 * Collects a nickname and a two-way gender choice for comments and stores both as named properties
 * through PodcastManager. onStart opens a writable database and loads the saved nickname and "SEX"
 * values into the input and the two image buttons. onStop closes the database and its helper, so
 * saving only works while the dialog is started. The two image buttons share the gender field: the
 * tapped one goes fully opaque, the other dims to alpha 50, and the send handler writes only the
 * codes "10" or "11".
 */
package com.dorretra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.MediaInfo;

public class CommentSettingDialog extends Dialog 
{
	private EditText nickInput;
	private Context context;
	private InputMethodManager inputMethod = null;
	private ImageButton boyButton;
	private ImageButton girlButton;
	private PodcastDatabaseHelper dbHelper = null;
	private SQLiteDatabase db = null;
	/**
	 * Key under which the nickname is read in onStart and written on send.
	 */
	private String nicknameKey = "NICKNAME";
	
	/**
	 * Holds the chosen gender code, and onStart overwrites it with the stored value. Send accepts
	 * only "10" or "11", so "1" or any other stored value gets a toast until a button is tapped.
	 */
	String gender = "1";
	
	public CommentSettingDialog(Context context, MediaInfo track) {
		super(context);
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_setting_dialog);
		this.setTitle(context.getString(R.string.comment_add_title));
		nickInput = (EditText) findViewById(R.id.nickName);
		Button nickButton = (Button) findViewById(R.id.send_comment_btn);
		boyButton = (ImageButton) findViewById(R.id.imb_boy);
		girlButton = (ImageButton) findViewById(R.id.imb_girl);
		
		boyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				boyButton.getBackground().setAlpha(255);
				girlButton.getBackground().setAlpha(50);
				gender = "10";
			}
		});
		
		girlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				boyButton.getBackground().setAlpha(50);
				girlButton.getBackground().setAlpha(255);
				gender = "11";
			}
		});
		
		nickButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) {
				// Emptiness is checked on the trimmed text, so input of only spaces is refused
				// with a toast and focus goes back to the field.
				String str = nickInput.getText().toString().trim();
				if(str==null || str.length()==0) 
				{
					PodcastManager.getInstance().showToast(context, R.string.input_nick);
					nickInput.requestFocus();
					return;
				}
				
				// The text is read again without trimming, so leading or trailing spaces in
				// otherwise valid input are kept in what gets saved.
				String nickname = nickInput.getText().toString();
				
				// Input of 50 or more characters is cut to its first 49; for 60 characters,
				// substring(0,49) keeps indexes 0 to 48.
				if(nickname.length()>=50)
				{
					nickname = nickname.substring(0,49);
				}
				
				if(gender == null)
				{
					PodcastManager.getInstance().showToast(context, R.string.input_gender);
				}
				else
				{
					if(gender.equals("10") || gender.equals("11"))
					{
						// Both writes go to the database opened in onStart, and the dialog closes
						// only after both calls return.
						PodcastManager.getInstance().saveProperty(db, "SEX", gender);
						PodcastManager.getInstance().saveProperty(db, nicknameKey, nickname);
						dismiss();
					}
					else
					{
						PodcastManager.getInstance().showToast(context, R.string.input_gender);
					}
				}				
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.send_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) {
				// cancel() closes without writing anything, leaving the stored values as they
				// were.
				cancel();
			}
		});
		
		nickInput.requestFocus();
		// Focus is requested first so the forced soft keyboard and the always-visible input mode
		// attach to the nickname field.
		inputMethod = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethod.showSoftInputFromInputMethod(nickInput.getWindowToken(), InputMethodManager.SHOW_FORCED);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	} 
	
	@Override
	public void onStart()
	{
		try
		{	
			dbHelper = new PodcastDatabaseHelper(this.getContext());
			db = dbHelper.getWritableDatabase();
			
			// A stored value of "FIRST" or null is shown as an empty field.
			String nickname = PodcastManager.getInstance().getOrCreateProperty(db, nicknameKey);
			
			if(nickname==null || nickname.equals("FIRST"))
			{
				nickname= "";
			}
			
			nickInput.setText(nickname);
			
			gender = PodcastManager.getInstance().getOrCreateProperty(db, "SEX");
			Logger.debug("DUER", "sex = " + gender);
			
			// No stored value, or one other than "10" or "11", dims both buttons so neither looks
			// chosen.
			if(gender == null)
			{
				boyButton.getBackground().setAlpha(50);
				girlButton.getBackground().setAlpha(50);
			}
			else
			{
				if(gender.equals("10") || gender.equals("11"))
				{
					if(gender.equals("10")) 
					{
						boyButton.getBackground().setAlpha(255);
						girlButton.getBackground().setAlpha(50);
						
					}
					else if(gender.equals("11"))
					{
						boyButton.getBackground().setAlpha(50);
						girlButton.getBackground().setAlpha(255);
					}
				}
				else
				{
					boyButton.getBackground().setAlpha(50);
					girlButton.getBackground().setAlpha(50);
				}
			}
		}
		catch(Exception e) 
		{
			// Any failure while opening the database or reading properties is only printed, which
			// leaves the fields as they were.
			e.printStackTrace();
		}
	}
	
	@Override
    public void onStop()
    {
        super.onStop();
        // Database and helper are closed each time the dialog stops and reopened in onStart, so
        // the two must stay paired.
        if (db != null)
            db.close();
        if (dbHelper != null)
        	dbHelper.close();
    }
}
