/*
 * Builds the list of downloaded episodes from the DOWNLOADED table and joins each row with its
 * saved play position and flag from the TIMER table. The constructor calls loadDownloads at once.
 * Each row passes through loadPlayState, which inserts a default TIMER row when none exists. It
 * then passes through removeIfMissing, which deletes the DOWNLOADED row when its file is no longer
 * on storage. The helpers use the database field that loadDownloads opens and closes, so they only
 * work while that call is running.
 */
package com.dorretra.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorretra.db.PodcastDatabaseHelper;
import com.dorretra.model.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadRepository {
	private Context context;
	private List<DownloadInfo>  downloads = new ArrayList<DownloadInfo>();
	private PodcastDatabaseHelper databaseHelper = null;
	private SQLiteDatabase database = null;
	private ContentValues values = null; 	
	private Cursor cursor = null;
	
	public DownloadRepository(Context context) {
		this.context = context;
		loadDownloads();
	}
	
	/**
	 * Looks up TIMER by the episode's artist and name. On a match, the first row gives the
	 * position and the flag, and a null flag is read as "N". With no match, a row with position 0
	 * and flag "N" is inserted and the position is set to 0.
	 */
	private DownloadInfo loadPlayState(DownloadInfo info) {
		cursor = database.rawQuery("select timer ,playflag from TIMER where podtitle =? and filetitle =?",
				new String[] { String.valueOf(info.getArtist()), String.valueOf(info.getName()) }); 					 	
		if(cursor.getCount() >= 1){							 			 
			cursor.moveToNext(); 
			info.setPosition(cursor.getInt(0));
			if(cursor.getString(1) == null) {
				info.setFlag("N");
			} else {
				info.setFlag(cursor.getString(1));
			} 
		} else {			
			values = new ContentValues();
			values.put("podtitle", info.getArtist());
			values.put("filetitle", info.getName());
			values.put("TIMER", 0);
			values.put("playflag", "N"); 
			database.insert("TIMER", null, values); 
			info.setPosition(0);
		}  
		if(cursor != null) cursor.close();
		return info;
	} 
	
	private boolean removeIfMissing(SQLiteDatabase database, DownloadInfo info) {
		boolean result = true; 
		// The album field holds the fileposition column, which is used here as a file path. When
		// that file is missing, its DOWNLOADED row is deleted and false tells the caller to leave
		// the entry out.
		File file = new File(info.getAlbum());  				 					
		if(!file.exists()) {
			database.execSQL("DELETE from DOWNLOADED WHERE podtitle =? and filetitle =?",
					new Object[] { String.valueOf(info.getArtist()), String.valueOf(info.getName()) });
			result = false;
		}
		return result;
	}
	
	/**
	 * Reverses the stored list in place on every call, so two calls in a row return the same list
	 * object in opposite orders.
	 */
	public List<DownloadInfo> getDownloads() {
		Collections.reverse(downloads);
		return downloads;
	}
	
	public void loadDownloads() {
		
		try {  
			// A fresh list means that calling this again replaces the earlier entries instead of
			// appending to them.
			downloads = new ArrayList<DownloadInfo>();
			databaseHelper = new PodcastDatabaseHelper(context);			
			database = databaseHelper.getWritableDatabase();  
			Cursor cursor = database.rawQuery("select podtitle, filetitle,fileposition, podcastimg, podcastxml from DOWNLOADED",  null);
			while(cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.setArtist(cursor.getString(0));
				info.setName(cursor.getString(1));				
				// The fileposition column fills both album and cover URL; podcastimg goes to
				// lyrics and podcastxml goes to status.
				info.setAlbum(cursor.getString(2));
				info.setCoverUrl(cursor.getString(2));
				info.setLyrics(cursor.getString(3));
				info.setStatus(cursor.getString(4));
				info.setDuration(1);
				info = loadPlayState(info);
				if(removeIfMissing(database, info)) {
					downloads.add(info);
				}
			}
			 
			if(cursor != null) cursor.close();
			if(databaseHelper != null) databaseHelper.close();
			if(database != null) database.close();
		} catch (Exception e) {
			// Any database error is printed, and the list keeps the rows already added before the
			// error.
			e.printStackTrace();
		}
		
	}
}
