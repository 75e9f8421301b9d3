/*
 * Renders home-screen widgets that each show the latest frame from the camera mapped to that
 * widget ID, and keeps a persisted widget count that switches the background service on and off.
 * onUpdate starts one daemon BackgroundThread at a time, shared by every subclass through a static
 * field. The thread may wait for network, then opens the camera database and calls updateWidget
 * for each ID. When it finishes it clears that field so a later update can start a new thread.
 * updateWidget either reuses the bitmap cached per camera URL root or fetches and post-processes a
 * fresh frame, then pushes views with name, timestamp and a tap intent. The count lives in a
 * preferences file named after this base class, so all subclasses share one counter.
 */
package com.selberio.neteyeFree.background;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.selberio.neteyeFree.R;
import com.selberio.neteyeFree.Settings;
import com.selberio.neteyeFree.WebCamViewerActivity;
import com.selberio.neteyeFree.WidgetUtils;

import java.util.Date;

public class WidgetCameraProvider extends AppWidgetProvider {
	final static String KEY_PROVIDER_INSTANCES = "providerInstances";
	
	/**
	 * Held around each count change and the service toggle that follows it, so widgets added or
	 * removed at the same time cannot lose an update.
	 */
	private static final Object g_instancesLock = new Object();
	
	/**
	 * Set on the first update that finds a camera row; null means it has not been computed yet.
	 */
	static Boolean g_bIsOlderThanHoneycomb = null;
	
	/**
	 * Runs one batch of widget updates off the broadcast thread; its ID array is fixed at
	 * construction, so IDs from later onUpdate calls made while it runs are not added.
	 */
	class BackgroundThread extends Thread {
		Context context;
        AppWidgetManager appWidgetManager;
        int []appWidgetIds;
        BackgroundThread(Context ctx, AppWidgetManager appWidgetManager, int []appWidgetIds) {
        	context = ctx;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;
        }
        @Override
        public void run() {
        	H264Utils.initialize(context);
        	
        	WebCamCamerasDb dbHelper = null;
        	try {
        		SharedPreferences prefs = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);	
        		Settings settings = Settings.createFromSharedPreferences(prefs);
        		
        		// if called from system update (not from Activity), ensure we have network first...
                boolean bFetchFromNet = true;
                
                // while an app activity is set, use the cached bitmaps
                if (BackgroundService.isAppActivitySet())
                	bFetchFromNet = false;
                
                // Only when the widget frequency setting exceeds 600 does the thread wait for
                // network: it checks, sleeps five seconds and repeats while no more than 20000 ms
                // have passed. With no network it checks at roughly 0, 5, 10, 15 and 20 seconds
                // and gives up after about 25.
                if (bFetchFromNet && settings.getWidgetFreq() > 600) {
                    long lStart = System.currentTimeMillis();
                    
                	boolean bFound = false;
                	do {
                		if (NetworkUtils.hasNetwork(context, settings.getWidgetRoaming())) {
                			bFound = true;
                			break;
                		}
                		Thread.sleep(5000);
                	} while (System.currentTimeMillis() - lStart <= 20000);
                	
                	// can't get the network quick enough, don't fetch anything...
                	if (!bFound)
                		bFetchFromNet = false;
                }
        		
        		
        		// Opened once and shared by every widget in the batch; the finally block closes it
        		// even when an update fails.
        		dbHelper = new WebCamCamerasDb(context);
        		dbHelper.open();
        		
                for (int iWidgetId : appWidgetIds) {
                	try {
                		// Errors are caught per widget, so one failing camera does not stop the
                		// remaining IDs.
                		updateWidget(context, appWidgetManager, dbHelper, settings, iWidgetId, bFetchFromNet);
                	}
                	catch (OutOfMemoryError ex) {
                		// After running out of memory, all cached bitmaps are dropped and a
                		// collection is requested, then the loop moves on to the next widget ID.
                		try {
                			LastBitmapCache.clearCache();
                			System.gc();
                		}
                		catch (Exception ex2) { }
                	}
                	catch (Exception ex) {
                		Log.e(Settings.TAG, "updateWidget exceptioned", ex);
                	}
                }
        	}
        	catch (Exception ex) {
        		Log.e(Settings.TAG, "failed background onUpdate", ex);
        	}
        	finally {
        		if (dbHelper != null)
        			dbHelper.close();
        	}
        	try {
        		// Releases the HTTP client bound to this thread; errors are ignored so the steps
        		// below still run.
        		WebCamUtils.shutdownThreadLocalHttpClient();
        	}
        	catch (Exception ex) { }
        	
        	// The finally clears the static field even if postRunnable throws, so onUpdate's check
        	// can start a fresh thread next time.
        	try {
        		BackgroundService.postRunnable(null);
        	}
        	finally {
        		_backgroundThread = null;
        	}
        }
	}
	/**
	 * Static, so it is shared by all size subclasses; a new update thread is started only when
	 * this one is null or no longer alive.
	 */
	static BackgroundThread _backgroundThread;
	
	/**
	 * Returns 0 when no count has been stored yet.
	 */
	public static int getProviderInstances(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), Context.MODE_PRIVATE);
        int iProviderInstances = prefs.getInt(KEY_PROVIDER_INSTANCES, 0);
		return iProviderInstances;
	}

	/**
	 * Overwrites the count without taking the lock and writes it synchronously through commit.
	 */
	static void setProviderInstances(Context context, int iProviderInstances) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = prefs.edit();
        editor.putInt(KEY_PROVIDER_INSTANCES, iProviderInstances);
        editor.commit();
        Log.i(Settings.TAG, "*** " + WidgetCameraProvider.class.getSimpleName() + " instances = " + iProviderInstances);
	}
	/**
	 * Not locked itself; the inc and dec callers hold the instance-count lock. The result is clamped at
	 * zero, e.g. 0 plus -1 stores 0.
	 */
	static int alterProviderInstances(Context context, int iDiff) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), Context.MODE_PRIVATE);
        int iProviderInstances = prefs.getInt(KEY_PROVIDER_INSTANCES, 0);
        iProviderInstances += iDiff;
        if (iProviderInstances < 0)
        	iProviderInstances = 0;
        SharedPreferences.Editor editor  = prefs.edit();
        editor.putInt(KEY_PROVIDER_INSTANCES, iProviderInstances);
        editor.commit();
        Log.i(Settings.TAG, "*** " + WidgetCameraProvider.class.getSimpleName() + " instances = " + iProviderInstances);
        
        return iProviderInstances;
	}
	
	/**
	 * Adds one widget under the lock. For example, a stored 0 becomes 1, which enables the
	 * services.
	 */
	public static void incWidgetProvider(Context context) {
		try {
			synchronized (g_instancesLock) {
				int iProviderInstances = alterProviderInstances(context, +1);
				
				if (iProviderInstances > 0)
					BackgroundService.setServicesEnabled(context, true, null);
			}
		}
		catch (Exception ex) {
			Log.e(Settings.TAG, "incWidgetProvider exceptioned", ex);
		}
	}
	/**
	 * Only logs; the instance count is driven by incWidgetProvider and onDeleted instead.
	 */
	@Override
	public void onEnabled(Context context) {
        Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider enabled");
	}

	/**
	 * Removes one widget under the lock and disables the services only when the count reaches
	 * exactly 0. Because the stored value is clamped at zero, extra calls keep it at 0 and disable
	 * the services again.
	 */
	public static void decWidgetProvider(Context context) {
		try {
			synchronized (g_instancesLock) {
				int iProviderInstances = alterProviderInstances(context, -1);
				
				if (iProviderInstances == 0)
					BackgroundService.setServicesEnabled(context, false, null);
			}
		}
		catch (Exception ex) {
			Log.e(Settings.TAG, "decWidgetProvider exceptioned", ex);
		}
	}
	@Override
	public void onDisabled(Context context) {
        Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider disabled");
	}


	/**
	 * Each deleted ID loses its camera mapping and lowers the count by one, so deleting two of
	 * three widgets leaves 1 and keeps the services enabled. An exception stops the loop for the
	 * remaining IDs.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider widget deleted " + appWidgetIds.length);
        
        try {
        	for (int iWidgetId : appWidgetIds) {
        		WidgetUtils.removeWidgetId(context, iWidgetId);
        		
    			// one instance less per deleted widget
    			decWidgetProvider(context);
        	}
        }
        catch (Exception ex) {
        	Log.e(Settings.TAG, "onDeleted exceptioned", ex);
        }
	}
	
	/**
	 * Returns quickly because the work runs on the daemon thread. When an earlier thread is still
	 * alive, or starting the thread throws, these IDs are not updated now and postRunnable(null)
	 * is called here instead of at the thread's end.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider widget update " + appWidgetIds.length);
        
        BackgroundService.preStart(context);
        
        boolean bRunPostRunnabled = true;
        try {
        	if (_backgroundThread == null || !_backgroundThread.isAlive()) {
        		_backgroundThread = new BackgroundThread(context, appWidgetManager, appWidgetIds);

        		_backgroundThread.setDaemon(true);

        		_backgroundThread.start();
        		
        		bRunPostRunnabled = false;
        	}
        }
        catch (Exception ex) {
        	Log.e(Settings.TAG, "onUpdate exception", ex);
        }
        if (bRunPostRunnabled) {
        	BackgroundService.postRunnable(null);
        }
	}
	
	/**
	 * Picks a power-of-two reduction from the integer ratio of bitmap width to preferred width by
	 * testing bits 8, 4, 2 and 1 in that order. For example, 1280/320 = 4 gives 4, and 1920/320 =
	 * 6 has bit 4 set and also gives 4. A ratio of 16 or 0 has none of these bits and gives 1.
	 */
	static int determineScaleDown(int iPreferredWidth, Bitmap b) {
		int output = b.getWidth() / iPreferredWidth;
		
		if ((output & 8) > 0)
			output = 8;
		else if ((output & 4) > 0)
			output = 4;
		else if ((output & 2) > 0)
			output = 2;
		else if ((output & 1) > 0)
			output = 1;
		else
			output = 1;
		
		return output;
	}
	
	/**
	 * Static and synchronized, so updates from any thread run one at a time. Does nothing when no
	 * camera row is mapped to the ID. A failure while fetching or processing is logged, and the
	 * views are still built from whatever bitmap, colors and time were set before it.
	 */
	public synchronized static void updateWidget(final Context context,
			final AppWidgetManager appWidgetManager,
			WebCamCamerasDb dbHelper,
			Settings settings,
			int iWidgetId,
			boolean bFetchFromNet) {
		Log.i(Settings.TAG, "*** update widget " + iWidgetId);
		CameraRow cameraRow = WidgetUtils.getCameraRowForWidgetId(context, iWidgetId, dbHelper);

		if (cameraRow != null) {
			// A null release, or one starting with 1. or 2., counts as older; for example 2.3.3 is
			// older and 4.0.4 is not.
			if (g_bIsOlderThanHoneycomb == null)
				g_bIsOlderThanHoneycomb = (Build.VERSION.RELEASE == null
					|| Build.VERSION.RELEASE.startsWith("1.")
					|| Build.VERSION.RELEASE.startsWith("2."));
			Bitmap b = null;
			int colorBitmap = Color.WHITE;
			long lMillis = 0;
			int colorTime = Color.WHITE;
			try {
				int iMinWidth = appWidgetManager.getAppWidgetInfo(iWidgetId).minWidth;
				int iMinHeight = appWidgetManager.getAppWidgetInfo(iWidgetId).minHeight;
				// Older systems ignore the provider's minimum size and always fetch at 320 by 240.
				if (g_bIsOlderThanHoneycomb) {
					iMinWidth = 320;
					iMinHeight = 240;
				}
				WebCamUtils.PictureSize pictureSize = new WebCamUtils.PictureSize(iMinWidth, iMinHeight);
				
				String strCamInstance;
				if (cameraRow.camInstance != null)
					strCamInstance = cameraRow.camInstance;
				else
					strCamInstance = "1";
				
				CameraInterface cameraInterface = CameraFactory.getSingleton().createCamera(context, cameraRow.type, cameraRow.url, cameraRow.username, cameraRow.password, strCamInstance);						
			
				cameraInterface.setBitOptions(cameraRow.bitOptions);
				
				String strUrlRoot = cameraInterface.getUrlRoot();
				// The cache is keyed by the camera's URL root, so widgets showing the same camera
				// share one cached frame and its time.
				lMillis = LastBitmapCache.getLastBitmapTime(strUrlRoot);
				b = LastBitmapCache.getLastBitmap(strUrlRoot);
				// A network fetch happens only when nothing is cached or fetching is allowed. With
				// no network the cached frame is shown and both colors stay white.
				if (b == null || bFetchFromNet) {
					boolean bRoaming = settings.getWidgetRoaming();
					
					if (NetworkUtils.hasNetwork(context, bRoaming)) { 
						cameraInterface.getScaleState().setInitialScaleDown(1, 1);
						b = cameraInterface.getBitmap(pictureSize._pictureWidth, pictureSize._pictureHeight, false);
						
						CameraUtils.logout(cameraInterface);

						
						if (b != null) {
							// bit option 64: crop off the bottom half of the frame
							if (cameraInterface.isOptionSet(64)) {
								b = WebCamUtils.removeBottomHalfOfFrame(b, true);
							}
							// Frames more than twice as wide as tall are deinterlaced. A 320x120
							// frame is scaled up vertically, while a 640x200 frame (wider than
							// 320) is scaled down horizontally.
							if (b.getHeight()*2 < b.getWidth()) {
								if (b.getWidth() <= 320)
									b = WebCamUtils.deinterlaceByScalingUpVertically(b, true);
								else
									b = WebCamUtils.deinterlaceByScalingDownHorizontally(b, true);
							}
							// bit options 772: rotate / mirror
							if (cameraInterface.isOptionSet(772)) {
								b = cameraInterface.getRotateMirror().rotateAndMirror(b, true);
							}
							colorBitmap = Color.GREEN;
							
								
							// A fresh frame replaces the cached one, and the time becomes now.
							LastBitmapCache.setBitmap(strUrlRoot, b);
							lMillis = System.currentTimeMillis();
							colorTime = Color.GREEN;
						}
						else {
							// couldn't grab a frame, mark name and time as failed
							colorBitmap = Color.RED;
							// b is now null, so no image is set, but lMillis still holds the
							// cached frame's time, which is then shown in red.
							colorTime = Color.RED;
						}
					}
				}
				
				if (b != null) {
					int iScaledWidth = iMinWidth;
					if (g_bIsOlderThanHoneycomb)
						iScaledWidth = 320;

					// The bitmap is only ever shrunk: a 640-wide frame for a 294-wide widget gets
					// scale 294/640 ≈ 0.46, while a 200-wide frame is left as it is.
					if (b.getWidth() > iScaledWidth) {						
						float fScale = ((float)iScaledWidth) / b.getWidth();
						Bitmap input = b;
						// keep the input bitmap, it may still be cached
						boolean bDoRecycle = false;
						b = WebCamUtils.scaleBitmap(input, fScale, bDoRecycle);
						
					}
				}
			}
			catch (Exception ex) {
				Log.e(Settings.TAG, "widget getbitmap exceptioned", ex);
			}
			
			// get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_camera);

			// clear all names
			views.setTextViewText(R.id.nameTL, "");
			views.setTextViewText(R.id.nameTR, "");
			views.setTextViewText(R.id.nameBL, "");
			views.setTextViewText(R.id.nameBR, "");
			
			
			int idNameField=0;
			// The time defaults to bottom right and the name to no field, so with an unknown
			// location setting only the timestamp can show.
			int idTimeField=R.id.nameBR;
			
			switch (settings.getWidgetNameLocation()) {
			// Locations 1 to 4 put the name in one corner and the time in the opposite corner of
			// the same row.
			case 1:		idNameField = R.id.nameTL; idTimeField = R.id.nameTR; break;
			case 2:		idNameField = R.id.nameTR; idTimeField = R.id.nameTL; break;
			case 3:		idNameField = R.id.nameBL; idTimeField = R.id.nameBR; break;
			case 4:		idNameField = R.id.nameBR; idTimeField = R.id.nameBL; break;
			default:	break;
			}
			
			if (idNameField > 0) {
				views.setTextViewText(idNameField, cameraRow.name);
				views.setTextColor(idNameField, colorBitmap);
			}
			
			// A zero time means nothing was cached or fetched, so the time field stays blank.
			if (idTimeField > 0 && lMillis > 0 && settings.getShowWidgetTimestamp()) {
				String strTime = StringUtils.timeToString(new Date(lMillis));
				views.setTextViewText(idTimeField, strTime);
				views.setTextColor(idTimeField, colorTime);
			}
			
			// Without a bitmap, this update does not set the image view.
			if (b != null) {
	    		views.setImageViewBitmap(R.id.image, b);
	    	}

			
			// clicking the widget opens the viewer for this camera
			Intent launchIntent = WebCamViewerActivity.createIntent(context, Long.valueOf(cameraRow._id));
			PendingIntent pendingLaunchIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
			views.setOnClickPendingIntent(R.id.widget, pendingLaunchIntent);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(iWidgetId, views);
		}
	}
	
}
