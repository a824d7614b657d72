/*
 * Hands out one shared writable database, creating the helper and the database lazily on the first
 * call.
 */
package com.dorretra.lib.base.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorretra.db.PodcastDatabaseHelper;

public class DatabaseManager
{
	private static PodcastDatabaseHelper helper;
	private static SQLiteDatabase database;

	public static SQLiteDatabase getDatabase(Context context)
	{
		// The helper keeps the context from the first call; later contexts are ignored.
		if (helper == null)
			helper = new PodcastDatabaseHelper(context);

		if (database == null)
			database = helper.getWritableDatabase();

		return database;
	}
}
