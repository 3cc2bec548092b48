/*
 * Stores push registration records and simple key/value preferences in the two tables that
 * MGRegDBOpenHelper creates. Callers reach it through getInstance, which builds one shared handler
 * and helper on first use. For rmmreg, updateRegStatus reads the current pushreg through select
 * and then either inserts a full row or rewrites pushreg on the matching rows; isRegistered and
 * getDeliveryURL read single columns back. For rmmpref, insertValue, updateValue and getValue keep
 * one value per key, and each write runs in its own transaction.
 */
package com.samsung.android.rlc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.samsung.android.rlc.util.Log;

public class MGRegDBHandler
{
	private static final String TAG = MGRegDBHandler.class.getName();
	MGRegDBOpenHelper helper;

	private void close(SQLiteDatabase db)
	{
		db.close();
		return;
	}

	static MGRegDBHandler mInstance = null;
	/**
	 * Created lazily on the first call; later calls ignore pContext and return the same instance.
	 */
	public static MGRegDBHandler getInstance(Context pContext)
	{
		if (mInstance == null)
		{
			mInstance = new MGRegDBHandler(pContext);
		}
		return mInstance;
	}

	private MGRegDBHandler(Context pContext)
	{
		helper = new MGRegDBOpenHelper(pContext);
	}

	/**
	 * savetime comes from the column default. Any exception is logged and returned as false, and
	 * endTransaction in finally rolls back unless setTransactionSuccessful was reached.
	 */
	private boolean insert(String pushReg, String pushType, String delvURL, SQLiteDatabase db)
	{
		boolean bSuccess = false;
		try
		{
			db.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("pushreg", pushReg);
			values.put("pushtype", pushType);
			values.put("dlvurl", delvURL);

			db.insert("rmmreg", null, values);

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

	/**
	 * Looks the key up first, so each key has at most one row. An existing key is passed to
	 * updateValue, whose result is returned.
	 */
	public synchronized boolean insertValue(String key, String value)
	{
		boolean bSuccess = false;
		SQLiteDatabase db = helper.getWritableDatabase();

		// getValue takes the same instance lock, which this synchronized method already holds, and
		// Java monitors allow that reentry.
		if(getValue(key) == null){
			try
			{
				db.beginTransaction();
				ContentValues values = new ContentValues();

				values.put("key", key);
				values.put("value", value);

				db.insert("rmmpref", null, values);

				db.setTransactionSuccessful();
				bSuccess = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d(TAG, "DB insertValue fail : " + e.toString());
				bSuccess = false;
			}
			finally
			{
				db.endTransaction();
			}
		}else{
			bSuccess = updateValue(key, value);
		}


		return bSuccess;
	}

	/**
	 * Sets value on every rmmpref row with this key, and returns true even when no row matched
	 * because the affected-row count is not checked.
	 */
	public synchronized boolean updateValue(String key, String value)
	{
		boolean bSuccess = false;
		SQLiteDatabase db = helper.getWritableDatabase();

		try
		{
			db.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("value", value);

			db.update("rmmpref", values, "key=?",new String[]{key});

			db.setTransactionSuccessful();
			bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "DB updateValue fail");
			bSuccess = false;
		}
		finally
		{
			db.endTransaction();
		}

		return bSuccess;
	}


	/**
	 * Rewrites only pushreg on every rmmreg row with this pushtype; dlvurl and savetime keep their
	 * old values.
	 */
	private boolean update(String pushReg, String pushType, SQLiteDatabase db)
	{
		boolean bSuccess = false;
		try
		{
			db.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("pushreg", pushReg);

			db.update("rmmreg", values, "pushtype=?",new String[]{pushType});

			db.setTransactionSuccessful();
			bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "DB update fail");
			bSuccess = false;
		}
		finally
		{
			db.endTransaction();
		}

		return bSuccess;
	}

	/**
	 * Scans all rmmreg rows in query order and returns column ColumnTag of the first row whose
	 * pushtype equals pushType, or null when none matches. A null pushType throws inside the try
	 * and so also yields null.
	 */
	private String select(String pushType, SQLiteDatabase db, String ColumnTag)
	{
		String resultValue = null;
		Cursor cursor = db.query("rmmreg", null, null, null, null, null, null);
		try
		{
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String pType =  cursor.getString(cursor.getColumnIndex("pushtype"));
					if (pushType.equals(pType))
					{
						resultValue = cursor.getString(cursor.getColumnIndex(ColumnTag));
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "DB select fail");
			resultValue = null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return resultValue;
	}

	/**
	 * Same linear scan as select, over rmmpref: the value of the first row with a matching key, or
	 * null when it is absent or the lookup throws.
	 */
	public synchronized String getValue(String key)
	{
		String resultValue = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("rmmpref", null, null, null, null, null, null);
		try
		{
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String pType =  cursor.getString(cursor.getColumnIndex("key"));
					if (key.equals(pType))
					{
						resultValue = cursor.getString(cursor.getColumnIndex("value"));
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "DB getValue fail : " + e.toString());
			resultValue = null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return resultValue;
	}



	/**
	 * Despite the name, returns the stored pushreg string itself, or null when no row has this
	 * pushType.
	 */
	public synchronized String isRegistered(String pushType)
	{
		String registrationId = null;

		SQLiteDatabase db = helper.getWritableDatabase();

		if (db != null)
		{
			registrationId = select(pushType, db, "pushreg");

			close(db);
		}

		return registrationId;
	}

	public synchronized String getDeliveryURL(String pushType)
	{
		String deliveryURL = null;

		SQLiteDatabase db = helper.getWritableDatabase();

		if (db != null)
		{
			deliveryURL = select(pushType, db, "dlvurl");

			close(db);
		}

		return deliveryURL;
	}

	public synchronized void updateRegStatus(String pushReg, String pushType, String delvURL)
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		// A row whose pushreg is null or empty counts as absent. For example, the first call for
		// pushType "A" inserts (pushReg, "A", delvURL); a later call with a new pushReg only
		// replaces pushreg and keeps the first dlvurl.
		if (TextUtils.isEmpty(select(pushType, db, "pushreg")))
		{
			Log.d(TAG, "Insert new row");
			insert(pushReg, pushType, delvURL, db);
		}
		else
		{
			Log.d(TAG, "Update row : " + pushType);
			update(pushReg, pushType, db);
		}
	}
}
