/*
 * Launches WebCamViewerActivity with the launcher intent or a widget's intent and checks which
 * screen it starts, depending on the settings and camera rows stored beforehand. saveSettings
 * marks the current version's change log as seen and sets the start screen. addCamera writes one
 * row straight into WebCamCamerasDb. setUp clears the camera cache and g_lastRun so each launch
 * reads these as a new start.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* The start as a phone runs it: the launcher intent into WebCamViewerActivity and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
		WebCamViewerActivity.g_lastRun = null;
	}

	static WebCamViewerActivity launch(Intent i) {
		return Robolectric.buildActivity(WebCamViewerActivity.class, i).setup().get();
	}
	Intent launcherIntent() {
		return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
	}
	static String next(Activity a) {
		// If the launch started nothing, this throws a NullPointerException rather than failing an
		// assertion.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}
	static long addCamera(Context ctx, String strName, boolean bEnabled) {
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = "Axis Web Cam";
		row.url = "http://127.0.0.1:1";
		// enabled is kept as the string "true" or "false".
		row.enabled = Boolean.toString(bEnabled);
		long id = db.createRow(row);
		db.close();
		return id;
	}
	static void saveSettings(Context ctx, Settings.START_ACTIVITY start) {
		SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings s = Settings.createFromSharedPreferences(prefs);
		// Marking this version's change log as seen keeps it from showing, so the launch goes on
		// to the chosen screen.
		s.setLastChangeLogSeen(Settings.getVersionNumber(ctx));
		s.setStartActivity(start);
		s.saveToSharedPreferences(prefs);
	}

	@Test
	public void firstStartShowsTheChangeLogThenTheCameraList() {
		WebCamViewerActivity a = launch(launcherIntent());
		// Nothing was saved, so the change log shows first and its OK button leads on.
		a.findViewById(R.id.btnOk).performClick();
		assertEquals(CamerasActivity.class.getName(), next(a));
	}

	@Test
	public void enabledCameraOpensTheViewerTheSettingsName() {
		saveSettings(ctx, Settings.START_ACTIVITY.MATRIX_VIEW);
		long id = addCamera(ctx, "Front", true);
		assertEquals(MatrixViewActivity.class.getName(), next(launch(launcherIntent())));

		// a widget's tap on a camera since deleted opens the same viewer, not the gallery of a camera
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		db.deleteRow(id);
		db.close();
		addCamera(ctx, "Back", true);
		// The widget intent carries the deleted row's id; with another enabled camera present, the
		// start screen from the settings is still expected.
		assertEquals(MatrixViewActivity.class.getName(), next(launch(WebCamViewerActivity.createIntent(ctx, Long.valueOf(id)))));
	}

	@Test
	public void appPasswordIsAskedAndAWrongOneClosesTheApp() {
		saveSettings(ctx, Settings.START_ACTIVITY.MATRIX_VIEW);
		SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		// The settings are read back first, so the password is added to the saved start screen and
		// change log state instead of overwriting them with defaults.
		Settings s = Settings.createFromSharedPreferences(prefs);
		s.setAppPassword("1234");
		s.saveToSharedPreferences(prefs);
		WebCamViewerActivity a = launch(launcherIntent());
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.app_password_title), shadowOf(dlg).getTitle().toString());
		((EditText)dlg.findViewById(R.id.password)).setText("4321");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish and the toast come from work posted by the click, so the looper is idled
		// first.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(ctx.getString(R.string.app_password_incorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
