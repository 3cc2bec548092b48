/*
 * Filters out repeated push messages by remembering recent message IDs in the pushfilter table.
 * isSameMessageID is the only public method: it scans all stored IDs and returns true on a match.
 * Otherwise it records the new ID, first trimming the ten oldest rows once the table holds
 * Extra.DBInfo.PUSHFILTERDB_DATA_MAX rows. Each call opens and closes the database, and
 * synchronization makes the check and insert one step per handler instance.
 */
package com.samsung.android.rlc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.Log;

public class PushFilterDBHandler
{
	PushFilterDBOpenHelper helper;
	private static final String TAG = PushFilterDBHandler.class.getName();

	private void close(SQLiteDatabase db)
	{
		db.close();
		return;
	}

	public PushFilterDBHandler(Context pContext)
	{
		helper = new PushFilterDBOpenHelper(pContext);
	}

	/**
	 * isSameMessageID always passes 0 for time.
	 */
	private boolean insert(int time, String messageid, SQLiteDatabase db)
	{
		boolean bSuccess = false;
		try
		{
			db.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("time", time);
			values.put("messageid", messageid);

			db.insert("pushfilter", null, values);

			db.setTransactionSuccessful();
			bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "DB insert fail");
			bSuccess = false;
		}
		finally
		{
			db.endTransaction();
		}

		return bSuccess;
	}

	// Removes the 10 oldest entries
	private boolean messageidDBDelete(SQLiteDatabase db)
	{
		boolean bSuccess = false;
		try
		{
			db.beginTransaction();
			// The lowest _id values are the oldest rows because AUTOINCREMENT ids only grow; the
			// derived table A just wraps that subquery.
			db.execSQL("DELETE FROM pushfilter WHERE _id IN (SELECT * FROM((SELECT _id FROM pushfilter ORDER BY _id ASC LIMIT 10 )) AS A)");
			db.setTransactionSuccessful();
			bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "DB delete fail");
			bSuccess = false;
		}
		finally
		{
			db.endTransaction();
		}

		return bSuccess;
	}

	/**
	 * Returns an open cursor over every row, which the caller must close.
	 */
	private Cursor select(SQLiteDatabase db)
	{
		Cursor cursor = null;
		cursor = db.query("pushfilter", null, null, null, null, null, null);
		return cursor;
	}

	/**
	 * client only labels log lines. A null messageID throws on the first stored row, and the outer
	 * catch swallows it so false is returned.
	 */
	public synchronized boolean isSameMessageID(String messageID, String client)
	{

		Cursor cursor = null;
		SQLiteDatabase db = null;
		boolean bCheckFlag = false;

		try
		{
			db = helper.getWritableDatabase();
			if (db != null)
			{
				cursor = select(db);
			}

			if (cursor == null)
			{
				Log.w(TAG, "[" + client + "]PushFilter DB STATE : CURSOR IS NULL!");
				bCheckFlag = false;
			}
			else
			{
				Log.d(TAG, "[" + client + "]PushFilter DB STATE : Total Data count. Remind " + cursor.getCount()
						+ " data");

				int index = cursor.getColumnIndex("messageid");

				bCheckFlag = false;
				Log.v(TAG, "[" + client + "]PushFilter DB STATE : Recived MessageID Value -> " + messageID);
				Log.d(TAG, "[" + client + "]PushFilter DB STATE : Comparing MessageID in DataBase ");

				while (cursor.moveToNext())
				{
					String TempmessageID = cursor.getString(index);
					if (messageID.equals(TempmessageID))
					{
						bCheckFlag = true;
						break;
					}
				}

				if (bCheckFlag)
				{
					Log.d(TAG, "[" + client + "]PushFilter DB STATE : Already saved same data in DB.");

				}
				else
				{
					Log.d(TAG, "[" + client + "]PushFilter DB STATE : No saved same data in DB");

				}

				if (!bCheckFlag)
				{
					// The count is taken before the insert. With PUSHFILTERDB_DATA_MAX rows
					// present, ten are dropped and one is added, which leaves
					// PUSHFILTERDB_DATA_MAX minus 9.
					if (cursor.getCount() >= Extra.DBInfo.PUSHFILTERDB_DATA_MAX)
					{
						Log.d(TAG, "[" + client + "]PushFilter DB STATE : DB IS FULL! Delete start");
						boolean bDeleteStatus = messageidDBDelete(db);
						if (bDeleteStatus)
						{
							Log.d(TAG, "[" + client + "]PushFilter DB STATE : Delete success");
						}
						else
						{
							Log.w(TAG, "[" + client + "]PushFilter DB STATE : Delete fail");
						}
					}

					Log.d(TAG, "[" + client + "]PushFilter DB STATE : Saving new data into DB");
					// Runs whether or not the trim succeeded.
					boolean bInsertStatus = insert(0, messageID, db);
					if (bInsertStatus)
					{
						Log.d(TAG, "[" + client + "]PushFilter DB STATE : Save Success into DB");
					}
					else
					{
						Log.w(TAG, "[" + client + "]PushFilter DB STATE : Save Fail into DB");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing has its own try, so a close failure is only logged and the computed result
			// is still returned.
			try
			{
				if (cursor != null)
				{
					cursor.close();
				}
				if (db != null)
				{
					close(db);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.w(TAG, "DB CLOSE FAIL");
			}
		}

		return bCheckFlag;
	}
}
