/*
 * Shows per-track options: a sleep-timer spinner, a plain-text share and a KakaoTalk share for the
 * track held in Mp3List.currentItem. The spinner position maps to a stored minute value through
 * getTimerIndex and getTimerValue. Picking an item saves that value under "KILLTIMER" in the
 * caller's database and raises MusicService.sleepTimerPending. The Kakao button is hidden when the
 * KakaoTalk messenger service isn't running or the KakaoLink setup throws. Otherwise shareToKakao
 * uses the link and message builder made in onCreate.
 */
package com.dorretra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.dorretra.Mp3List;
import com.dorretra.R;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.ServiceUtils;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;
import com.dorretra.service.MusicService;

import java.util.ArrayList;
import java.util.List;

public class EachInfoDialog extends Dialog
{
	private KakaoLink kakaoLink;
	private KakaoTalkLinkMessageBuilder messageBuilder;
	private Context context;
	/**
	 * Read once when the dialog is built, so a later reassignment of Mp3List.currentItem doesn't
	 * reach an open dialog.
	 */
	private DownloadInfo track = Mp3List.currentItem;
	private SQLiteDatabase db;
	private MediaInfo item = null;
	private String sleepTimerKey = "KILLTIMER";
	
	public EachInfoDialog(Context context, MediaInfo item, 
			String title, SQLiteDatabase db) 
	{
		super(context);
		this.context = context;
		this.item = item;
		this.db = db;
	}

	/**
	 * Maps a stored minute value to a spinner position: "10" gives 1, "20" 2, "30" 3, "60" 4 and
	 * "120" 5. "0", null and any unknown value give 0.
	 */
	private int getTimerIndex(String value)
	{
		int index = 0;
		
		if(value != null)
		{
			if(value.equals("10"))
			{
				index = 1;
			}
			else if(value.equals("20"))
			{
				index = 2;
			}
			else if(value.equals("30"))
			{
				index = 3;
			}
			else if(value.equals("60"))
			{
				index = 4;
			}
			else if(value.equals("120"))
			{
				index = 5;
			}
			else
			{
				index = 0;
			}
		}
		
		return index;
	}
	
	/**
	 * Inverse of getTimerIndex; positions outside 0 to 5 give "0". Both must stay in step with the
	 * order of the six strings added to the spinner list.
	 */
	private String getTimerValue(int index)
	{
		String value = "0";
		
		if(index == 0)
		{
			value = "0";
		}
		else if(index == 1)
		{
			value = "10";
		}
		else if(index == 2)
		{
			value = "20";
		}
		else if(index == 3)
		{
			value = "30";
		}
		else if(index == 4)
		{
			value = "60";
		}
		else if(index == 5)
		{
			value = "120";
		}
		else
		{
			value = "0";
		}
		
		return value;
	}
	
	/**
	 * A KakaoParameterException thrown by any of these calls is printed, and the share is dropped.
	 */
	private void shareToKakao()
	{
		try
        {
			// The text joins the description, name and cover URL with dashes, and the extra value
			// is sent as a 200 by 200 image.
			messageBuilder.addText(track.getDescription() + "-" + track.getName() + "- " + track.getCoverUrl());
            messageBuilder.addImage(track.getExtra(), 200, 200);
			kakaoLink.sendMessage(messageBuilder.build(), context);
        }
		catch (KakaoParameterException e)
        {
            e.printStackTrace();
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eachinfo_dialog);
		this.setTitle(track.getName());
		
		final Spinner spinner = (Spinner) findViewById(R.id.spinner);
		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		Button shareSingle = (Button) findViewById(R.id.sharesingle);
		Button kakaoShare = (Button) findViewById(R.id.kakaosingle);
		
		// The check looks the service up by class name and hides the Kakao button when that
		// service isn't running.
		if(!ServiceUtils.isServiceRunning(context, "com.kakao.talk.service.MessengerService"))
		{
			kakaoShare.setVisibility(View.GONE);
		}
		
		// Six entries, one for each index that getTimerValue knows; adding or reordering entries
		// changes which minute value each position saves.
		List<String> timerlist = new ArrayList<String>();

		timerlist.add(context.getString(R.string.fmins));
		timerlist.add(context.getString(R.string.amins));
		timerlist.add(context.getString(R.string.bmins));
		timerlist.add(context.getString(R.string.cmins));
		timerlist.add(context.getString(R.string.dmins));
		timerlist.add(context.getString(R.string.emins));
		
		ArrayAdapter<String> timerAdapter = new ArrayAdapter<String>
		(context, R.layout.spinner_item, timerlist);
		
		timerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(timerAdapter);

		// Restores the saved timer choice as the spinner's starting position.
		String timerValue = PodcastManager.getInstance().getOrCreateProperty(db, sleepTimerKey);
		
		spinner.setSelection(getTimerIndex(timerValue));
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, 
					int arg2, long arg3) 
			{
				// Each selection saves the value for the current position and sets the pending
				// flag on MusicService.
				String selectVal = getTimerValue(spinner.getSelectedItemPosition());
				PodcastManager.getInstance().saveProperty(db, sleepTimerKey, selectVal);
				MusicService.sleepTimerPending = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
		});
		
		try
        {
			// If either call throws, the Kakao button is hidden so its share path can't be
			// reached.
			kakaoLink = KakaoLink.getKakaoLink(context);
			messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
        }
        catch (KakaoParameterException e)
        {
            e.printStackTrace();
            kakaoShare.setVisibility(View.GONE);
        }
		
		shareSingle.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String description;
				// With no item or no track the tap does nothing. The shared text is a tag, the
				// item's title, the track name and its cover URL.
				if(item != null && track != null)
				{
					description = "#RP_Player" + " " + item.getTitle()
							+ "-" + track.getName() + " " + track.getCoverUrl();
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, description);
					context.startActivity(Intent.createChooser(share, "Share using.."));
				}
			}
		});
		
		kakaoShare.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(item != null && track != null)
				{
					shareToKakao();
					// A fresh message builder is taken after each share, so the next share starts clean.
					messageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// Closing leaves the saved timer value as it is.
				dismiss();
			}
		});
	}
	
}
