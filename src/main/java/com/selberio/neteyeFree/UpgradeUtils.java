/*
 * Decides whether the app is upgraded, either through a one-time in-app purchase tracker or
 * through the registration manager, and starts the matching upgrade flow. The first time in a
 * process that isUpgraded(Context) sees the purchase flag set, it starts a delayed server check
 * that can clear that flag.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.inappbilling.InAppUpgradeEntry;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.registration.PaypalActivity;
import com.obmetra.registration.RegistrationListener;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.registration.RegistrationSettings;
import com.obmetra.webcamdrivers.WebCamUtils;

public class UpgradeUtils {
	/**
	 * Set once per process, so the delayed purchase check runs at most once.
	 */
	static boolean _bInAppChecked;
	/**
	 * One managed in-app product, passed as the catalog to OneTimeUpgradeActivity.
	 */
	private static final InAppUpgradeEntry[] CATALOG =
		new InAppUpgradeEntry[] {
			new InAppUpgradeEntry(EncodingUtils.decodeVar(""),
					R.string.inapp_full_upgrade_name,
					InAppUpgradeEntry.Managed.MANAGED),
		};

	/**
	 * Simple OR of the two sources, with no server check.
	 */
	public static boolean isUpgraded(final OneTimeUpgradeTracker inappGoogle, final RegistrationManager regMgrPaypal) {
		return inappGoogle.isUpgraded() || regMgrPaypal.isRegistered();
	}

	public static boolean isUpgraded(final Context context) {
		OneTimeUpgradeTracker inapp = OneTimeUpgradeTracker.getSingleton(context);
		boolean output = inapp.isUpgraded();

		// Only purchase-based upgrades are rechecked; registration-based ones are not.
		if (output && !_bInAppChecked) {
			_bInAppChecked = true;

			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// Waits 20 s before the request; an interrupt is ignored and the check
						// goes ahead.
						Thread.sleep(20000);
					} catch (Exception ex) {
						//who cares
					}
					String strAppVersion = EncodingUtils.urlEncode(Settings.getVersionNumber(context));
					String strC = RegistrationManager.getC(context);
					String strDeviceInstance = RegistrationManager.getDeviceInstanceId(context);
					strDeviceInstance = EncodingUtils.urlEncode(strDeviceInstance);
					// Built by string concatenation, so 0x01 appears as the decimal text "1". The
					// version and device id are URL-encoded, but strC is not.
					String strUrl = PaypalActivity.REG_KEY_CHECKSUM + "" + 0x01 + "" + "" + "" + strAppVersion + "" + strC + "" + strDeviceInstance;
					String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
							RegistrationManager.getRegKeyU(), RegistrationManager.getRegKeyP(),
							(15*1000));
					// Only a reply starting with "Fail" revokes the upgrade; a null reply or any
					// other reply keeps it.
					if (strResult != null && strResult.startsWith("Fail")) {
						OneTimeUpgradeTracker inapp = OneTimeUpgradeTracker.getSingleton(context);
						inapp.setUpgraded(false);
						// Saved, so later isUpgraded calls return false unless registration
						// succeeds.
						inapp.saveToPreferences(context);

						RegistrationManager.setFailedDoubleCheck(true);

						String strX = EncodingUtils.decodeVar("");
						strX = EncodingUtils.encodeVar(strX + strC);

						strX = PaypalActivity.APP_CRACKED_URL + "" + 0x01 + "" + strX + "" + strDeviceInstance + "" + strAppVersion + "(" + "" + ")";
						WebCamUtils.loadWebCamTextManual(strX,
								RegistrationManager.getRegKeyU(), RegistrationManager.getRegKeyP(),
								(15*1000));
					}
				}
			};
			// Low-priority daemon thread, so it never keeps the process alive.
			t.setPriority(Thread.MIN_PRIORITY);
			t.setDaemon(true);
			t.start();
		}
		// Registration is consulted only when the purchase flag is false.
		if (!output) {
			RegistrationManager regMgr = RegistrationManager.getSingleton(context);
			output = regMgr.isRegistered();
		}
		return output;
	}

	/**
	 * Installs a static callback before returning the intent; if in-app upgrade is unavailable,
	 * the purchase screen finishes and PaypalActivity is started with the same arguments.
	 */
	public static Intent createInAppIntent(final Activity context, final Intent returnIntent, final String strTitle, final String strUrl, final RegistrationListener regListener) {
		Intent intent = OneTimeUpgradeActivity.createIntent(context, CATALOG, R.layout.onetimeupgrade, R.string.inapp_full_upgrade_descr, returnIntent);

		OneTimeUpgradeActivity.UpgradeAttemptCallback upgradeCallback = new OneTimeUpgradeActivity.UpgradeAttemptCallback() {

			@Override
			public void notifyUpgradeNotAvailable(Activity context) {

				PaypalActivity.startActivity(context, returnIntent, strTitle, strUrl, regListener);

				context.finish();
			}
		};
		// Static, so the most recent createInAppIntent call decides the fallback.
		OneTimeUpgradeActivity.setUpgradeCallback(upgradeCallback);

		return intent;
	}

	public static void startUpgradeActivity(Activity context, Intent returnIntent, String strTitle, String strUrl, RegistrationListener regListener) {
		RegistrationManager.getSingleton(context);
		// A market install or RegistrationSettings.ll selects the in-app flow; otherwise
		// PaypalActivity is started directly.
		if (RegistrationManager.isInstalledFromMarket(context) || RegistrationSettings.ll(context)) {
			Intent intent = createInAppIntent(context, returnIntent, strTitle, strUrl, regListener);
			context.startActivity(intent);
		} else {
			PaypalActivity.startActivity(context, returnIntent, strTitle, strUrl, regListener);
		}
	}
}
