/*
 * Holds the app's user preferences in memory and copies them to and from one SharedPreferences
 * store under fixed string keys. A caller loads an instance with createFromSharedPreferences or
 * loadFromSharedPreferences, reads and changes fields through the getters and setters, then writes
 * everything back with saveToSharedPreferences. Loading also migrates older data: a webcam-capable
 * camera type stored in the main type key moves to the webcam type, and the app password is
 * decoded. Static helpers report the app version, install validity and whether another package is
 * present, and keep a one-shot start activity that all instances share.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading must happen before saving, because saveToSharedPreferences calls toString on the start
 * activity, which stays null on an instance that was never loaded.
 */
public class Settings
{
	/**
	 * The package name serves as the log tag for the failure logged in getVersionNumber.
	 */
	public static final String TAG = Settings.class.getPackage().getName();

	//-------------------------------------------------------------------------------------
	// Constants
	//-------------------------------------------------------------------------------------
	public static final String SHARED_PREFS_NAME = "SharedPrefs";

	/**
	 * Each key is used by both loadFromSharedPreferences and saveToSharedPreferences, so renaming
	 * one makes existing installs lose that stored value and fall back to its default.
	 */
	private static final String KEY_TYPE = "type";
	private static final String KEY_URL = "url";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_WIDGET_FREQ = "widgetFreq";
	private static final String KEY_LAST_POSITION = "lastPosition";
	private static final String KEY_LAST_SET_NAME = "lastSetName";
	private static final String KEY_SNAPSHOT_DIR = "snapshotDir";
	private static final String KEY_EXPORT_PATHS = "exportPaths";
	private static final String KEY_START_ACTIVITY = "startActivity";
	private static final String KEY_ENABLE_AUTO_SCREEN_ORIENTATION = "enableAutoScreenOrientation";
	private static final String KEY_HIDE_PTZ_MESSAGES = "hidePtzMessages";
	private static final String KEY_AUTO_HIDE_CONTROLS = "autoHideControls";
	private static final String KEY_FORCE_FULL_BRIGHTNESS = "forceFullBrightness";
	private static final String KEY_USER_AGENT = "userAgent";
	private static final String KEY_TYPE_WEBCAM = "typeWebCam";
	private static final String KEY_URL_WEBCAM = "urlWebCam";
	private static final String KEY_LAST_CHANGE_LOG_SEEN = "lastChangeLogSeen";
	private static final String KEY_WIDGET_NAME_LOCATION = "widgetNameLocation";
	private static final String KEY_RECORD_MODE = "recordMode";
	private static final String KEY_APP_PASSWORD = "appPassword";
	private static final String KEY_SHOW_STATUS_BAR_GALLERY = "showStatusBarGallery";
	private static final String KEY_SHOW_STATUS_BAR_MATRIX = "showStatusBarMatrix";
	private static final String KEY_WIDGET_ROAMING = "widgetRoaming";
	private static final String KEY_CONNECT_TIMEOUT_SEC = "connectTimeoutSec";
	private static final String KEY_DIM_DISPLAY_PERCENT = "dimDisplayPercent";
	private static final String KEY_ENABLE_WEBCAMS = "enableWebcams";
	private static final String KEY_AUTO_SEQUENCE_SEC = "autoSequenceSec";
	private static final String KEY_DISABLE_NETWORK_CHECK = "disableNetworkCheck";
	private static final String KEY_CONN_LOSS_SOUND = "connLossSound";
	private static final String KEY_SHOW_CHANGE_LOG = "showChangeLog";
	private static final String KEY_USE_NEWER_QSEE_CODE = "useNewerQseeCode";
	private static final String KEY_SHOW_WIDGET_TIMESTAMP = "showWidgetTimestamp";

	//-------------------------------------------------------------------------------------
	// Public Constants
	//-------------------------------------------------------------------------------------
	static final String DEFAULT_SNAPSHOT_DIR = Environment.getExternalStorageDirectory() + "/IpCamViewer";
	/**
	 * Becomes the webcam type during loading when no webcam type is stored and the main type is
	 * not moved over.
	 */
	public static final String DEFAULT_WEBCAM_TYPE = "Traffic Cams US,VA";
	public static final String LAST_CHANGE_LOG_SEEN_OVERRIDE = "override";

	//-------------------------------------------------------------------------------------
	// Member Variables
	//-------------------------------------------------------------------------------------
	String _strType;
	String _strUrl;
	String _strUsername;
	String _strPassword;
	int _iWidgetFreq;
	int _iLastPosition;
	String _strLastSetName;
	String _strSnapshotDir;
	/**
	 * Paths joined with ", " after each entry, for example "a.jpg, b.jpg, ", and split again in
	 * getExportPaths.
	 */
	String _strExportPaths;
	/**
	 * Holds the stored start view, which is never RECORD_VIEW because setStartActivity ignores
	 * that value.
	 */
	START_ACTIVITY _startActivity;
	boolean _bEnableAutoScreenOrientation;
	boolean _bHidePtzMessages;
	boolean _bAutoHideControls;
	boolean _bForceFullBrightness;
	int _iUserAgent; // browser
	String _strTypeWebCam;
	String _strUrlWebCam;
	/**
	 * A null value here at load time is treated as a new install when the default for
	 * _bUseNewerQseeCode is chosen.
	 */
	String _strLastChangeLogSeen;
	int _iWidgetNameLocation;
	boolean _bRecordMode;
	/**
	 * Kept decoded in memory and passed through EncodingUtils.encodeVar only when saved.
	 */
	String _strAppPassword;
	boolean _bShowStatusBarGallery;
	boolean _bShowStatusBarMatrix;
	boolean _bWidgetRoaming;
	int _iConnectTimeoutSec;
	int _iDimDisplayPercent;
	boolean _bEnableWebcams;
	int _iAutoSequenceSec;
	boolean _bDisableNetworkCheck;
	String _strConnLossSound;
	boolean _bShowChangeLog;
	boolean _bUseNewerQseeCode;
	boolean _bShowWidgetTimestamp;

	//-------------------------------------------------------------------------------------
	// Public Methods
	//-------------------------------------------------------------------------------------
	public void loadFromSharedPreferences(SharedPreferences prefs)
	{
		// A missing type key falls back to this list string, so _strType is only null when the
		// migration below clears it or a setter does.
		_strType = prefs.getString(KEY_TYPE, "IPCAM1, IPCAM2");
		_strUrl = prefs.getString(KEY_URL, null);
		_strUsername = prefs.getString(KEY_USERNAME, null);
		_strPassword = prefs.getString(KEY_PASSWORD, null);
		_iWidgetFreq = prefs.getInt(KEY_WIDGET_FREQ, 300);
		_iLastPosition = prefs.getInt(KEY_LAST_POSITION, 0);
		_strLastSetName = prefs.getString(KEY_LAST_SET_NAME, null);
		_strSnapshotDir = prefs.getString(KEY_SNAPSHOT_DIR, DEFAULT_SNAPSHOT_DIR);
		_strExportPaths = prefs.getString(KEY_EXPORT_PATHS, "");
		_bEnableAutoScreenOrientation = prefs.getBoolean(KEY_ENABLE_AUTO_SCREEN_ORIENTATION, true);
		_bHidePtzMessages = prefs.getBoolean(KEY_HIDE_PTZ_MESSAGES, false);
		_bAutoHideControls = prefs.getBoolean(KEY_AUTO_HIDE_CONTROLS, true);
		_bForceFullBrightness = prefs.getBoolean(KEY_FORCE_FULL_BRIGHTNESS, false);
		_iUserAgent = prefs.getInt(KEY_USER_AGENT, 3);
		_strTypeWebCam = prefs.getString(KEY_TYPE_WEBCAM, null);
		_strUrlWebCam = prefs.getString(KEY_URL_WEBCAM, null);
		// Runs only when no webcam type is stored. Saving a null webcam type with putString
		// removes the key, so the check runs again on the next load.
		if (_strTypeWebCam == null)
		{
			// if they don't have a configured one, go to default, and try to detect whether they configured a IP type webcam.
			_strTypeWebCam = DEFAULT_WEBCAM_TYPE;
			if (_strType != null)
			{
				CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_strType);
				if (provider != null)
				{
					// Only a provider that reports capability 2048 counts as a webcam type and is
					// moved out of _strType.
					if (provider.hasCapability(2048))
					{
						_strTypeWebCam = _strType;
						// Clearing the main type keeps the same type from being used both as the
						// main type and as the webcam type after the move.
						_strType = null;
					}
				}
			}
		}
		_strLastChangeLogSeen = prefs.getString(KEY_LAST_CHANGE_LOG_SEEN, null);
		_iWidgetNameLocation = prefs.getInt(KEY_WIDGET_NAME_LOCATION, 4);
		_bRecordMode = prefs.getBoolean(KEY_RECORD_MODE, false);
		// Both the stored value and its decoded form are kept so the two can be compared.
		String strAppPasswordOld = prefs.getString(KEY_APP_PASSWORD, null);
		_strAppPassword = EncodingUtils.decodeVar(strAppPasswordOld);
		// If decodeVar returns a value equal to the stored one, the stored value is treated as not
		// encoded and no app password is set.
		if (StringUtils.equals(strAppPasswordOld, _strAppPassword))
			_strAppPassword = null; // decoding didn't change the value, so set to null.
		_bShowStatusBarGallery = prefs.getBoolean(KEY_SHOW_STATUS_BAR_GALLERY, false);
		_bShowStatusBarMatrix = prefs.getBoolean(KEY_SHOW_STATUS_BAR_MATRIX, false);
		_bWidgetRoaming = prefs.getBoolean(KEY_WIDGET_ROAMING, false);
		_iConnectTimeoutSec = prefs.getInt(KEY_CONNECT_TIMEOUT_SEC, 15);
		_iDimDisplayPercent = prefs.getInt(KEY_DIM_DISPLAY_PERCENT, 0);
		_bEnableWebcams = prefs.getBoolean(KEY_ENABLE_WEBCAMS, false);
		_iAutoSequenceSec = prefs.getInt(KEY_AUTO_SEQUENCE_SEC, 10);
		_bDisableNetworkCheck = prefs.getBoolean(KEY_DISABLE_NETWORK_CHECK, false);
		_strConnLossSound = prefs.getString(KEY_CONN_LOSS_SOUND, null);
		_bShowChangeLog = prefs.getBoolean(KEY_SHOW_CHANGE_LOG, true);

		// For new installs, set to new codes. Otherwise, leave old codes to retain compatibility.
		_bUseNewerQseeCode = prefs.getBoolean(KEY_USE_NEWER_QSEE_CODE, _strLastChangeLogSeen == null);

		_bShowWidgetTimestamp = prefs.getBoolean(KEY_SHOW_WIDGET_TIMESTAMP, true);

		// The enum is stored by name, so a stored string that is not the name of a START_ACTIVITY
		// constant makes valueOf throw IllegalArgumentException and loading fails.
		String strStartActivity = prefs.getString(KEY_START_ACTIVITY, START_ACTIVITY.GALLERY_VIEW.toString());
		_startActivity = START_ACTIVITY.valueOf(strStartActivity);
	}

	/**
	 * Builds a new instance and fills every field from prefs in a single call.
	 */
	public static Settings createFromSharedPreferences(SharedPreferences prefs)
	{
		Settings output = new Settings();
		output.loadFromSharedPreferences(prefs);
		return output;
	}

	/**
	 * Reads prefs directly instead of loading a full Settings. It is true only when both keys hold
	 * non-null strings, and an empty string counts as set.
	 */
	public static boolean isUsernamePasswordSetup(SharedPreferences prefs)
	{
		String strUsername = prefs.getString(KEY_USERNAME, null);
		String strPassword = prefs.getString(KEY_PASSWORD, null);
		return strUsername != null && strPassword != null;
	}

	/**
	 * Writes every field in one editor and saves it with commit, which writes synchronously and
	 * whose boolean result is ignored. A null string field removes its key instead of storing
	 * null.
	 */
	public void saveToSharedPreferences(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_TYPE, _strType);
		editor.putString(KEY_URL, _strUrl);
		editor.putString(KEY_USERNAME, _strUsername);
		editor.putString(KEY_PASSWORD, _strPassword);
		editor.putInt(KEY_WIDGET_FREQ, _iWidgetFreq);
		editor.putInt(KEY_LAST_POSITION, _iLastPosition);
		editor.putString(KEY_LAST_SET_NAME, _strLastSetName);
		editor.putString(KEY_SNAPSHOT_DIR, _strSnapshotDir);
		editor.putString(KEY_EXPORT_PATHS, _strExportPaths);
		editor.putString(KEY_START_ACTIVITY, _startActivity.toString());
		editor.putBoolean(KEY_ENABLE_AUTO_SCREEN_ORIENTATION, _bEnableAutoScreenOrientation);
		editor.putBoolean(KEY_HIDE_PTZ_MESSAGES, _bHidePtzMessages);
		editor.putBoolean(KEY_AUTO_HIDE_CONTROLS, _bAutoHideControls);
		editor.putBoolean(KEY_FORCE_FULL_BRIGHTNESS, _bForceFullBrightness);
		editor.putInt(KEY_USER_AGENT, _iUserAgent);
		editor.putString(KEY_TYPE_WEBCAM, _strTypeWebCam);
		editor.putString(KEY_URL_WEBCAM, _strUrlWebCam);
		editor.putString(KEY_LAST_CHANGE_LOG_SEEN, _strLastChangeLogSeen);
		editor.putInt(KEY_WIDGET_NAME_LOCATION, _iWidgetNameLocation);
		editor.putBoolean(KEY_RECORD_MODE, _bRecordMode);
		// The password is encoded on the way out, and loadFromSharedPreferences reverses this with
		// decodeVar.
		editor.putString(KEY_APP_PASSWORD, EncodingUtils.encodeVar(_strAppPassword));
		editor.putBoolean(KEY_SHOW_STATUS_BAR_GALLERY, _bShowStatusBarGallery);
		editor.putBoolean(KEY_SHOW_STATUS_BAR_MATRIX, _bShowStatusBarMatrix);
		editor.putBoolean(KEY_WIDGET_ROAMING, _bWidgetRoaming);
		editor.putInt(KEY_CONNECT_TIMEOUT_SEC, _iConnectTimeoutSec);
		editor.putInt(KEY_DIM_DISPLAY_PERCENT, _iDimDisplayPercent);
		editor.putBoolean(KEY_ENABLE_WEBCAMS, _bEnableWebcams);
		editor.putInt(KEY_AUTO_SEQUENCE_SEC, _iAutoSequenceSec);
		editor.putBoolean(KEY_DISABLE_NETWORK_CHECK, _bDisableNetworkCheck);
		editor.putString(KEY_CONN_LOSS_SOUND, _strConnLossSound);
		editor.putBoolean(KEY_SHOW_CHANGE_LOG, _bShowChangeLog);
		editor.putBoolean(KEY_USE_NEWER_QSEE_CODE, _bUseNewerQseeCode);
		editor.putBoolean(KEY_SHOW_WIDGET_TIMESTAMP, _bShowWidgetTimestamp);
		editor.commit();
	}

	//---------------------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------------------
	static final String UNKNOWN_VERSION = "?";

	public String getType() { return _strType; }
	public void setType(String value) { _strType = value; }

	public String getUrl() { return _strUrl; }
	public void setUrl(String value) { _strUrl = value; }

	public String getUsername() { return _strUsername; }
	public void setUsername(String value) { _strUsername = value; }

	public String getPassword() { return _strPassword; }
	public void setPassword(String value) { _strPassword = value; }

	public int getWidgetFreq() { return _iWidgetFreq; }
	public void setWidgetFreq(int value) { _iWidgetFreq = value; }

	public int getLastPosition() { return _iLastPosition; }
	public void setLastPosition(int value) { _iLastPosition = value; }

	public String getLastSetName() { return _strLastSetName; }
	public void setLastSetName(String value) { _strLastSetName = value; }

	public String getSnapshotDir() { return _strSnapshotDir; }
	public void setSnapshotDir(String value) { _strSnapshotDir = value; }

	/**
	 * Splitting on ", " drops the trailing empty entry, so "a.jpg, b.jpg, " gives two paths. Each
	 * path is kept only if it still exists as a regular file. The stored string must be non-null,
	 * and loading ensures that by defaulting it to "".
	 */
	public List<String> getExportPaths()
	{
		List<String> output = new ArrayList<String>();

		// exported file paths
		String[] paths = _strExportPaths.split(", ");
		for (String path: paths)
		{
			// An empty stored string splits into one empty element, and this check skips it so an
			// empty list is returned.
			if (path != null && path.length() > 0)
			{
				// for any exports that were exported and are now missing, don't show them.
				File f = new File(path);
				if (f.exists() && f.isFile())
				{
					output.add(path);
				}
			}
		}

		return output;
	}

	/**
	 * Each path gets a trailing ", " separator, for example ["a", "b"] becomes "a, b, ". An empty
	 * list gives "", which getExportPaths reads back as an empty list.
	 */
	public void setExportPaths(List<String> exportPaths)
	{
		StringBuilder buf = new StringBuilder();
		for (String path: exportPaths)
			buf.append(path).append(", ");
		_strExportPaths = buf.toString();
	}

	public boolean getEnableAutoScreenOrientation() { return _bEnableAutoScreenOrientation; }
	public void setEnableAutoScreenOrientation(boolean value) { _bEnableAutoScreenOrientation = value; }

	public boolean getHidePtzMessages() { return _bHidePtzMessages; }
	public void setHidePtzMessages(boolean value) { _bHidePtzMessages = value; }

	public boolean getAutoHideControls() { return _bAutoHideControls; }
	public void setAutoHideControls(boolean value) { _bAutoHideControls = value; }

	public boolean getForceFullBrightness() { return _bForceFullBrightness; }
	public void setForceFullBrightness(boolean value) { _bForceFullBrightness = value; }

	public int getUserAgent() { return _iUserAgent; }
	public void setUserAgent(int value) { _iUserAgent = value; }

	public String getTypeWebCam() { return _strTypeWebCam; }
	public void setTypeWebCam(String value) { _strTypeWebCam = value; }

	public String getUrlWebCam() { return _strUrlWebCam; }
	public void setUrlWebCam(String value) { _strUrlWebCam = value; }

	public String getLastChangeLogSeen() { return _strLastChangeLogSeen; }
	public void setLastChangeLogSeen(String value) { _strLastChangeLogSeen = value; }

	public int getWidgetNameLocation() { return _iWidgetNameLocation; }
	public void setWidgetNameLocation(int value) { _iWidgetNameLocation = value; }

	/**
	 * Constant names are saved in preferences, so renaming or removing one breaks loading for any
	 * install that stored it.
	 */
	public enum START_ACTIVITY
	{
		GALLERY_VIEW,
		MATRIX_VIEW,
		RECORD_VIEW,
	}
	/**
	 * Record mode wins first, then a pending temporary activity, then the stored one. The
	 * temporary value is cleared once it is returned, so a second call can give a different
	 * result.
	 */
	public START_ACTIVITY getStartActivity()
	{
		START_ACTIVITY output;
		if (_bRecordMode)
			output = START_ACTIVITY.RECORD_VIEW;
		else if (_tempLastActivity != null)
		{
			output = _tempLastActivity;
			_tempLastActivity = null;
		}
		else
			output = _startActivity;
		return output;
	}
	/**
	 * RECORD_VIEW is never stored here, because record mode comes from _bRecordMode and
	 * getStartActivity already returns RECORD_VIEW while that flag is set.
	 */
	public void setStartActivity(START_ACTIVITY value)
	{
		// don't remember since we'll store in recoverable field
		if (value != START_ACTIVITY.RECORD_VIEW)
			_startActivity = value;
	}

	public boolean getRecordMode() { return _bRecordMode; }
	public void setRecordMode(boolean value) { _bRecordMode = value; }

	public String getAppPassword() { return _strAppPassword; }
	/**
	 * Leading and trailing whitespace is trimmed, and null is kept as null.
	 */
	public void setAppPassword(String value) { _strAppPassword = value != null ? value.trim() : value; }

	public boolean getShowStatusBarGallery() { return _bShowStatusBarGallery; }
	public void setShowStatusBarGallery(boolean value) { _bShowStatusBarGallery = value; }

	public boolean getShowStatusBarMatrix() { return _bShowStatusBarMatrix; }
	public void setShowStatusBarMatrix(boolean value) { _bShowStatusBarMatrix = value; }

	public boolean getWidgetRoaming() { return _bWidgetRoaming; }
	public void setWidgetRoaming(boolean value) { _bWidgetRoaming = value; }

	public int getConnectTimeoutSec() { return _iConnectTimeoutSec; }
	public void setConnectTimeoutSec(int value) { _iConnectTimeoutSec = value; }

	public int getDimDisplayPercent() { return _iDimDisplayPercent; }
	public void setDimDisplayPercent(int value) { _iDimDisplayPercent = value; }

	public boolean getEnableWebcams() { return _bEnableWebcams; }
	public void setEnableWebcams(boolean value) { _bEnableWebcams = value; }

	public int getAutoSequenceSec() { return _iAutoSequenceSec; }
	public void setAutoSequenceSec(int value) { _iAutoSequenceSec = value; }

	public boolean getDisableNetworkCheck() { return _bDisableNetworkCheck; }
	public void setDisableNetworkCheck(boolean value) { _bDisableNetworkCheck = value; }

	public String getConnLossSound() { return _strConnLossSound; }
	public void setConnLossSound(String value) { _strConnLossSound = value; }

	public boolean getShowChangeLog() { return _bShowChangeLog; }
	public void setShowChangeLog(boolean value) { _bShowChangeLog = value; }

	public boolean getUseNewerQseeCode() { return _bUseNewerQseeCode; }
	public void setUseNewerQseeCode(boolean value) { _bUseNewerQseeCode = value; }

	public boolean getShowWidgetTimestamp() { return _bShowWidgetTimestamp; }
	public void setShowWidgetTimestamp(boolean value) { _bShowWidgetTimestamp = value; }

	/**
	 * Returns "?" when the package lookup throws NameNotFoundException, and otherwise returns the
	 * package's versionName as it is.
	 */
	public static String getVersionNumber(Context context)
	{
		String version = UNKNOWN_VERSION;
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Package name not found", e);
		}

		return version;
	}

	/**
	 * Static, so it is shared by every Settings instance, and it is cleared by the first
	 * getStartActivity call that is not in record mode.
	 */
	static START_ACTIVITY _tempLastActivity;
	/**
	 * Sets the activity that the next getStartActivity call returns once, without changing the
	 * saved start activity.
	 */
	public static void setTempLastActivity(START_ACTIVITY lastActivity)
	{
		_tempLastActivity = lastActivity;
	}

	/**
	 * An install counts as valid when it came from the store or was registered.
	 */
	public static boolean isValidInstall(Context context)
	{
		// Checks the install source first, so the registration singleton is only consulted when
		// the install source check fails.
		return RegistrationManager.isInstalledFromMarket(context) || RegistrationManager.getSingleton(context).isRegistered();
	}

	/**
	 * Null means the check has not run yet. After the first call it holds the cached result, which
	 * lasts for the life of the process.
	 */
	static Boolean packageInstalled;
	// checks once whether the encoded package is installed and caches the result
	public static boolean isPackageInstalled(Context context)
	{
		if (packageInstalled == null)
		{
			// Set to false before the lookup so that a NameNotFoundException also leaves a cached
			// false and the lookup is not repeated.
			packageInstalled = false;

			PackageManager pm = context.getPackageManager();
			try
			{
				// The package name is base64-decoded at runtime and passed to getPackageInfo with
				// no flags.
				PackageInfo pi = pm.getPackageInfo(new String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA==")), 0);
				if (pi != null)
					packageInstalled = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not installed - OK
			}
		}
		return packageInstalled;
	}

}
