package com.selberio.neteyeFree;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeFree.background.WidgetCameraProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* Settings, help and the change log, reached from the camera list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
	}

	/* Picks iMenuId in the camera list's options menu and returns the screen it starts. */
	Intent fromCameraList(int iMenuId) {
		CamerasActivity a = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		shadowOf(a).clickMenuItem(iMenuId);
		return shadowOf(a).getNextStartedActivity();
	}

	String raw(int iRes) throws Exception {
		return ResourceUtils.readAsStringFromInputStream(ctx.getResources().openRawResource(iRes));
	}

	@Test
	public void settingsSurviveARestartAndReachWhereTheyAreRead() {
		WidgetCameraProvider.incWidgetProvider(ctx); // a widget on the home screen
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, fromCameraList(R.id.app_settings)).setup();
		Spinner timeout = (Spinner)c.get().findViewById(R.id.widgetConnectTimeoutSec);
		int iThirty = SpinnerUtils.selectSpinnerValue(timeout, Integer.valueOf(30));
		// an option of the same value is found at the same place
		assertEquals(iThirty, SpinnerUtils.selectSpinnerOption(timeout, new SpinnerUtils.Option<Integer>("", 30)));
		SpinnerUtils.selectSpinnerValue((Spinner)c.get().findViewById(R.id.widgetFreq), Integer.valueOf(60));
		c.pause();
		assertEquals(30000, WebCamUtils.CONN_TIMEOUT);
		AlarmManager alarms = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
		assertEquals(CamerasActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

		// the next start of the app applies it again, and the screen shows it
		WebCamUtils.CONN_TIMEOUT = 15000;
		WebCamViewerActivity.g_lastRun = null;
		Robolectric.buildActivity(WebCamViewerActivity.class).setup();
		assertEquals(30000, WebCamUtils.CONN_TIMEOUT);
		SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(Integer.valueOf(30), SpinnerUtils.getSpinnerValue((Spinner)reopened.findViewById(R.id.widgetConnectTimeoutSec)));
	}

	/* a connection-loss sound that was deleted since it was picked shows as silent */
	@Test
	public void aPickedSoundThatIsGoneShowsAsSilent() {
		ctx.getSharedPreferences(Settings.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("connLossSound", "content://media/internal/audio/media/999").commit();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, fromCameraList(R.id.app_settings)).setup().get();
		assertEquals("Silent", ((EditText)s.findViewById(R.id.connection_loss_sound)).getText().toString());
	}

	@Test
	public void appPasswordWithADifferentVerifyEntryIsRefusedAndAMatchingOneIsAskedAtTheNextStart() {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, fromCameraList(R.id.app_settings)).setup();
		SettingsActivity s = c.get();
		((EditText)s.findViewById(R.id.app_password)).setText("1234");
		((EditText)s.findViewById(R.id.app_password_verify)).setText("4321");
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ctx.getString(R.string.app_setting_password_mismatch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText)s.findViewById(R.id.app_password_verify)).setText("1234");
		s.onBackPressed();
		c.pause().stop().destroy();

		WebCamViewerActivity.g_lastRun = null;
		WebCamViewerActivity viewer = Robolectric.buildActivity(WebCamViewerActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.app_password_title), shadowOf(dlg).getTitle().toString());
		((EditText)dlg.findViewById(R.id.password)).setText("1234");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(viewer.findViewById(R.id.changeLog)); // let in: the change log of the first start
	}

	@Test
	public void helpAndTheChangeLogShowTheirTexts() throws Exception {
		WebCamHelpActivity help = Robolectric.buildActivity(WebCamHelpActivity.class, fromCameraList(R.id.help)).setup().get();
		assertEquals(raw(R.raw.main_help), ((TextView)help.findViewById(R.id.help_content)).getText().toString());

		help.findViewById(R.id.btnChangeLog).performClick();
		WebCamViewerActivity viewer = Robolectric.buildActivity(WebCamViewerActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
		assertEquals(raw(R.raw.recent_changes), ((TextView)viewer.findViewById(R.id.changeLog)).getText().toString());
	}
}
