/*
 * Shows a podcast channel's details (name, author, category, language, website, email, description
 * and image) for a MediaInfo whose artist field goes to PodcastFeedParser.parseChannel. onCreate
 * binds the views and then calls loadPodcast, which shows a LoadingDialog and parses on a
 * background thread. A handler then closes the loading dialog and either fills the views or, when
 * no info came back, dismisses this dialog. Email and website taps hand off through intents, and a
 * quick right swipe over the scroll view closes the dialog.
 */
package com.dorretra.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorretra.R;
import com.dorretra.config.ImageFadeInListener;
import com.dorretra.config.PodcastManager;
import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.feed.PodcastFeedParser;
import com.dorretra.model.MediaInfo;
import com.dorretra.model.PodcastInfo;
import com.dorretra.model.RadioItem;

public final class PodcastInfoDialog extends Dialog
{
	private ImageView picture = null;
	
	/**
	 * Gives the channel image a fade-in when the shared image loader displays it.
	 */
	private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener loadingListener = new ImageFadeInListener();
	
	private Context context = null;
	private MediaInfo item = null;
	private ScrollView scrollView = null;
	private TextView nameView = null;
	private TextView categoryView = null;
	private TextView languageView = null;
	private TextView websiteView = null;
	private TextView emailView = null;
	private TextView descView = null;
	private TextView authorView = null;
	
	private PodcastInfo info = null;
	private PodcastFeedParser loader = null;
	
	/**
	 * Times and coordinates of the last press and release on the scroll view, compared on every
	 * touch event to spot a swipe.
	 */
	private long downTime = 0;
	private long upTime = 0;
	private float downX = 0;
	private float upX = 0;
	private float upY = 0;
	private float downY = 0;
	
	private PodcastDatabaseHelper dbHelper = null;
    private Cursor cursor = null;
	private LoadingDialog loadingDialog;
	
	public String label = "";
	
	/**
	 * Set by loadPodcast; each call starts a new thread and replaces this reference.
	 */
	Thread loadThread = null;
	
	/**
	 * Constructor.
	 * @param context Context instance.
	 * @param item MediaInfo instance.
	 */
	public PodcastInfoDialog(Context context, MediaInfo item) 
	{
		super(context);
		this.context = context;
		this.item = item;
	}
	
	/**
	 * Loads the podcast's information on a background thread while a loading dialog is shown.
	 */
	public void loadPodcast()
	{
		loadingDialog = new LoadingDialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.show();
		
		// Parsing runs off the main thread. If it throws, the message is sent all the same, and
		// the handler closes both dialogs.
		loadThread = new Thread(new Runnable() 
		{		
			@Override
			public void run() 
			{
				try
				{
					// A new parser is made on each load. info is written on this thread and read
					// by the handler once the message arrives.
					loader = new PodcastFeedParser(context);
					info = loader.parseChannel(item.getArtist(), null);
					handler.sendEmptyMessageDelayed(0, 0);
				}
				catch(Exception e) 
				{
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}				
			}
		});
		
		loadThread.start();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the dialog, and
	 * the view updates below need that to be the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// The loading dialog is closed first whatever the outcome.
			loadingDialog.dismiss();
			
			if (info != null)
			{
				if (info.getName() != null)
					nameView.setText(info.getName());
				if (info.getAuthor() != null)
					authorView.setText(info.getAuthor());
				if (info.getCategory() != null)
					categoryView.setText(info.getCategory());
				if (info.getLanguage() != null)
					languageView.setText(info.getLanguage());
				if (info.getWebsite() != null)
					websiteView.setText(info.getWebsite());
				if (info.getEmail() != null)
					emailView.setText(info.getEmail());
				if (info.getDescription() != null)
					descView.setText(info.getDescription());
				// When no player is set, a new RadioItem is filled from this channel and set as
				// the player.
				if(PodcastManager.getInstance().getPlayer() == null)
				{
					PodcastManager.getInstance().setPlayer(new RadioItem());
					PodcastManager.getInstance().getPlayer().setGenre(info.getAuthor());
					PodcastManager.getInstance().getPlayer().setTitle(info.getName());
					PodcastManager.getInstance().getPlayer().setLyrics("PC");
					PodcastManager.getInstance().getPlayer().setVisible("y");
				}
				PodcastManager.getInstance().imageLoader.displayImage(info.getImageUrl(), picture, 
						PodcastManager.getInstance().displayOptions, loadingListener);
			}
			else
				dismiss();
		};
	};
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcastinfo_dialog);
		dbHelper = new PodcastDatabaseHelper(context);
		scrollView = (ScrollView) findViewById(R.id.sb);
		picture = (ImageView) findViewById(R.id.img_mypic);
		nameView = (TextView) findViewById(R.id.t_name);
		authorView = (TextView) findViewById(R.id.t_author);
		categoryView = (TextView) findViewById(R.id.t_category); 	
		languageView = (TextView) findViewById(R.id.t_language);
		websiteView = (TextView) findViewById(R.id.t_website); 	
		emailView = (TextView) findViewById(R.id.t_email);
		nameView = (TextView) findViewById(R.id.t_name);
		descView = (TextView) findViewById(R.id.t_desc);
		
		emailView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// No info, or an empty or null address, does nothing.
				if(info != null && info.getEmail() != null && !info.getEmail().equals(""))
				{
					Uri uri = Uri.parse("mailto:" + info.getEmail());
					Intent send = new Intent(Intent.ACTION_SENDTO, uri);
					context.startActivity(send);
				}
			}
		});
		
		websiteView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(info != null && info.getWebsite() != null && !info.getWebsite().equals(""))
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getWebsite()));
					context.startActivity(i);
				}
			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
						// Each press resets the release values, so until release upX minus downX
						// is zero or negative and the swipe check below can't pass on a stale
						// release.
						downTime = 0;
						downX = 0;
						
						upTime = 0;
						upX = 0;
						
						downTime = System.currentTimeMillis();
						downX = event.getX();
						downY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						upTime = System.currentTimeMillis();
						upX = event.getX();
						upY = event.getY();
						break;
				}
				
				// A quick, mostly horizontal swipe to the right closes the dialog.
				if ((upTime - downTime < 300) && ((upX - downX) > 190) && (Math.abs(upY - downY) < 100))
					dismiss();
				
				// Returning false lets the scroll view still handle the event, so scrolling keeps
				// working alongside the swipe check.
				return false;
			}
		});
		// Called last, once all views are bound, since the handler writes into them.
		loadPodcast();
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    // Dismissing the loading dialog here keeps it from staying on screen if this dialog stops
	    // before loading ends.
	    if (loadingDialog != null)
	        loadingDialog.dismiss();
	    if (dbHelper != null)
	    	dbHelper.close();
	    if(cursor != null)
	    	cursor.close();
	}
}
