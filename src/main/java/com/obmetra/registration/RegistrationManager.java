/*
 * Holds whether this install counts as registered and gathers the app and device facts that
 * registration relies on. One process-wide instance is made on the first getSingleton call and
 * loads RegistrationSettings once. isRegistered combines that stored flag with a static override
 * that setFailedDoubleCheck can raise at any time. The static helpers read the package manager and
 * Build fields directly and keep no state of their own, except getDeviceInstanceId, which reloads
 * the settings so that a static field is filled before it reads it.
 */
package com.obmetra.registration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obmetra.jsputils.EncodingUtils;

/**
 * Registration state of this install (kept in RegistrationSettings), the device and app
 * identification sent to the licence server, and the checks that refuse emulators and debug
 * builds.
 */
public class RegistrationManager
{
	public static final String LOG_TAG = RegistrationManager.class.getSimpleName();

	/** Record mode fetches frames only while this is set. */
	public static boolean _rec = true;

	/**
	 * Static, so it overrides the stored flag of every instance: once it is set true, isRegistered
	 * returns false until it is set back to false.
	 */
	static boolean _bFailedDoubleCheck;

	static RegistrationManager g_singleton;

	RegistrationSettings _settings;

	RegistrationManager(Context context)
	{
		_settings = RegistrationSettings.loadSharedPreferences(context);
	}

	public static synchronized RegistrationManager getSingleton(Context context)
	{
		// The instance is made under the class lock and only once. It keeps the application
		// context rather than the caller's, so a short-lived screen passed in is not held for the
		// life of the process.
		if (g_singleton == null)
			g_singleton = new RegistrationManager(context.getApplicationContext());
		return g_singleton;
	}

	/** Registered only by a key the licence server confirmed, and not since revoked by a failed double check. */
	public boolean isRegistered()
	{
		return _settings.getRegistered() && !_bFailedDoubleCheck;
	}

	RegistrationSettings getSettings()
	{
		return _settings;
	}

	public static void setFailedDoubleCheck(boolean value)
	{
		_bFailedDoubleCheck = value;
	}

	/** The user name and password of the licence server. */
	public static String getRegKeyU()
	{
		return EncodingUtils.decodeVar("");
	}

	public static String getRegKeyP()
	{
		return EncodingUtils.decodeVar("");
	}

	/** The MD5 of the app's signing certificate, in hex. */
	public static String getC(Context context)
	{
		String output = "";
		try
		{
			// GET_SIGNATURES is what fills pi.signatures. Only the first signature is hashed, and
			// an app with no signature, or whose package cannot be found, gets the empty string.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (pi.signatures != null && pi.signatures.length > 0)
				output = EncodingUtils.md5EncodeHex(pi.signatures[0].toCharsString());
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return output;
	}

	/** The device's ANDROID_ID, as RegistrationSettings ties its backup to it. */
	public static String getDeviceInstanceId(Context context)
	{
		// The loaded settings are discarded. Only the static _strAndroidId is read afterwards, so
		// the result is whatever that load leaves in the field.
		RegistrationSettings.loadSharedPreferences(context);
		return RegistrationSettings._strAndroidId;
	}

	public static boolean isInstalledFromMarket(Context context)
	{
		String strInstaller = null;
		try
		{
			PackageManager pm = context.getPackageManager();
			// getInstallSourceInfo exists from API 30, and older devices need
			// getInstallerPackageName. If the package is not found, strInstaller stays null and
			// the check below gives false.
			if (Build.VERSION.SDK_INT >= 30)
				strInstaller = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
			else
				strInstaller = pm.getInstallerPackageName(context.getPackageName());
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return "com.android.vending".equals(strInstaller);
	}

	/** The Android SDK's emulator images, told by their build fingerprint, model or product. */
	public static boolean isEmulator(Context context)
	{
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || "sdk".equals(Build.PRODUCT)
				|| "google_sdk".equals(Build.PRODUCT) || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
	}

	public static boolean isDebugBuild(Context context)
	{
		// FLAG_DEBUGGABLE reflects the manifest's debuggable attribute, which debug builds turn
		// on.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
