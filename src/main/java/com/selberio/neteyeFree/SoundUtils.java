/*
 * Sounds alerts given as ringtone URI strings, either by playing a cached Ringtone directly or by
 * posting a status bar notification that uses the URI as its sound. A null URI makes either method
 * do nothing.
 */
package com.selberio.neteyeFree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.HashMap;

public class SoundUtils {

	/**
	 * Cache keyed by URI string, created on first use and guarded by the synchronized method. A
	 * null lookup result is stored too, but it reads as a miss, so the lookup is retried next
	 * time.
	 */
	static HashMap<String, Ringtone> g_mapRingtones;

	public synchronized static void playRingtoneNotification(final Context applicationContext, final String strUriRingtone) {
		if (strUriRingtone != null) {
			if (g_mapRingtones == null) {
				g_mapRingtones = new HashMap<String, Ringtone>();
			}
			Ringtone ringtoneFound = g_mapRingtones.get(strUriRingtone);
			if (ringtoneFound == null) {
				Uri uriRingtone = Uri.parse(strUriRingtone);
				ringtoneFound = RingtoneManager.getRingtone(applicationContext, uriRingtone);
				g_mapRingtones.put(strUriRingtone, ringtoneFound);
			}

			// A ringtone that is already playing is left alone, so repeated alerts do not restart
			// it.
			if (ringtoneFound != null && !ringtoneFound.isPlaying()) {
				ringtoneFound.play();
			}
		}
	}

	public static void createStatusBarRingtoneNotification(final Context applicationContext, final String strUriRingtone, final String strTicker, final String strText, final int idNotification, final boolean bInsistent) {
		if (strUriRingtone != null) {
			NotificationManager notifMgr = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// This first Notification only supplies its when timestamp to the builder below.
			Notification notif = new Notification(R.drawable.camera, strTicker, System.currentTimeMillis());

			Intent notificationIntent = new Intent("***Ignore Action***");
			// Wraps an intent with a placeholder action, using request code 0 and no flags.
			PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0);
			notif = new Notification.Builder(applicationContext).setSmallIcon(R.drawable.camera).setTicker(strTicker).setWhen(notif.when)
				.setContentTitle(strTicker).setContentText(strText).setContentIntent(contentIntent).build();
			// Assigning flags replaces whatever the builder set. FLAG_INSISTENT repeats the sound
			// until the notification is handled, and FLAG_AUTO_CANCEL removes it when tapped.
			notif.flags = (bInsistent ? Notification.FLAG_INSISTENT : 0) | Notification.FLAG_AUTO_CANCEL;

			Uri uriRingtone = Uri.parse(strUriRingtone);
			notif.sound = uriRingtone;
			// Posting again with the same id replaces the earlier notification.
			notifMgr.notify(idNotification, notif);
		}
	}
}
