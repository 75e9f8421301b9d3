/*
 * Keeps camera home-screen widgets refreshed in the background. A caller first runs preStart,
 * which takes Wi-Fi and wake locks and raises a run count, then sends ACTION_UPDATE_NOW. onStart
 * hands one BackgroundThread to a single-thread executor. That thread may wait for a network, then
 * runs updateNow to gather widget ids and redraw each widget, and finally calls postRunnable,
 * which lowers the count, frees the locks at zero and may stop the service. setServicesEnabled and
 * reschedule set a repeating alarm that broadcasts ACTION_UPDATE_NOW to OnOffReceiver, so the
 * cycle repeats. The count, locks, executor, current thread and screen receiver are all static and
 * shared.
 */
package com.selberio.neteyeFree.background;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeFree.Settings;
import com.selberio.neteyeFree.WidgetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundService extends Service {
	
	/**
	 * Runs at most one update at a time; it is created in onCreate and reused across service
	 * instances.
	 */
	static volatile ExecutorService _execRunnable;
	static volatile PowerManager.WakeLock _wakeLock;
	static volatile WifiManager.WifiLock _wifiLock;
	/**
	 * 1000 × 60 × 15 = 900,000 ms, so 15 minutes; used as the alarm interval while the screen is
	 * off.
	 */
	public static Long SCREEN_OFF_FREQ_MILLIS = 1000L * 60 * 15;

	/**
	 * True while the repeating update alarm is meant to be set; onDestroy clears it.
	 */
	static volatile boolean _serviceEnabled;
	/**
	 * Set while an activity is registered; background updates then run only if recording is
	 * active, and never fetch from the network.
	 */
	static volatile boolean g_appActivity;
	public static void setAppActivity(Activity c) {
		g_appActivity = (c != null);
	}
	public static boolean isAppActivitySet() {
		return g_appActivity;
	}
	
    private final static String EXTRA_WIDGET_ID = "widgetId";
    public static final int WIDGET_ID_ALL = -1;
    private final static String EXTRA_FETCH_FROM_NET = "fetchFromNet";
    public final static String ACTION_UPDATE_NOW = "com.obmetra.ipcam.UPLOAD_NOW";
    public final static String ACTION_FORCE_STOP = "com.obmetra.ipcam.FORCE_STOP";
    private static final String ACTION_HOOK_SCREEN_NOTIF="com.obmetra.ipcam.HOOK_SCREEN_NOTIF";
	
	/**
	 * onStart does nothing for this action, so its only effect is to create the service, whose
	 * onCreate registers the screen on/off receiver.
	 */
	public static void actionHookScreenNotif(Context context) {
		Intent i = new Intent();
		i.setClass(context, BackgroundService.class);
        i.setAction(ACTION_HOOK_SCREEN_NOTIF);
        context.startService(i);
	}
	
    public static void actionUpdateNow(Context context, int iWidgetId, boolean bFetchFromNet) {
        Intent i = new Intent();
        i.setClass(context, BackgroundService.class);
        i.setAction(ACTION_UPDATE_NOW);
        i.putExtra(EXTRA_WIDGET_ID, iWidgetId);
        i.putExtra(EXTRA_FETCH_FROM_NET, bFetchFromNet);
        context.startService(i);
    }
    
    public static void actionForceStop(Context context) {
    	Intent i = new Intent();
        i.setClass(context, BackgroundService.class);
        i.setAction(ACTION_FORCE_STOP);
        context.startService(i);
    }
    
    /**
     * Only the first caller, with the count at zero and no lock held, takes the locks; each call
     * adds one run that a later postRunnable must balance. Example: two preStart calls and one
     * postRunnable leave the count at 1 with the locks still held.
     */
    public static synchronized void preStart(Context context) {
		if(_runnableCount == 0 && _wakeLock == null) {
			_wifiLock = ((WifiManager)context.getSystemService(WIFI_SERVICE)).createWifiLock("wifilock");
			_wifiLock.acquire();
			
			PowerManager pwrManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundService.class.getSimpleName());
	        _wakeLock.acquire();
		}
		++_runnableCount;
	}
	
    volatile static int _runnableCount;
	/**
	 * Never lets the count go below zero, so an extra call without a matching preStart is
	 * harmless; at zero it releases both locks, then asks whether the service may stop.
	 */
	static synchronized void postRunnable(Service service) {
		if(_runnableCount > 0)
			--_runnableCount;
		if(_runnableCount == 0 && _wakeLock != null) {
			_wifiLock.release();
			_wifiLock = null;
			_wakeLock.release();
			_wakeLock = null;
		}
		if(service != null)
			stopIfOk(service);
	}
	
    static PendingIntent _pendingBroadcast;
    @SuppressWarnings("deprecation")
	static synchronized void stopIfOk(Service service) {
    	Log.d(Settings.TAG, "stopIfOk called with _runnableCount = " + _runnableCount);
    	if(_runnableCount != 0)
    		return;
    	
		boolean bStop = false;
		//check time of day
		{
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if(hour >= 1 && hour < 5)
				bStop = true;
		}
		//check widget instances
		int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(service);
		if(!bStop && iWidgetProviderInstances == 0)
			bStop = true;

		if(bStop) {
			Log.d(Settings.TAG, "service stopSelf");
			service.stopSelf();
		}
    }
    
    public static boolean isServiceEnabled() {
    	return _serviceEnabled;
    }
    
    /**
     * Disabling cancels the alarm by passing -1. Enabling with a null interval reads the widget
     * frequency in seconds from SharedPrefs and multiplies it by 1000, so 600 s becomes 600,000
     * ms.
     */
    public static void setServicesEnabled(Context context, boolean enable, Long lFreqMillis) {
    	_serviceEnabled = enable;
    	if(!enable)
    		BackgroundService.reschedule(context, -1);
		if(enable) {
			if(lFreqMillis == null) {
				SharedPreferences p = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
				Settings s = Settings.createFromSharedPreferences(p);
				lFreqMillis = new Long(s.getWidgetFreq() * 1000);
				
			}
			reschedule(context, lFreqMillis);
		}
    }
    /**
     * The PendingIntent is built once and cached so that cancel matches the alarm that was set. An
     * interval of -1 cancels the alarm; any other value fires first after one interval and then
     * repeats inexactly, waking the device.
     */
    static void reschedule(Context context, long lIntervalMillis) {
		if(_pendingBroadcast == null) {
    		Intent i = new Intent();
    		i.setClass(context, OnOffReceiver.class);
    		i.setAction(BackgroundService.ACTION_UPDATE_NOW);
    		_pendingBroadcast = PendingIntent.getBroadcast(context, 0, i, 0);
    		
		}
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(lIntervalMillis == -1)
			alarmMgr.cancel(_pendingBroadcast);
		else
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lIntervalMillis, lIntervalMillis, _pendingBroadcast);
		Log.d(Settings.TAG, "update alarm set to " + lIntervalMillis);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(Settings.TAG, "service created");
		try {
			// Registers the receiver only once, since the field is static; on any failure the
			// field is cleared so isServiceCreated reports false.
			if(_screenOnOffReceiver == null) {
				_screenOnOffReceiver = new OnOffReceiver();
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				registerReceiver(_screenOnOffReceiver, filter);
			}
			if(_execRunnable == null)
				_execRunnable = Executors.newSingleThreadExecutor();
		} catch(Exception ex) {
			Log.e(Settings.TAG, "onCreate exceptioned", ex);
			_screenOnOffReceiver = null;
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(Settings.TAG, "service started");
		try {
			// The hook action needs no work here, because onCreate already registered the
			// receiver.
			if(ACTION_HOOK_SCREEN_NOTIF.equals(intent.getAction())) {
				//do nothing
			} else if(ACTION_UPDATE_NOW.equals(intent.getAction())) {
				// Stays true unless a thread was submitted; the thread then owns the postRunnable
				// call that balances the caller's preStart.
				boolean bRunPostRunnabled = true;
				try {
					if(!isAppActivitySet() || 
							BackgroundRecord.getSingleton().isRunning()) {
						int iWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
						boolean bFetchFromNet = intent.getBooleanExtra(EXTRA_FETCH_FROM_NET, false);
						// The network fetch is skipped while an activity is set, which can only
						// happen here when recording is running.
						if(bFetchFromNet && g_appActivity)
							bFetchFromNet = false;
						// If a thread is already queued or running, the request is dropped and
						// postRunnable still runs, so the count stays balanced.
						if(_backgroundThread == null) {
							_backgroundThread = new BackgroundThread(this, iWidgetId, bFetchFromNet);
							_execRunnable.submit(_backgroundThread);
							bRunPostRunnabled = false;
						}
					}
				} catch(Exception ex) {
					Log.e(Settings.TAG, "onStart update exception", ex);
				}
				if(bRunPostRunnabled)
					postRunnable(this);
			} else if(ACTION_FORCE_STOP.equals(intent.getAction())) {
				Log.d(Settings.TAG, "service force stop");
				// Stops the service only if startId is the most recent start request.
				stopSelf(startId);
			}
		} catch(Exception ex) {
			Log.e(Settings.TAG, "service onStart " + intent + " exceptioned", ex);
		}
	}
	/**
	 * Non-null from submission until the thread's finally block clears it, which blocks
	 * overlapping updates.
	 */
	static BackgroundThread _backgroundThread;
	/**
	 * Opens the camera database, builds the list of widget ids and updates each one; a failure on
	 * one widget is logged and the rest still update. The database is closed in the finally block,
	 * including on the early return.
	 */
	public static void updateNow(Context context, Settings s, int iWidgetId, boolean bFetchFromNet) {
		Log.d(Settings.TAG, "service updateNow widget " + iWidgetId);
		
		WebCamCamerasDb db = null;
		try {
			db = new WebCamCamerasDb(context);
	        db.open();
	        
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			ArrayList<Integer> providerIds = new ArrayList<Integer>();
			// For WIDGET_ID_ALL, collects widget ids from all six provider classes.
			if(iWidgetId == WIDGET_ID_ALL) {
				
				ComponentName myCWidget = new ComponentName(context, WidgetCameraProviderSmall.class);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myCWidget);
				for (int widgetId : appWidgetIds) {
					providerIds.add(widgetId);
				}
				
				myCWidget = new ComponentName(context, WidgetCameraProviderSmallTall.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(myCWidget);
				for(int widgetId : appWidgetIds)
				{
					providerIds.add(widgetId);
				}
				
				myCWidget = new ComponentName(context, WidgetCameraProviderMedium.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(myCWidget);
				for (int widgetId : appWidgetIds) {
					providerIds.add(widgetId);
				}
				
				myCWidget = new ComponentName(context, WidgetCameraProviderMediumTall.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(myCWidget);
				for (int widgetId : appWidgetIds) {
					providerIds.add(widgetId);
				}
				myCWidget = new ComponentName(context, WidgetCameraProviderMediumNarrow.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(myCWidget);
				for (int widgetId : appWidgetIds) {
					providerIds.add(widgetId);
				}
				myCWidget = new ComponentName(context, WidgetCameraProviderLarge.class);
				appWidgetIds = appWidgetManager.getAppWidgetIds(myCWidget);
				for (int widgetId : appWidgetIds) {
					providerIds.add(widgetId);
				}
				
				//first, check if each widget id is in the db
				for(int i=0;i < providerIds.size();) {
					int providerId = providerIds.get(i);
					CameraRow cameraRow = WidgetUtils.getCameraRowForWidgetId(context, providerId, db);
					if(cameraRow == null) {
						// Removing without advancing i leaves the next id at the same index, so no
						// id is skipped.
						providerIds.remove(i);
					} else {
						++i;
					}
				}
				
				// The stored instance count is only lowered to the number of valid widgets, never
				// raised.
				int iProviderInstances = WidgetCameraProvider.getProviderInstances(context);
				if(providerIds.size() < iProviderInstances) {
					WidgetCameraProvider.setProviderInstances(context, providerIds.size());
				}
				// With no valid widgets the alarm is cancelled and nothing is drawn.
				if(providerIds.size() == 0) {
					setServicesEnabled(context, false, null);
					return;
				}
				if(!isServiceEnabled())
					setServicesEnabled(context, true, null);
			} else {
				// A single requested id is not checked against the database before it is updated.
				providerIds.add(iWidgetId);
			}
			if(providerIds.size() > 0) {
				for(int providerId : providerIds) {
					try {
						WidgetCameraProvider.updateWidget(context, appWidgetManager, db, s, providerId, bFetchFromNet);
					} catch(Exception ex) {
						Log.e(Settings.TAG, "failed to update widget " + providerId, ex);
					}
				}
			}
			
		} finally {
			if(db != null)
				db.close();
		}
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(Settings.TAG, "service destroyed");
		try {
			if(_screenOnOffReceiver != null)
				unregisterReceiver(_screenOnOffReceiver);
		} catch(Exception ex) {
			Log.e(Settings.TAG, "onDestroy exceptioned", ex);
		} finally {
			_screenOnOffReceiver = null;
			_serviceEnabled = false;
		}
		super.onDestroy();
	}
	
	private static BroadcastReceiver _screenOnOffReceiver;
	
	/**
	 * Runs one update request on the executor thread, carrying the widget id and the fetch flag
	 * taken from the start intent.
	 */
	class BackgroundThread implements Runnable {
		
		BackgroundThread(Service c, int iWidgetId, boolean bFetchFromNet) {
			context = c;
			_iWidgetId = iWidgetId;
			_bFetchFromNet = bFetchFromNet;
		}
		
		Service context;
		int _iWidgetId;
		boolean _bFetchFromNet;
		
		@Override
		public void run() {
			H264Utils.initialize(context);
			
			//get settings
			SharedPreferences p = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
			Settings s = Settings.createFromSharedPreferences(p);
			try {
				// Waits for a network only when fetching and the widget frequency is over 600 s.
				// It checks every 5 s and gives up once more than 20 s have passed: the checks
				// fall at about 0, 5, 10, 15 and 20 s, and after the sleep to 25 s the loop
				// breaks. The update then runs without a network fetch.
				if(_bFetchFromNet && s.getWidgetFreq() > 600) {
					//wait for a network connection, then fall back to cached images
					final int iSleepMillis = 5000;
					final int iMaxWaitMillis = 20000;
					long lStart = System.currentTimeMillis();
					while(true) {
						if(NetworkUtils.hasNetwork(context, s.getWidgetRoaming())) {
							updateNow(context, s, _iWidgetId, _bFetchFromNet);
							return;
						} else {
							Thread.sleep(iSleepMillis);
						}
						if((System.currentTimeMillis() - lStart) > iMaxWaitMillis) {
							_bFetchFromNet = false;
							break;
						}
					}
				}
				updateNow(context, s, _iWidgetId, _bFetchFromNet);
				
			} catch(OutOfMemoryError noMemory) {
				try {
					LastBitmapCache.clearCache();
					System.gc();
				} catch(Exception ex) {
					
				}
				
			} catch(Exception ex) {
				Log.e(Settings.TAG, "updateWidget exceptioned", ex);
			} finally {
				// Reads the flag as it stands now, so after a network timeout set it to false, the
				// HTTP client shutdown is skipped.
				if(_bFetchFromNet) {
					try {
						WebCamUtils.shutdownThreadLocalHttpClient();
					} catch(Exception ex) {}
				}
				try {
	    			// Balances the preStart that started this run; the inner finally clears the
	    			// current thread even if postRunnable throws, so later requests are not
	    			// blocked for good.
	    			BackgroundService.postRunnable(BackgroundService.this);
	    		} finally {
		    		_backgroundThread = null;
	    		}
			}
		}
	}
	
	
	/**
	 * True only between a successful onCreate and onDestroy.
	 */
	public static boolean isServiceCreated() {
		return _screenOnOffReceiver != null;
	}
}
