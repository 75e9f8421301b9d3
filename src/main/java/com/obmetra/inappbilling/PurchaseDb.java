/*
 * Wraps a SQLite table of orders. The constructor opens the database for writing, updatePurchase
 * upserts one order by its id and then counts that product's purchased orders, and close releases
 * the helper.
 */
package com.obmetra.inappbilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmetra.inappbilling.Constants.PurchaseState;

/**
 * The purchase history: one row per order, and the quantity of a product is the number of its
 * orders in the purchased state.
 */
public class PurchaseDb
{
	static final String DATABASE_NAME = "purchase.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE_HISTORY = "history";

	static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The order id is the primary key, so each order has at most one row.
			db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	DatabaseHelper _helper;
	SQLiteDatabase _db;

	public PurchaseDb(Context context)
	{
		_helper = new DatabaseHelper(context);
		// Opening here creates the table on first use and runs on the caller's thread.
		_db = _helper.getWritableDatabase();
	}

	/** Records the order's state and returns how many orders of the product stand purchased. */
	public synchronized int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime, String developerPayload)
	{
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		// The state is stored by its ordinal, which is what the count below matches against.
		values.put("state", state.ordinal());
		values.put("productId", productId);
		values.put("developerPayload", developerPayload);
		values.put("purchaseTime", purchaseTime);
		// replace inserts or overwrites the row with this _id, so an order reported twice still
		// counts once.
		_db.replace(TABLE_HISTORY, null, values);

		// If orders A and B of this product are purchased, the count is 2, whatever rows other
		// products hold.
		Cursor cursor = _db.rawQuery("SELECT COUNT(*) FROM " + TABLE_HISTORY + " WHERE productId = ? AND state = ?",
				new String[] { productId, Integer.toString(PurchaseState.PURCHASED.ordinal()) });
		int quantity = 0;
		if (cursor.moveToFirst())
			quantity = cursor.getInt(0);
		cursor.close();
		return quantity;
	}

	public void close()
	{
		_helper.close();
	}
}
