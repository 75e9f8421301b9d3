/*
 * Keeps a registration state (a flag, a transaction id and a key) in shared preferences and copies
 * it into a properties backup file in app storage, so the state can be restored when the
 * preferences are empty. loadSharedPreferences is the entry point: it first caches the device's
 * Android ID in a static field, then builds an instance whose constructor reloads the state.
 * Reloading reads the preferences and falls back to the backup file only when they hold nothing
 * and the file's stored device instance matches. Setters change memory only, so callers must call
 * saveToSharedPreferences to persist a change. ll is a separate check whose result is cached once.
 */
package com.obmetra.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RegistrationSettings
{
	@SuppressWarnings("unused")
	public static final String									LOG_TAG							= RegistrationSettings.class.getSimpleName();

	private static final String									KEY_REGISTERED					= "registered";
	private static final String									KEY_TRANSACTION_ID				= "transactionId";
	private static final String									KEY_REG_KEY						= "regKey";
	private static final String									KEY_DEVICE_INSTANCE				= "deviceInstance";
	static final String											REG_PREFS_BACKUP_FILENAME		= "RegPrefs2";
	public static final String									REG_PREFS_NAME					= "RegPrefs";

	/**
	 * Cached result of ll; null means the check has not run yet in this process.
	 */
	static Boolean												_bLicensed						= null;
	/**
	 * Shared by every instance and set only by loadSharedPreferences; while it is null the backup
	 * file is neither written nor accepted.
	 */
	static String												_strAndroidId					= null;

	boolean														_bRegistered;
	String														_strTransactionId;
	String														_strRegKey;
	SharedPreferences											_prefs;
	File														_fileBackup;

	/**
	 * Reloads at once, so the fields reflect stored state as soon as construction returns.
	 */
	RegistrationSettings(SharedPreferences prefs, File fileBackup)
	{
		_prefs = prefs;
		_fileBackup = fileBackup;
		reloadSettings();
	}

	public void reloadSettings()
	{
		_bRegistered = _prefs.getBoolean(KEY_REGISTERED, false);
		_strTransactionId = _prefs.getString(KEY_TRANSACTION_ID, null);
		_strRegKey = _prefs.getString(KEY_REG_KEY, null);

		// Any stored value makes the preferences the source of truth; the backup file is read only
		// when all three are empty.
		if (_bRegistered || _strTransactionId != null || _strRegKey != null)
		{
			if (_bRegistered)
			{
				// Registered but with no backup yet: saving again also writes the backup file,
				// provided the Android ID is known.
				if (!_fileBackup.exists())
				{
					saveToSharedPreferences();
				}
			}
		}
		else
		{
			if (_fileBackup.exists())
			{
				FileInputStream is = null;
				// Any read or parse failure is swallowed and leaves the empty values from the
				// preferences in place.
				try
				{
					is = new FileInputStream(_fileBackup);
					Properties props = new Properties();
					props.load(is);

					// Closed early and set to null, so the close in finally has nothing more to
					// do.
					CloseUtils.close(is);
					is = null;

					String strAndroidId = EncodingUtils.decodeVar(props.getProperty(KEY_DEVICE_INSTANCE));
					// The backup is accepted only if it was written on this device; a file with a
					// different or missing instance is ignored.
					if (strAndroidId != null && strAndroidId.equals(_strAndroidId))
					{
						// A missing or unparseable value falls back to false.
						_bRegistered = StringUtils.toBoolean(props.getProperty(KEY_REGISTERED), Boolean.valueOf(false));
						_strTransactionId = props.getProperty(KEY_TRANSACTION_ID);
						_strRegKey = props.getProperty(KEY_REG_KEY);

						/* save the settings */
						saveToSharedPreferences();
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					CloseUtils.close(is); // if not already closed
				}
			}
		}

	}
	
	public static RegistrationSettings loadSharedPreferences(Context context)
	{
		if (_strAndroidId == null)
		{
			// Read once per process and reused by later instances.
			_strAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		File fileBackup = context.getFileStreamPath(REG_PREFS_BACKUP_FILENAME);
		// The preferences file is named after the class's simple name, not REG_PREFS_NAME.
		SharedPreferences prefs = context.getSharedPreferences(RegistrationSettings.class.getSimpleName(), 0);
		RegistrationSettings output = new RegistrationSettings(prefs, fileBackup);
		return output;
	}

	public boolean getRegistered()
	{
		return _bRegistered;
	}

	/**
	 * Memory only; call saveToSharedPreferences to persist.
	 */
	public void setRegistered(boolean value)
	{
		_bRegistered = value;
	}

	public String getTransactionId()
	{
		return _strTransactionId;
	}

	public void setTransactionId(String value)
	{
		_strTransactionId = value;
	}

	public String getRegKey()
	{
		return _strRegKey;
	}

	public void setRegKey(String value)
	{
		_strRegKey = value;
	}

	public void saveToSharedPreferences()
	{
		SharedPreferences.Editor editor = _prefs.edit();
		editor.putBoolean(KEY_REGISTERED, _bRegistered);
		editor.putString(KEY_TRANSACTION_ID, _strTransactionId);
		editor.putString(KEY_REG_KEY, _strRegKey);

		// commit writes synchronously, so the preferences are stored before the backup is
		// attempted.
		editor.commit();

		// Without a device ID the backup is skipped, because reloadSettings could never match it.
		if (_strAndroidId != null)
		{
			FileOutputStream os = null;
			try
			{
				Properties props = new Properties();
				props.put(KEY_REGISTERED, Boolean.toString(_bRegistered));
				// Properties cannot hold null values, so absent ids are left out; on reload
				// getProperty then returns null for them again.
				if (_strTransactionId != null)
				{
					props.put(KEY_TRANSACTION_ID, _strTransactionId);
				}
				if (_strRegKey != null)
				{
					props.put(KEY_REG_KEY, _strRegKey);
				}

				// The same encoding that reloadSettings decodes before it compares the ID.
				props.put(KEY_DEVICE_INSTANCE, EncodingUtils.encodeVar(_strAndroidId));

				os = new FileOutputStream(_fileBackup);
				// Writes with "backup" as the header comment; failures are ignored, so the
				// preferences stay the main copy.
				props.save(os, "backup");
			}
			catch (Exception e)
			{
			}
			finally
			{
				CloseUtils.close(os);
			}
		}
	}


	/* checks once whether the package named by the encoded string is installed */
	public static boolean ll(Context context)
	{
		// The lookup runs only on the first call, and later calls return the cached answer.
		if (_bLicensed == null)
		{
			// Defaults to false, so a NameNotFoundException leaves the cached answer false.
			_bLicensed = false;
			PackageManager pm = context.getPackageManager();
			try
			{
				PackageInfo pi = pm.getPackageInfo(new String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA==")), 0);
				if (pi != null)
				{
					_bLicensed = true;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return _bLicensed;
	}
}
