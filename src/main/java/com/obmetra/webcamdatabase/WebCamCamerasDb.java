/*
 * Stores camera records in one SQLite table and maps them to and from CameraRow. Callers construct
 * it with a Context, call open before any query and close when done. DatabaseHelper creates the
 * table on first use; on upgrade to version 2 it adds the ordinal column and numbers existing rows
 * by name. Reads check WebCamCamerasDbCache first, and only fetchAllRows stores its results there;
 * every write clears the cache. The column order in every projection must match the positional
 * reads in CameraRow.setFromCursor.
 */
package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDb
{
	@SuppressWarnings("unused")
	private static final String							TAG					= WebCamCamerasDb.class.getSimpleName();

	private static final String							DATABASE_TABLE		= "cameras";
	private static final String							DATABASE_NAME		= "datadb";
	/**
	 * Raising this triggers onUpgrade, which acts only when the new version is 2.
	 */
	private static final int							DATABASE_VERSION	= 2;
	/**
	 * name, type and url are not null, so inserting a row where any of them is null fails and
	 * insert returns -1.
	 */
	private static final String							DATABASE_CREATE		= "create table " + DATABASE_TABLE
																					+ "("
																					+ DatabaseIndices.KEY_ROWID
																					+ " integer primary key autoincrement, "
																					+ DatabaseIndices.KEY_NAME
																					+ " text not null,"
																					+ DatabaseIndices.KEY_TYPE
																					+ " text not null,"
																					+ DatabaseIndices.KEY_URL
																					+ " text not null,"
																					+ DatabaseIndices.KEY_USERNAME
																					+ " text,"
																					+ DatabaseIndices.KEY_PASSWORD
																					+ " text,"
																					+ DatabaseIndices.KEY_CAM_INSTANCE
																					+ " text,"
																					+ DatabaseIndices.KEY_ENABLED
																					+ " text,"
																					+ DatabaseIndices.KEY_SET_NAMES
																					+ " text,"
																					+ DatabaseIndices.KEY_BIT_OPTIONS
																					+ " text,"
																					+ DatabaseIndices.KEY_ORDINAL
																					+ " integer" + ");";

	/**
	 * The application context, so the object holds no activity.
	 */
	private final Context								mCtx;

	private DatabaseHelper								mDbHelper;
	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase								mDb;

	/**
	 * Physical column names; the extraN columns hold the fields their constant names give.
	 */
	private static class DatabaseIndices
	{
		public static final String						KEY_ROWID			= "_id";
		public static final String						KEY_NAME			= "name";
		public static final String						KEY_TYPE			= "type";
		public static final String						KEY_URL				= "url";
		public static final String						KEY_USERNAME		= "username";
		public static final String						KEY_PASSWORD		= "password";
		public static final String						KEY_CAM_INSTANCE	= "extra1";
		public static final String						KEY_ENABLED			= "extra2";
		public static final String						KEY_SET_NAMES		= "extra3";
		public static final String						KEY_BIT_OPTIONS		= "extra4";
		public static final String						KEY_ORDINAL			= "ordinal";
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only the target version is checked; ordinals are then filled from the alphabetical
			// order of names.
			if (newVersion == 2)
			{
				db.execSQL("alter table " + DATABASE_TABLE + " add " + DatabaseIndices.KEY_ORDINAL + " integer");
				// Uses the db passed to onUpgrade, since no instance field is set while
				// getWritableDatabase runs.
				orderRowsByName(db);
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public WebCamCamerasDb(Context ctx)
	{
		// Nothing is opened here; open must be called before any other method.
		this.mCtx = ctx.getApplicationContext();
	}

	/**
	 * open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public WebCamCamerasDb open() throws SQLException
	{
		// Each call makes a new helper; getWritableDatabase creates or upgrades the file as
		// needed.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Requires a prior open, since the helper exists only after that.
		mDbHelper.close();
	}

	/**
	 * Create a new row from the given camera row. If the row is successfully
	 * created return the new rowId for that row, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @param row
	 *            CameraRow to add
	 * @return rowId or -1 if failed
	 */
	public long createRow(CameraRow row)
	{
		// Cleared before the write, so no cached list can outlive the change.
		WebCamCamerasDbCache.clearCache();

		// The row's own ordinal is stored, which is 0 for a new CameraRow.
		ContentValues initialValues = row.createContentValues();

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the row with the given rowId
	 * 
	 * @param rowId
	 *            id of row to delete
	 */
	public void deleteRow(long rowId)
	{
		WebCamCamerasDbCache.clearCache();

		// rowId is a long, placed directly into the where clause.
		mDb.delete(DATABASE_TABLE, DatabaseIndices.KEY_ROWID + "=" + rowId, null);
	}

	/**
	 * Delete all rows
	 */
	public void deleteAll()
	{
		WebCamCamerasDbCache.clearCache();

		mDb.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * Return the list of all rows in the database, ordered by ordinal
	 * 
	 * @param bEnabledOnly
	 *            only return enabled rows
	 * @return list of rows
	 */
	public List<CameraRow> fetchAllRows(boolean bEnabledOnly)
	{
		// A non-null cached list for this flag is returned without a query.
		List<CameraRow> output = WebCamCamerasDbCache.fetchAllRows(bEnabledOnly);
		if (output != null)
		{
			return output;
		}

		ArrayList<CameraRow> ret = new ArrayList<CameraRow>();

		Cursor c = null;
		try
		{
			c = mDb.query(DATABASE_TABLE, new String[] {
					DatabaseIndices.KEY_ROWID,
					DatabaseIndices.KEY_NAME,
					DatabaseIndices.KEY_TYPE,
					DatabaseIndices.KEY_URL,
					DatabaseIndices.KEY_USERNAME,
					DatabaseIndices.KEY_PASSWORD,
					DatabaseIndices.KEY_CAM_INSTANCE,
					DatabaseIndices.KEY_ENABLED,
					DatabaseIndices.KEY_SET_NAMES,
					DatabaseIndices.KEY_BIT_OPTIONS,
					DatabaseIndices.KEY_ORDINAL
			}, null, null, null, null, DatabaseIndices.KEY_ORDINAL);
			// The loop is driven by the count, starting from the first row.
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				CameraRow row = new CameraRow();
				row.setFromCursor(c);

				if (!bEnabledOnly)
				{
					ret.add(row);
				}
				else
				{
					// Null counts as enabled; otherwise parseBoolean decides, so only "true" in
					// any letter case passes.
					boolean bIsEnabled = row.enabled == null || Boolean.parseBoolean(row.enabled);
					if (bIsEnabled)
					{
						ret.add(row);
					}
				}

				c.moveToNext();
			}
		}
		catch (SQLException sqle)
		{
			// On a query failure, whatever was gathered so far is still cached and returned.
			Log.e("Exception on query", sqle.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		// Stored per flag value, so enabled-only and full lists are cached apart.
		WebCamCamerasDbCache.setFetchAllRows(bEnabledOnly, ret);

		return ret;
	}

	/**
	 * Bypasses the cache; the caller must close the returned cursor.
	 */
	public Cursor fetchAllCursor()
	{
		return mDb.query(DATABASE_TABLE, new String[] {
				DatabaseIndices.KEY_ROWID,
				DatabaseIndices.KEY_NAME,
				DatabaseIndices.KEY_TYPE,
				DatabaseIndices.KEY_URL,
				DatabaseIndices.KEY_USERNAME,
				DatabaseIndices.KEY_PASSWORD,
				DatabaseIndices.KEY_CAM_INSTANCE,
				DatabaseIndices.KEY_ENABLED,
				DatabaseIndices.KEY_SET_NAMES,
				DatabaseIndices.KEY_BIT_OPTIONS,
				DatabaseIndices.KEY_ORDINAL
		}, null, null, null, null, DatabaseIndices.KEY_ORDINAL);
	}

	/**
	 * Unlike fetchAllCursor, no order is requested.
	 */
	public Cursor fetchAllEnabledCursor()
	{
		return mDb.query(DATABASE_TABLE, new String[] {
				DatabaseIndices.KEY_ROWID,
				DatabaseIndices.KEY_NAME,
				DatabaseIndices.KEY_TYPE,
				DatabaseIndices.KEY_URL,
				DatabaseIndices.KEY_USERNAME,
				DatabaseIndices.KEY_PASSWORD,
				DatabaseIndices.KEY_CAM_INSTANCE,
				DatabaseIndices.KEY_ENABLED,
				DatabaseIndices.KEY_SET_NAMES,
				DatabaseIndices.KEY_BIT_OPTIONS,
				DatabaseIndices.KEY_ORDINAL
		}, DatabaseIndices.KEY_ENABLED + " is null or " + DatabaseIndices.KEY_ENABLED + "='true'", null, null, null,
		null);
	}

	/**
	 * Return a CameraRow based on the rowId
	 * 
	 * @param rowId
	 *            id of row to retrieve
	 * @return CameraRow with that rowid, or a row with _id -1 if not found
	 */
	public CameraRow fetchRow(long rowId)
	{
		// Lookup only; rows read from the database here are not stored in the cache.
		CameraRow output = WebCamCamerasDbCache.fetchRow(rowId);
		if (output != null)
		{
			return output;
		}

		CameraRow row = new CameraRow();
		Cursor c = mDb.query(true, DATABASE_TABLE, new String[] {
				DatabaseIndices.KEY_ROWID,
				DatabaseIndices.KEY_NAME,
				DatabaseIndices.KEY_TYPE,
				DatabaseIndices.KEY_URL,
				DatabaseIndices.KEY_USERNAME,
				DatabaseIndices.KEY_PASSWORD,
				DatabaseIndices.KEY_CAM_INSTANCE,
				DatabaseIndices.KEY_ENABLED,
				DatabaseIndices.KEY_SET_NAMES,
				DatabaseIndices.KEY_BIT_OPTIONS,
				DatabaseIndices.KEY_ORDINAL
		}, DatabaseIndices.KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			row.setFromCursor(c);
		}
		else
		{
			// A missing row is signalled by _id -1 rather than null; the other fields keep their
			// defaults.
			row._id = -1;
		}
		c.close();

		return row;
	}

	/**
	 * Return a CameraRow based on the camera name
	 * 
	 * @param cameraName
	 *            name of the camera to retrieve
	 * @return CameraRow with that name, or null if not found
	 */
	public CameraRow fetchRowByCameraName(String cameraName)
	{
		// Returns null when no row matches, unlike fetchRow.
		CameraRow output = WebCamCamerasDbCache.fetchRowByCameraName(cameraName);
		if (output != null)
		{
			return output;
		}

		CameraRow row = null;
		// sqlEscapeString quotes the name, so quotes inside it cannot break the where clause; if
		// several rows share a name, only the first returned is used.
		Cursor c = mDb.query(true, DATABASE_TABLE, new String[] {
				DatabaseIndices.KEY_ROWID,
				DatabaseIndices.KEY_NAME,
				DatabaseIndices.KEY_TYPE,
				DatabaseIndices.KEY_URL,
				DatabaseIndices.KEY_USERNAME,
				DatabaseIndices.KEY_PASSWORD,
				DatabaseIndices.KEY_CAM_INSTANCE,
				DatabaseIndices.KEY_ENABLED,
				DatabaseIndices.KEY_SET_NAMES,
				DatabaseIndices.KEY_BIT_OPTIONS,
				DatabaseIndices.KEY_ORDINAL
		}, DatabaseIndices.KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(cameraName), null, null, null, null, null);
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			row = new CameraRow();
			row.setFromCursor(c);
		}
		c.close();

		return row;
	}

	/**
	 * Update the row using the details provided. The row to be updated is
	 * specified by the row's _id
	 * 
	 * @param row
	 *            to update
	 */
	public void updateRow(CameraRow row)
	{
		// Cleared first for the same reason as in createRow.
		WebCamCamerasDbCache.clearCache();

		ContentValues args = row.createContentValues();

		// Every column is overwritten from the row, ordinal included.
		mDb.update(DATABASE_TABLE, args, DatabaseIndices.KEY_ROWID + "=" + row._id, null);
	}

	/**
	 * Static so the upgrade can run it on the database it receives. Ordinals run from 0 to n-1 in
	 * name order; for example Garage, Attic and Yard get Attic 0, Garage 1 and Yard 2.
	 */
	static void orderRowsByName(SQLiteDatabase db)
	{
		WebCamCamerasDbCache.clearCache();

		Cursor c = null;
		try
		{
			c = db.query(DATABASE_TABLE, new String[] {
					DatabaseIndices.KEY_ROWID,
					DatabaseIndices.KEY_NAME
			}, null, null, null, null, DatabaseIndices.KEY_NAME);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				// Only integers are built into this statement.
				int _id = c.getInt(0);
				String strSql = "update " + DATABASE_TABLE + " set " + DatabaseIndices.KEY_ORDINAL + "=" + i
						+ " where " + DatabaseIndices.KEY_ROWID + "=" + _id;
				db.execSQL(strSql);
				c.moveToNext();
			}
		}
		catch (SQLException sqle)
		{
			Log.e("Exception on query", sqle.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * The aggregate query yields one row even for an empty table, with a NULL max; the -1 default
	 * applies only if no row comes back.
	 */
	public int getMaxOrdinal()
	{
		int output = -1;
		Cursor c = mDb.query(DATABASE_TABLE, new String[] {
				"max(" + DatabaseIndices.KEY_ORDINAL + ")"
		}, null, null, null, null, null);
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			output = c.getInt(0);
		}
		c.close();
		return output;
	}
}
