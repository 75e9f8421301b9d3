package com.obmetra.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obmetra.commons.R;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.selberio.neteyeFree.UpgradeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade paths of the free version: no store billing here, and the licence stand-in refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@Test
	public void upgradeScreenWithoutBillingHandsOverToRegistration() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).setInstallSourceInfo(ctx.getPackageName(), "com.android.vending", "com.android.vending");
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		UpgradeUtils.startUpgradeActivity(caller, null, "Upgrade", "http://127.0.0.1/", null);

		Intent upgrade = shadowOf(caller).getNextStartedActivity();
		assertEquals(OneTimeUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(OneTimeUpgradeActivity.class, upgrade).setup().get();
		assertEquals(PaypalActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse(UpgradeUtils.isUpgraded(ctx));
	}

	@Test
	public void keyRefusedByLicenceServerLeavesAppUnregistered() throws Exception {
		String strJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process server = new ProcessBuilder(strJava, "stubs/licence/LicenceStandIn.java").redirectErrorStream(true).start();
		try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(server.getInputStream()));
			assertTrue(br.readLine().contains("listening on 127.0.0.1:8475"));
			final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
			Thread drain = new Thread(() -> {
				try { for (String s = br.readLine(); s != null; s = br.readLine()) requests.add(s); } catch (Exception e) { }
			});
			drain.setDaemon(true);
			drain.start();

			Context ctx = RuntimeEnvironment.getApplication();
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			UpgradeUtils.startUpgradeActivity(caller, null, "Upgrade", "http://127.0.0.1/", null);
			Intent intent = shadowOf(caller).getNextStartedActivity();
			assertEquals(PaypalActivity.class.getName(), intent.getComponent().getClassName());
			PaypalActivity paypal = Robolectric.buildActivity(PaypalActivity.class, intent).setup().get();

			((Button) paypal.findViewById(R.id.alternate_button)).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText("ABCD-1234");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("The registration key was refused.", ShadowToast.getTextOfLatestToast());
			for (int i = 0; i < 100 && requests.isEmpty(); i++)
				Thread.sleep(50);
			assertTrue(requests.toString(), requests.size() == 1 && requests.get(0).startsWith("GET /check?key=ABCD-1234"));
			assertFalse(RegistrationManager.getSingleton(ctx).isRegistered());
			assertFalse(RegistrationSettings.loadSharedPreferences(ctx).getRegistered());
			assertFalse(OneTimeUpgradeTracker.getSingleton(ctx).isUpgraded());
		} finally {
			server.destroy();
		}
	}
}
