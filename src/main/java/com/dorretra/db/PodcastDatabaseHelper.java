/*
 * Defines the SQLite schema for the app's podcast data, kept in rat_poison.db at version 14.
 * onCreate builds every table for a new database. onUpgrade applies, in ascending order, each step
 * whose threshold is at or above the stored version.
 */
package com.dorretra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PodcastDatabaseHelper extends SQLiteOpenHelper {

	public PodcastDatabaseHelper(Context context) {
		// Raising this version makes SQLiteOpenHelper call onUpgrade on existing databases,
		// passing their old version.
		super(context, "rat_poison.db", null, 14);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// A failing statement stops the remaining CREATE TABLE calls and is only logged.
		try{
			db.execSQL("CREATE TABLE TIMER (podtitle TEXT, filetitle TEXT, timer INTEGER, downym TEXT, playflag TEXT);");
			db.execSQL("CREATE TABLE PROPERTY (NAME_PROPERTY TEXT, VALUE_PROPERTY TEXT);");
			// donation_url and sort_value are created here directly, while onUpgrade adds them by
			// ALTER for older databases.
			db.execSQL("CREATE TABLE RSSLIST (rsstitle TEXT, rsssubtitle TEXT, addr TEXT, typerss TEXT, reverse INTEGER, videotype TEXT, column1 TEXT, column2 TEXT, columns3 TEXT, donation_url TEXT, sort_value TEXT);");
			// 방송리스트 db
			db.execSQL("CREATE TABLE FIXEDLIST (title TEXT, url TEXT, subtitle TEXT, streaming TEXT, type TEXT, " +
					"video TEXT, reverse TEXT, title_icon TEXT, icon_string1 TEXT,icon_string2 TEXT," +
					"icon_string3 TEXT,icon1 TEXT,icon2 TEXT,icon3 TEXT,icon4 TEXT,bicon1 TEXT," +
					"bicon2 TEXT, bicon3 TEXT,bicon4 TEXT,aicon1 TEXT,aicon2 TEXT,aicon3 TEXT,aicon4 TEXT,donation_url);");
			db.execSQL("CREATE TABLE NEWEPISODECHEKER (podtitle TEXT, episodetitle TEXT);");
			db.execSQL("CREATE TABLE DOWNLOADED (podtitle TEXT, filetitle TEXT, fileposition TEXT, podcastimg TEXT, podcastxml TEXT);");
			// 라디오리스트 DB
			db.execSQL("CREATE TABLE RADIOLIST (podtitle TEXT, episodetitle TEXT,  category TEXT, reverse TEXT);");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The checks are cumulative, not else-if. A database at version 9 runs the steps for 9,
		// 10, 11, 12 and 13 in turn, adding donation_url and sort_value and creating
		// NEWEPISODECHEKER, DOWNLOADED and RADIOLIST.
		if(oldVersion <= 7)
		{
			db.execSQL("ALTER TABLE TIMER ADD COLUMN playflag TEXT");
		}
		if(oldVersion <= 8){
			db.execSQL("CREATE TABLE FIXEDLIST (title TEXT, url TEXT, subtitle TEXT, streaming TEXT, type TEXT, " +
					"video TEXT, reverse TEXT, title_icon TEXT, icon_string1 TEXT,icon_string2 TEXT," +
					"icon_string3 TEXT,icon1 TEXT,icon2 TEXT,icon3 TEXT,icon4 TEXT,bicon1 TEXT,bicon2 TEXT," +
					" bicon3 TEXT,bicon4 TEXT,aicon1 TEXT,aicon2 TEXT,aicon3 TEXT,aicon4 TEXT);");
		}
		// FIXEDLIST must already exist when donation_url is added to it; the step above creates it
		// for versions up to 8.
		if(oldVersion <= 9)
		{
			db.execSQL("ALTER TABLE RSSLIST ADD COLUMN donation_url TEXT");
			db.execSQL("ALTER TABLE FIXEDLIST ADD COLUMN donation_url TEXT");
		}
		if(oldVersion <= 10)
		{
			db.execSQL("CREATE TABLE NEWEPISODECHEKER (podtitle TEXT, episodetitle TEXT);");
		}
		if(oldVersion <= 11)
		{
			db.execSQL("CREATE TABLE DOWNLOADED (podtitle TEXT, filetitle TEXT, fileposition TEXT, podcastimg TEXT, podcastxml TEXT);");
		}
		if(oldVersion <= 12)
		{
			db.execSQL("ALTER TABLE RSSLIST ADD COLUMN sort_value TEXT");
		}
		if(oldVersion <= 13)
		{
			db.execSQL("CREATE TABLE RADIOLIST (podtitle TEXT, episodetitle TEXT, category TEXT, reverse TEXT);");
		}
	}

}
