/*
 * Creates pushfilter.db with one pushfilter table holding an autoincrement _id, an integer time,
 * the messageid text and a savetime date default. An upgrade from an older version drops the table
 * and recreates it empty, discarding every remembered ID.
 */
package com.samsung.android.rlc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.rlc.util.Log;

public class PushFilterDBOpenHelper extends SQLiteOpenHelper
{

	private static final String TAG = "PCWCLIENTTRACE_PushFilterDBOpenHelper";

	static String name = "pushfilter.db";
	static SQLiteDatabase.CursorFactory factory = null;
	static int version = 2;

	public PushFilterDBOpenHelper(Context context)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("CREATE TABLE pushfilter ( _id INTEGER PRIMARY KEY autoincrement, time INTEGER , messageid TEXT,savetime DATETIME DEFAULT (date('now')))");
		}
		catch (Exception e)
		{
			Log.d(TAG, "Create DB FAIL");
			e.printStackTrace();
		}
		return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS pushfilter");

		onCreate(db);
	}

}
