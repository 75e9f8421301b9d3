/*
 * Turns boot, alarm and screen on/off broadcasts into BackgroundService and RecordService
 * requests. After boot it starts the service to hook the screen receiver if widgets exist, or
 * force-stops it if not, and restarts recording if record mode is set. The alarm action takes the
 * locks and refreshes all widgets from the network, but only when no activity is set or recording
 * runs. Screen on restores the normal alarm interval and refreshes at once; screen off stretches
 * the alarm to 15 minutes.
 */
package com.selberio.neteyeFree.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selberio.neteyeFree.Settings;

public class OnOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String strAction = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equals(strAction)) {
				Log.i(Settings.TAG, "*** attach on/off");
				int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(context);
				if(iWidgetProviderInstances > 0)
					BackgroundService.actionHookScreenNotif(context);
				else
					BackgroundService.actionForceStop(context);
				SharedPreferences p = context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
				Settings s = Settings.createFromSharedPreferences(p);
				if (s.getRecordMode()) {
					RecordService.actionStartService(context);
				}
			} else if(BackgroundService.ACTION_UPDATE_NOW.equals(strAction)) {
				if(!BackgroundService.isAppActivitySet() || 
						BackgroundRecord.getSingleton().isRunning()) {
					BackgroundService.preStart(context);
					// -1 is WIDGET_ID_ALL, and true asks for a network fetch.
					BackgroundService.actionUpdateNow(context, -1, true);
				}
				return;
			} else if (Intent.ACTION_SCREEN_ON.equals(strAction)) {
				Log.i(Settings.TAG, "*** screen on");	
				int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(context);
				if(iWidgetProviderInstances > 0) {
					BackgroundService.setServicesEnabled(context, true, null);
					{
						// preStart comes before the intent so the locks are held until the
						// thread's postRunnable; unlike the alarm branch, this runs even while an
						// activity is set.
						BackgroundService.preStart(context);
						BackgroundService.actionUpdateNow(context, -1, true);
					}
					
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
				Log.i(Settings.TAG, "*** screen off");
				int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(context);
				// Also slows the alarm when it is enabled but no widget instances are recorded.
				if(iWidgetProviderInstances > 0 || BackgroundService.isServiceEnabled()) {
					BackgroundService.setServicesEnabled(context, true, BackgroundService.SCREEN_OFF_FREQ_MILLIS);
				}
			} 
			
		} catch(Exception ex) {
			Log.e(Settings.TAG, "onReceive exceptioned", ex);
		}
	}
}
