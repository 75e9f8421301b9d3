/*
 * Hosts BackgroundRecord's record mode as a started service. A start request takes Wi-Fi and wake
 * locks once and starts recording. A stop request stops recording, then frees the locks and stops
 * the service if the recorder has stopped. A restart request cycles recording without touching the
 * locks. The locks are static, so repeated starts share one pair.
 */
package com.selberio.neteyeFree.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.selberio.neteyeFree.Settings;

public class RecordService extends Service {

	public final static String ACTION_STOP_SERVICE = "com.obmetra.ipcam.STOP_SERVICE";
	public final static String ACTION_START_SERVICE = "com.obmetra.ipcam.START_SERVICE";
	public final static String ACTION_RESTART_SERVICE = "com.obmetra.ipcam.RESTART_SERVICE";

	static volatile WifiManager.WifiLock _wifiLock;
	static volatile PowerManager.WakeLock _wakeLock;
	
	public static void actionStartService(Context context) {
		Intent i = new Intent();
        i.setClass(context, RecordService.class);
        i.setAction(ACTION_START_SERVICE);
        context.startService(i);
	}
	public static void actionStopService(Context context) {
		Intent i = new Intent();
        i.setClass(context, RecordService.class);
        i.setAction(ACTION_STOP_SERVICE);
        context.startService(i);
	}
	
	public static void actionRestartService(Context context) {
		Intent i = new Intent();
        i.setClass(context, RecordService.class);
        i.setAction(ACTION_RESTART_SERVICE);
        context.startService(i);
	}
	
	/**
	 * Acquires only when no wake lock is held, so repeated starts do not stack locks; the Wi-Fi
	 * lock is paired with the wake lock and is released with it.
	 */
	static synchronized void lockResourcesIfNeeded(Context context) {
		if (_wakeLock == null) {
			_wifiLock = ((WifiManager) context.getSystemService(WIFI_SERVICE))
					.createWifiLock("wifilock");
			_wifiLock.acquire();

			PowerManager pwrManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					RecordService.class.getSimpleName());
			_wakeLock.acquire();
		}
	}

	/**
	 * Does nothing while the recorder still runs; otherwise it releases any held locks and stops
	 * the service.
	 */
	static synchronized void stopServiceIfPossible(Service service) {
		if (!BackgroundRecord.getSingleton().isRunning()) {
			if (_wakeLock != null) {
				// unlock resources
				_wifiLock.release();
				_wifiLock = null;
				_wakeLock.release();
				_wakeLock = null;
			}
			Log.d(Settings.TAG, "record service stopping...");
			service.stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(Settings.TAG, "record service created");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(Settings.TAG, "service started");
		try {
			// A sticky restart after the process was killed brings no intent: recording resumes.
			String strAction = (intent != null) ? intent.getAction() : ACTION_START_SERVICE;
			if (RecordService.ACTION_START_SERVICE.equals(strAction)) {
				lockResourcesIfNeeded(this);
				BackgroundRecord.getSingleton().startRecordMode(this);
			} else if (RecordService.ACTION_STOP_SERVICE.equals(strAction)) {
				BackgroundRecord.getSingleton().stopRecordMode();
				RecordService.stopServiceIfPossible(this);
			} else if (RecordService.ACTION_RESTART_SERVICE.equals(strAction)) {
				// Uses whatever locks an earlier start took; if none are held, none are acquired
				// here.
				BackgroundRecord.getSingleton().stopRecordMode();
				BackgroundRecord.getSingleton().startRecordMode(this);
			}
		} catch (Exception ex) {
			Log.e(Settings.TAG, "record service onStart " + intent + " exceptioned", ex);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(Settings.TAG, "record service destroyed");
		super.onDestroy();
	}

}
