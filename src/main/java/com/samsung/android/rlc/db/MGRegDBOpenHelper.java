/*
 * Creates and versions the database file behind MGRegDBHandler, which holds the rmmreg
 * registration table and the rmmpref key/value table. SQLiteOpenHelper calls onCreate on first
 * open and onUpgrade when the stored version is below 2.
 */
package com.samsung.android.rlc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.rlc.util.Log;

public class MGRegDBOpenHelper extends SQLiteOpenHelper
{

	private static final String TAG = MGRegDBOpenHelper.class.getName().toString();
	static String name = "rmmreg.db";
	static SQLiteDatabase.CursorFactory factory = null;
	static int version = 2;

	public MGRegDBOpenHelper(Context context)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE rmmreg ( ");
			sb.append("_id INTEGER PRIMARY KEY autoincrement, ");
			sb.append("pushreg TEXT,");
			sb.append("pushtype TEXT,");
			sb.append("dlvurl TEXT,");
			// date('now') gives SQLite's current UTC date, with no time part.
			sb.append("savetime DATETIME DEFAULT (date('now')))");
			db.execSQL(sb.toString());

			StringBuilder sbPref = new StringBuilder();
			sbPref.append("CREATE TABLE rmmpref ( ");
			sbPref.append("_id INTEGER PRIMARY KEY autoincrement, ");
			sbPref.append("key TEXT,");
			sbPref.append("value TEXT,");
			sbPref.append("savetime DATETIME DEFAULT (date('now')))");
			db.execSQL(sbPref.toString());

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
		// Only rmmreg is dropped. In onCreate the rmmpref CREATE then fails on the existing table,
		// the failure is caught and logged, and the stored preferences remain.
		db.execSQL("DROP TABLE IF EXISTS rmmreg");

		onCreate(db);
	}

}
