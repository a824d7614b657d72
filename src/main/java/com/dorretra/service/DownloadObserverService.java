/*
 * Periodically downloads podcast feeds while automatic download is switched on. onCreate queues a
 * handler message after 6 seconds, and each message starts a new thread that runs downloadFeeds.
 * downloadFeeds reads the autoDownload settings, walks the feed list and hands each feed to a
 * FeedParser method, then queues the next message 15 minutes later. If the setting is off, the
 * service stops itself instead of rescheduling. The cursor field is shared by downloadFeeds and
 * onDestroy, and destroyed, set in onDestroy, ends the loop.
 */
package com.dorretra.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dorretra.R;
import com.dorretra.config.NetworkStatus;
import com.dorretra.config.PodcastManager;
import com.dorretra.feed.FeedParser;
import com.dorretra.lib.base.util.DatabaseManager;
import com.dorretra.model.MediaInfo;

/**
 * 자동 다운로드 기능
 */
public class DownloadObserverService extends Service{
	/** 간단한 현재 상태 텍스트  */
	String statusText = "";

    /** 핸들러 */
    private Handler handler = new Handler() {
		    /**
		     * 핸들러 메시지 처리
		     * @param msg 메시지
		     */
		    public void handleMessage(Message msg) {
                // A cycle still running when the service was destroyed posts here once more;
                // nothing runs then.
                if(destroyed) return;
                // The cycle runs off the handler's thread because it sleeps 30 seconds per feed
                // and runs database queries.
                new Thread(new Runnable() {
                    /**
                     * 쓰레드생성을 해서 실행.
                     */
                    public void run() {
                        try {
                        	// A successful cycle queues its own next message, while the disabled
                        	// path queues none.
                        	downloadFeeds();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed cycle runs again in 15 minutes, as a finished one does.
                            handler.sendEmptyMessageDelayed(0, (15 * 60 * 1000));
                        }
                    }
                }).start();
		    }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    /** DB커서 */
    private Cursor cursor = null;
    /**
     * 실행 여부 플래그
     */
    public static boolean running = false;
    /** Set at destroy, after which no cycle runs. */
    private boolean destroyed = false;
    
    @Override
    public void onCreate() {
		// 6초후에 자동실행
        handler.sendEmptyMessageDelayed(0, (6 * 1000));
    }
    
    /**
     * 주기적으로 들어온 rss정보로 다운로드
     */
    private void downloadFeeds()
    {
		NetworkStatus networkStatus = new NetworkStatus(getApplicationContext());
        
		// Only the exact value "yes" lets the cycle go on; any other value closes the cursor,
		// stops the service and returns without rescheduling.
		if(PodcastManager.getInstance().queryPropertyValue(DatabaseManager.getDatabase(this), "autoDownload").equals("yes"))
		{

		}
        else
        {
        	// 설정에서 자동다운로드가 켜져 있지 않았다면 즉시 종료함.
    		if (cursor != null) 
    		{
    			cursor.close();
    		}

            // stopSelf leads to onDestroy, which sets destroyed and clears any queued message.
            stopSelf();
            return;
        }
        
        PodcastManager.getInstance().setIconResId(R.drawable.downloading1);
        // Wi-Fi state is sampled once per cycle and handed to the parser, not rechecked per feed.
        final FeedParser parser = new FeedParser(this, networkStatus.isWifiConnected(), DatabaseManager.getDatabase(this));
        
        // 자동다운로드 갯수를 설정함.
        int spinner_value = 1;
		// Only the first row is read; a missing row or an unparsable value gives 1, so "3" yields
		// 3 and "abc" yields 1.
		cursor = DatabaseManager.getDatabase(this).rawQuery("select VALUE_PROPERTY from PROPERTY where NAME_PROPERTY = 'autoDownload_cnt'", null);
		if (cursor.getCount() < 1) 
		{
			spinner_value = 1;
		}
		else
		{
			cursor.moveToNext();
			try
			{
				spinner_value = new Integer(cursor.getString(0)).intValue();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				spinner_value = 1;
			}
		}
		if (cursor != null) 
		{
			cursor.close();
		}
               
		// Rows are read by column index 0 to 3 below, so this select order must match.
		cursor = DatabaseManager.getDatabase(this).rawQuery("select rsstitle, addr, videotype, columns3 from RSSLIST where typerss = 'PC' or  typerss = ''", null);
		
		if(cursor.getCount() >= 1)
		{
			while(cursor.moveToNext()){
				MediaInfo info = null;
				
				try {
					// The pause comes before every feed, including the first, so a cycle over 4
					// feeds takes at least 2 minutes; an interrupt is only logged.
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				info = new MediaInfo();
				info.setTitle(cursor.getString(0));
				info.setArtist(cursor.getString(1));
				// videotype "4" and "6" to "11" keep their number, "30" to "34" all become 30, and
				// null or any other value sets no position.
				if(cursor.getString(2) != null && cursor.getString(2).equals("4"))
				{
					info.setPosition(4);
				}
				else if(cursor.getString(2) != null && cursor.getString(2).equals("6"))
				{
					info.setPosition(6);
				}
				else if(cursor.getString(2) != null && cursor.getString(2).equals("7"))
				{
					info.setPosition(7);
				}
				else if(cursor.getString(2) != null && cursor.getString(2).equals("8"))
				{
					info.setPosition(8);
				}
				else if(cursor.getString(2) != null && cursor.getString(2).equals("9"))
				{
					info.setPosition(9);
				}
				
				else if(cursor.getString(2) != null && cursor.getString(2).equals("10"))
				{
					info.setPosition(10);
				}
				else if(cursor.getString(2) != null && cursor.getString(2).equals("11"))
				{
					info.setPosition(11);
				}
				
				else if(cursor.getString(2) != null && (cursor.getString(2).equals("30") || cursor.getString(2).equals("31") || cursor.getString(2).equals("32") || cursor.getString(2).equals("33") || cursor.getString(2).equals("34")))
				{
					info.setPosition(30);
				}
				
				// columns3 "1" sends any feed to parseBatch; otherwise 6/7 use guids, 8/9 pub
				// dates, 10/11 links, 30 nothing, and anything else enclosures.
				if(cursor.getString(3) != null && cursor.getString(3).equals("1"))
				{
					parser.parseBatch(info, spinner_value);
				}
				else
				{
					if(info.getPosition() == 6 || info.getPosition() == 7)
					{
						parser.parseGuids(info, spinner_value);
					}
					else if(info.getPosition() == 8 || info.getPosition() == 9)
					{
						parser.parsePubDates(info, spinner_value);
					}
					else if(info.getPosition() == 10 || info.getPosition() == 11)
					{
						parser.parseLinks(info, spinner_value);
					}
					else if(info.getPosition() != 30)
					{
						parser.parseEnclosures(info, spinner_value);
					}
				}
				
			}
		}
		
		if (cursor != null) 
		{
			cursor.close();
		}
		
		// 15분 후 다시 실행
		handler.sendEmptyMessageDelayed(0, (15 * 60 * 1000));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Drops the pending cycle.
        destroyed = true;
        // The null token removes every queued message and callback, whatever its what value.
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
		if (cursor != null) 
		{
			cursor.close();
		}
    }
}
