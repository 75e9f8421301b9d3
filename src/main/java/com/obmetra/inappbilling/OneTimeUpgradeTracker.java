/*
 * Keeps two flags in one process-wide instance. They are read from private preferences on first
 * use and written back only by saveToPreferences; the setters change memory alone. The log methods
 * write to logcat under the class tag.
 */
package com.obmetra.inappbilling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Whether the one-time upgrade was bought, kept in preferences; only a purchase the billing
 * service reports sets it.
 */
public class OneTimeUpgradeTracker
{
	static final String TAG = OneTimeUpgradeTracker.class.getSimpleName();

	static final String PREFS_NAME = "OneTimeUpgrade";
	static final String KEY_UPGRADED = "upgraded";
	static final String KEY_DATABASE_RESTORED = "databaseRestored";

	static OneTimeUpgradeTracker g_singleton;

	boolean _bUpgraded;
	boolean _bDatabaseRestored;

	/**
	 * Synchronized so two threads cannot build two instances; after the first call the context
	 * argument is not used.
	 */
	public static synchronized OneTimeUpgradeTracker getSingleton(Context context)
	{
		if (g_singleton == null)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			g_singleton = new OneTimeUpgradeTracker();
			g_singleton._bUpgraded = prefs.getBoolean(KEY_UPGRADED, false);
			g_singleton._bDatabaseRestored = prefs.getBoolean(KEY_DATABASE_RESTORED, false);
		}
		return g_singleton;
	}

	public boolean isUpgraded()
	{
		return _bUpgraded;
	}

	public void setUpgraded(boolean value)
	{
		_bUpgraded = value;
	}

	public void setInAppBillingDatabaseRestored(boolean value)
	{
		_bDatabaseRestored = value;
	}

	public void saveToPreferences(Context context)
	{
		// commit writes both flags together and blocks until the write finishes.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(KEY_UPGRADED, _bUpgraded)
			.putBoolean(KEY_DATABASE_RESTORED, _bDatabaseRestored)
			.commit();
	}

	public static void logProductActivity(String strProductId, String strMessage)
	{
		Log.i(TAG, strProductId + ": " + strMessage);
	}

	public static void logActivity(String strMessage)
	{
		Log.i(TAG, strMessage);
	}
}
