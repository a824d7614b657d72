package com.dorretra.feed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import com.dorretra.R;
import com.dorretra.StartActivity;
import com.dorretra.config.PodcastManager;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.DownloadInfo;
import com.dorretra.model.MediaInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Checks a podcast feed for a changed newest episode. It compares the feed's title with the one
 * stored for that podcast in NEWEPISODECHEKER and notifies when they differ. checkFeed and
 * fetchLatestItem set source, and checkEpisode and showNotification read it, so those two must run
 * only after one of them.
 */
public class EpisodeChecker {
	private InputStream input = null;
	private OutputStream output = null;
	private URL feedUrl;
	private int mode = -1;
	private MediaInfo source = null;
	int placeholderId = -1;
	private Cursor cursor = null;
	private DownloadInfo currentItem = null;
	private Context context;
	private ContentValues values = null;
	
	private NotificationManager notificationManager;
	/**
	 * Static and incremented per notification, so every new-episode notification from any instance
	 * gets its own id from 300 up and none replaces an earlier one.
	 */
	private static int notificationId = 300;
	private CharSequence titleText;
	private CharSequence contentText;
	
	private SoundPool soundPool = null;
	private int soundId = 0;
	
	private String lastTitle = null;
	private String result = "";
	
	public EpisodeChecker(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		// Room for one stream only, so at most one peep sounds at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Loading runs in the background; a playSound call before it finishes may make no sound.
		soundId = soundPool.load(context, R.raw.peep, 1);
		
	}
	
	private void playSound() {
		// Full volume on both channels, priority 0, no loop, normal rate 1.0.
		soundPool.play(soundId, 1, 1, 0, 0, 1);
	}

	private void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms.
        v.vibrate(500);
    }
	
	/**
	 * The first time a podcast is seen, its title is only stored, with no notification, and a null
	 * name stores nothing. Later calls notify when the stored title differs from the name of di.
	 * Both values are stored sanitized, and both parsers sanitize the name before passing it in.
	 */
	protected void checkEpisode(DownloadInfo di) {
		cursor = com.dorretra.lib.base.util.DatabaseManager.getDatabase(context).rawQuery("select podtitle, episodetitle" +
				" from NEWEPISODECHEKER where podtitle = ?",
				new String[] { String.valueOf(com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(source.getTitle())) });
		if (cursor.getCount() >= 1) {
			
			
			while (cursor.moveToNext()) {
				lastTitle = cursor.getString(1);
				// The stored title is overwritten before the prechecker setting is read, so a
				// change is recorded even when notifications are off and is reported at most once.
				if (lastTitle != null && !lastTitle.equals(di.getName())) {
					com.dorretra.lib.base.util.DatabaseManager.getDatabase(context).execSQL(
							"UPDATE NEWEPISODECHEKER SET episodetitle = ? where podtitle = ?",
							new Object[] {
									String.valueOf(com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(di.getName())),
									String.valueOf(com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(source.getTitle())) });
					
					
					/** check prechecker config */
					result = com.dorretra.config.PodcastManager.getInstance().queryPropertyValue(com.dorretra.lib.base.util.DatabaseManager.getDatabase(context), "prechecker");
					// Sound and vibration are considered only when prechecker is "yes", and each
					// also needs its own setting to be "yes".
					if (result != null && result.equals("yes")) {
						showNotification(di);

						result = com.dorretra.config.PodcastManager.getInstance().queryPropertyValue(com.dorretra.lib.base.util.DatabaseManager.getDatabase(context), "prechecker_sound");
						if (result != null && result.equals("yes")) {
							playSound();
						}
						
						result = com.dorretra.config.PodcastManager.getInstance().queryPropertyValue(com.dorretra.lib.base.util.DatabaseManager.getDatabase(context), "prechecker_vibr");
						if (result != null && result.equals("yes")) {
							vibrate();
						}
					} else {
						// With prechecker off, any further rows for this podcast are left
						// unchecked.
						break;
					}
					
					
					
					
				}
			}
		} else {
			if (di.getName() != null) { 
				values = new ContentValues();
				values.put("podtitle", PodcastManager.getInstance().sanitizeFileName(source.getTitle()));
				values.put("episodetitle", PodcastManager.getInstance().sanitizeFileName(di.getName()));
				DatabaseManager.getDatabase(context).insert("NEWEPISODECHEKER", null, values);
			}
		}
	}
	
	
	/**
	 * Reads the feed URL from si.getArtist() and stops at the end tag of the first item. A failure
	 * before that end tag leaves the stored title unchanged.
	 */
	public void checkFeed(MediaInfo si) {
		source = si;
		if(mode == 0) {
			// mode 0 means the feed is not fetched
			return;
		}

		try {
			/* open the podcast location */
			feedUrl = new URL(si.getArtist());
			/* create a parser */
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(feedUrl.openStream(), null);
			
			/* check in which state the parser is at the moment */
			int eventType = xpp.getEventType();
			boolean first = false;
			boolean ftitle = false;
			boolean done = false;
			/* iterate the events */
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch(eventType){
				case XmlPullParser.START_TAG: {
					String startTag = xpp.getName();
					if(startTag.compareTo("item") == 0) {
						/* reset storage */
						currentItem = new DownloadInfo();
						
						/* found start of an item - from now on extract all information until
						 * the same element is ending
						 */
						first = true;
					} else if(startTag.compareTo("title") == 0) {
						ftitle = true;
					}
					
					break;
				}
				case XmlPullParser.END_TAG: {
					String endTag = xpp.getName();
					if(endTag.compareTo("item") == 0) {
						/* finish with the first parsed item */
						currentItem.setDescription(si.getTitle());
						// The description carries the podcast title; checkEpisode compares only
						// the name.
						checkEpisode(currentItem);
						done = true;
					}
					
					break;
				}
				case XmlPullParser.TEXT: {
					xpp.getName();

					if(first) {
						/* only text inside an item counts */
						if(ftitle) {
							currentItem.setName(com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(xpp.getText()));
							ftitle = false;
						}
					}
					
					break;
				}
				}
				
				/* advance to next parser event */
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
			// other throwables end the check without being reported
		} finally {
			try {
				if(output != null) output.close();
				if(output != null) input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	@SuppressLint("NewApi")
	public void showNotification(DownloadInfo item) {
        // Get a reference to the NotificationManager:
        notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		titleText = item.getName();
		contentText = "New From " + source.getTitle();
        // Request code 0 and no flags; a tap on the notification opens StartActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context,0,new Intent(context, StartActivity.class),0);
 
        // Set the info for the view that show in the notification panel.
	    Notification notification = null;
	    @SuppressWarnings("deprecation")
		Notification.Builder builder = null;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            builder = new Notification.Builder(this.context)
	                      .setContentIntent(contentIntent)
	                      .setSmallIcon(R.drawable.ic_launcher)
	                      .setContentTitle(titleText)
	                      .setContentText(contentText);
	    }

	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	            notification = builder.build();
	    }
	    
	    // This will expire the notification when it is selected from
	    // the notification drawer.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;


        // Send the notification.
        notificationManager.notify(notificationId++, notification);		
	}
	
	/**
	 * Reads the whole feed into one item, so the name ends as the title of the last item.
	 * checkEpisode runs only if the whole document parsed without an exception.
	 */
	public void fetchLatestItem(MediaInfo si) {
		source = si;
		if(mode == 0) {
			// mode 0 means the feed is not fetched
			return;
		}

		try {
			/* open the podcast location */
			feedUrl = new URL(si.getArtist());
			/* create a parser */
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();			
			xpp.setInput(feedUrl.openStream(), null);
			
			/* check in which state the parser is at the moment */
			int eventType = xpp.getEventType();
			boolean first = false;
			boolean ftitle = false;
			DownloadInfo item = new DownloadInfo();
			/* iterate the events */
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType){
				case XmlPullParser.START_TAG: {
					String startTag = xpp.getName();
					if(startTag.compareTo("item") == 0) {
						/* found start of an item - from now on extract all information until
						 * the same element is ending
						 */
						first = true;
					} else if(startTag.compareTo("title") == 0) {
						ftitle = true;
					}
					
					break;
				}
				case XmlPullParser.END_TAG: {
					String endTag = xpp.getName();
					if(endTag.compareTo("item") == 0) {
						item.setDescription(si.getTitle());
					}
					
					break;
				}
				case XmlPullParser.TEXT: {
					xpp.getName();

					if(first) {
						/* every title from the first item on overwrites the stored name */
						if(ftitle) {
							item.setName(com.dorretra.config.PodcastManager.getInstance().sanitizeFileName(xpp.getText()));
							ftitle = false;
						}
					}
					
					break;
				}
				}
				
				/* advance to next parser event */
				eventType = xpp.next();
			}
			// Runs after the loop, so a read error anywhere in the feed skips the check entirely.
			checkEpisode(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Throwable ex) {
			// other throwables end the check without being reported
		} finally {
			try {
				if(output != null) output.close();
				if(output != null) input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
	}
}
