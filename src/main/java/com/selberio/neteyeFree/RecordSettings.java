/*
 * Holds the recording options in one process-wide instance backed by the "SharedRecordPrefs"
 * preferences file: output folder, recycle threshold in MB, capture intervals for IP and web
 * cameras, quality and the help-on-start flag. getSingleton loads the instance once. Callers then
 * read the getters or assign the package fields directly and call saveToSharedPreferences to
 * persist. The default record directory is resolved once per process from a list of
 * removable-storage mount points, falling back to primary external storage.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class RecordSettings {
	public static final String TAG = RecordSettings.class.getPackage().getName();

	private static final String KEY_RECORD_PATH = "recordPath";

	private static final String KEY_RECYCLE_AT_MB = "recycleAtMb";

	private static final String KEY_RATE_IPCAM_SECONDS = "rateIpcam";

	private static final String KEY_RATE_WEBCAM_SECONDS = "rateWebcam";

	private static final String KEY_RECORD_QUALITY = "recordQuality";

	private static final String KEY_SHOW_HELP_ON_START = "showHelpOnStart";

	static final String SHARED_RECORD_PREFS_NAME = "SharedRecordPrefs";
	
	/**
	 * Checked in this order; the first one that exists, is a directory and is writable becomes the
	 * base of the default record directory.
	 */
	static final String[] g_arrMicroSdPaths = new String[] {
		"/mnt/usb_storage",
		"/mnt/external_sd",
		"/sdcard/_ExternalSD",
		"/Removable/MicroSD",
		"/mnt/media",
	};
	/**
	 * Cache for getDefaultRecordDirectory; once set, later calls return the same string even if
	 * the mounted storage changes.
	 */
	static String g_strRecordDir = null;
	public static String getDefaultRecordDirectory() {
		if( g_strRecordDir == null ) {
			// look for microsd
			for( String strPath : g_arrMicroSdPaths ) {
				File fExternal = new File(strPath);
				if( fExternal.exists() && fExternal.isDirectory() && fExternal.canWrite() ) {
					g_strRecordDir = fExternal.getAbsolutePath();
					break;
				}
			}

			// if nothing else, put on (internal!) sdcard
			if( g_strRecordDir == null ) {
				g_strRecordDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			// The suffix is added on both paths, e.g. "/mnt/external_sd" becomes
			// "/mnt/external_sd/IpCamViewer/Record".
			g_strRecordDir = g_strRecordDir + "/IpCamViewer/Record";
		}

		return g_strRecordDir;
	}
	
	boolean _bShowHelpOnStart;
	String _strRecordPath;
	int _iRateWebcamSeconds;
	int _iRateIpcamSeconds;
	int _iRecycleAtMb;
	int _iRecordQuality;

	/**
	 * Defaults apply only to absent keys: help shown, default directory, 500 MB, IP camera rate
	 * -1, webcam rate 1800 seconds, quality 80. The default directory is computed even when a path
	 * is stored, because the argument is evaluated before getString runs.
	 */
	void loadFromSharedPreferences( SharedPreferences prefs ) {
		_bShowHelpOnStart = prefs.getBoolean( KEY_SHOW_HELP_ON_START, true );
		_strRecordPath = prefs.getString( KEY_RECORD_PATH, getDefaultRecordDirectory() );
		_iRecycleAtMb = prefs.getInt( KEY_RECYCLE_AT_MB, 500 );
		_iRateIpcamSeconds = prefs.getInt( KEY_RATE_IPCAM_SECONDS, -1 );
		_iRateWebcamSeconds = prefs.getInt( KEY_RATE_WEBCAM_SECONDS, 1800 );
		_iRecordQuality = prefs.getInt( KEY_RECORD_QUALITY, 80 );
	}

	/**
	 * Writes every field under the same keys that loadFromSharedPreferences reads; commit writes
	 * synchronously and its result is ignored.
	 */
	public void saveToSharedPreferences( Context ctx ) {
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_RECORD_PREFS_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean( KEY_SHOW_HELP_ON_START, _bShowHelpOnStart );
		editor.putString( KEY_RECORD_PATH, _strRecordPath );
		editor.putInt( KEY_RECYCLE_AT_MB, _iRecycleAtMb );
		editor.putInt( KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds );
		editor.putInt( KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds );
		editor.putInt( KEY_RECORD_QUALITY, _iRecordQuality );
		
		editor.commit();
	}
	
	public boolean isShowHelpOnStart() {
		return _bShowHelpOnStart;
	}
	public void setShowHelpOnStart( boolean value ) {
		this._bShowHelpOnStart = value;
	}

	public String getRecordPath() {
		return _strRecordPath;
	}

	/**
	 * Returns the int field widened to long.
	 */
	public long getRecycleAtMb() {
		return _iRecycleAtMb;
	}

	public int getRateIpCamSeconds() {
		return _iRateIpcamSeconds;
	}

	public int getRateWebCamSeconds() {
		return _iRateWebcamSeconds;
	}

	public int getRecordQuality() {
		return _iRecordQuality;
	}

	
	static RecordSettings g_singleton;
	/**
	 * Only the first call uses ctx to load preferences; later calls ignore ctx, and every caller
	 * shares one instance, so a field change made through one reference is seen by all.
	 */
	public static RecordSettings getSingleton( Context ctx ) {
		if( null == g_singleton ) {
			synchronized( RecordSettings.class ) {
				if( null == g_singleton ) {
					// instantiate
					SharedPreferences prefs = ctx.getSharedPreferences( RecordSettings.SHARED_RECORD_PREFS_NAME, Context.MODE_PRIVATE );
					RecordSettings output = new RecordSettings();
					output.loadFromSharedPreferences( prefs );
					// Assigned only after loading finishes, inside the lock.
					g_singleton = output;
				}
			}
		}
		return g_singleton;
	}

}
