/*
 * Checks subscribed feeds for new episodes through EpisodeChecker while the "prechecker" property
 * is "yes". onStartWork posts to checkHandler after 600 ms, and the handler runs checkFeeds on a
 * new thread. checkFeeds walks the RSSLIST rows of type PC and, for country code KR, the FIXEDLIST
 * rows, then posts itself again after 30 minutes. The cursor field is shared with onStopWork,
 * which closes it.
 */
package com.dorretra.service;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dorretra.config.PodcastManager;
import com.dorretra.feed.EpisodeChecker;
import com.dorretra.lib.base.service.AlarmRestartService;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.lib.base.util.Logger;
import com.dorretra.model.MediaInfo;
import com.dorretra.receiver.ServiceRestartReceiver;

public class NewNotifyObserverService extends AlarmRestartService 
{
    private Cursor cursor = null;
    String lastTitle = "";
    public static boolean isRunning = false;
   
    private Handler checkHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			   
			// A new thread each time, since checkFeeds sleeps 30 seconds per feed and queries the
			// database.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
			
					try
					{
						checkFeeds();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					}
					
				}).start();
			
			
		}
	};
    @Override
    public void onStopWork()
    {
    	stopForeground(true);
    	// The cursor stays null until a check has run a query.
    	if(cursor !=null)
    	{
    		cursor.close();
    	}
    }
    @Override
    public void onStartWork()
    {
    	checkHandler.sendEmptyMessageDelayed(0, 600);
    
    }
   @Override
    public Class<?> getRestartTarget() {
       return ServiceRestartReceiver.class;

    }
   private void unregisterRestartAlarm()
   {
   }
  
   // Checks the subscribed feeds for new episodes, then schedules the next check.
   private void checkFeeds()
   {
   	try
   	{
   		{
   			unregisterRestartAlarm();
		
   			String result = PodcastManager.getInstance().getPropertyValue(NewNotifyObserverService.this, "prechecker");
   			Logger.debug("DUER", "observerChk " + result);
   			
   			// Any other value stops the service and schedules no further check; a null value
   			// throws, falls to the catch below, and the next check is still scheduled.
   			if(result.equals("yes"))
   			{
   				unregisterRestartAlarm();
   				EpisodeChecker episodeChecker = new EpisodeChecker(this, 1);
   	   			cursor = DatabaseManager.getDatabase(this).rawQuery("select rsstitle, addr, columns3 from RSSLIST where typerss = 'PC'", null);
   	   			if(cursor.getCount() >= 1)
   	   			{
   	   				while (cursor.moveToNext())
   	   				{
   	   				
   	   					try
   	   					{
   	   						// The pause comes before every feed, so 10 feeds take at least 5
   	   						// minutes.
   	   						Thread.sleep(30000);
   	   					} catch (InterruptedException e) {
   	   						e.printStackTrace();
   	   					}
   	   				
   	   					MediaInfo rssInfo = new MediaInfo();
   	   					rssInfo.setTitle(cursor.getString(0));
   	   					rssInfo.setArtist(cursor.getString(1));
   	   					
   	   					// A third column of "1" fetches only the latest item; null or any other
   	   					// value runs the full check.
   	   					if((cursor.getString(2) != null) && cursor.getString(2).equals("1"))
   	   					{
   	   						episodeChecker.fetchLatestItem(rssInfo);
   	   					}
   	   					else
   	   					{
   	   						episodeChecker.checkFeed(rssInfo);
   	   					}
   	   				}
   	   			}
   	   			
   	   			unregisterRestartAlarm();

   				String strCountry = PodcastManager.getInstance().getPropertyValue(NewNotifyObserverService.this, "contry_code");
   				
   				if(strCountry != null && strCountry.equals("KR"))
   				{

		   			// The same walk over a second table, run only for country code KR; the query
		   			// excludes one fixed title.
		   			cursor = DatabaseManager.getDatabase(this).rawQuery("select title, url, reverse from FIXEDLIST where title != '\ub3c4\uc62c'", null);
		   			if(cursor.getCount() >= 1)
		   			{
		   				while (cursor.moveToNext())
		   				{
		   				
		   					try
		   					{
		   						Thread.sleep(30000);
		   					} catch (InterruptedException e) {
		   						e.printStackTrace();
		   					}
		   				
		   					MediaInfo rssInfo = new MediaInfo();
		   					rssInfo.setTitle(cursor.getString(0));
		   					rssInfo.setArtist(cursor.getString(1));
		   					if((cursor.getString(2) != null) && cursor.getString(2).equals("1"))
		   					{
		   						episodeChecker.fetchLatestItem(rssInfo);
		   					}
		   					else
		   					{
		   						episodeChecker.checkFeed(rssInfo);
		   					}
		   				}
		   			}
   				}

		   			
   	   			if(cursor !=null)
   	   			{
   	   				cursor.close();
   	   			}
		   		
   	   		}
   			else
   			{
   				stopSelf();
   				return;
   			}
   		}
   	} catch(Exception e)
   	{
   		e.printStackTrace();
   	}
   	// 1,800,000 ms is 30 minutes; this line is also reached after a caught exception.
   	checkHandler.sendEmptyMessageDelayed(0, 1800000);
   }
   @Override
   public IBinder onBind(Intent intent)
   {
	   return null;
   }
}
