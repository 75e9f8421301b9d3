/*
 * Drives home-screen widgets end to end against a CameraStandInProcess serving a 320x240 snapshot
 * at /snap.jpg, stored as one "Porch" row of type CameraGenericUrlImage. placeWidget registers a
 * provider and binds a widget id in ShadowAppWidgetManager. The id is then mapped to the row,
 * either through SelectCameraActivity or directly through WidgetUtils. An update asks for a
 * BackgroundService start, which runStartedService runs by hand and waits on until the wake lock
 * is released. Finally, the views the provider pushed are read back with getViewFor.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.CameraStandInProcess;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.selberio.neteyeFree.background.BackgroundService;
import com.selberio.neteyeFree.background.OnOffReceiver;
import com.selberio.neteyeFree.background.WidgetCameraProvider;
import com.selberio.neteyeFree.background.WidgetCameraProviderLarge;
import com.selberio.neteyeFree.background.WidgetCameraProviderSmall;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen widgets through the configure activity, the providers and BackgroundService, with the camera stand-in */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	static CameraStandInProcess g_camera;
	static String g_root;
	Application ctx;
	ShadowAppWidgetManager widgets;
	long lRowId;

	@BeforeClass
	public static void startCamera() throws IOException {
		g_camera = new CameraStandInProcess("--snapshot", "/snap.jpg", "--size", "320x240");
		g_root = g_camera.root;
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.destroy();
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// on the home screen: no app screen in front, which would pause the widgets' fetches
		BackgroundService.setAppActivity(null);
		// The static widget mapping is reset so that ids mapped by an earlier test are not found.
		WidgetUtils._gWidgetMappings = null;
		WebCamCamerasDbCache.clearCache();
		LastBitmapCache.clearCache();
		// The shadow of the real manager keeps the views the providers push, for getViewFor to
		// read.
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));

		CameraRow row = new CameraRow();
		row.name = "Porch";
		row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		row.url = g_root + "/snap.jpg";
		// No credentials: this server was started without --auth.
		row.username = "";
		row.password = "";
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		lRowId = db.createRow(row);
		db.close();
	}

	/** the launcher places a widget of this provider class; its size is the frame size asked for */
	int placeWidget(Class<? extends WidgetCameraProvider> provider, int iWidgetId) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(ctx, provider);
		// Matches the server's frame size, and the test expects the frame at exactly 320 by 240.
		info.minWidth = 320;
		info.minHeight = 240;
		widgets.addInstalledProvider(info);
		widgets.bindAppWidgetId(iWidgetId, info.provider);
		return iWidgetId;
	}

	/** runs the service start that was asked for and waits until its update let the wake lock go */
	void runStartedService() throws InterruptedException {
		// getNextStartedService pops the start the app asked for; Robolectric does not run it, so
		// the service is built and its command started here.
		Intent service = shadowOf(ctx).getNextStartedService();
		Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
		// Waits up to 200 times 50 ms, 10 seconds in all, for the wake lock to be released, which
		// marks the update as done.
		for (int i = 0; i < 200 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++)
			Thread.sleep(50);
		assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void configuredWidgetShowsCameraFrameAndNameOpensCameraAndIsUnmappedOnDelete() throws Exception {
		int iWidgetId = placeWidget(WidgetCameraProviderSmall.class, 7);

		ActivityController<SelectCameraActivity> controller = Robolectric.buildActivity(SelectCameraActivity.class,
			new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId)).setup();
		SelectCameraActivity a = controller.get();
		// The first list item is the only camera, "Porch".
		shadowOf(a.getListView()).performItemClick(0);
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals(iWidgetId, sa.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The configure result carries the same widget id, and the mapping to the row is stored.
		assertEquals(Long.valueOf(lRowId), WidgetUtils.getCameraRowIdForWidgetId(ctx, iWidgetId));

		runStartedService();
		View v = widgets.getViewFor(iWidgetId);
		Bitmap frame = ((BitmapDrawable)((ImageView)v.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		assertEquals("Porch", ((TextView)v.findViewById(R.id.nameBR)).getText().toString());

		// The tap fires the widget's pending intent, which is recorded on the application rather
		// than on an activity.
		v.findViewById(R.id.widget).performClick();
		Intent opened = shadowOf(ctx).getNextStartedActivity();
		assertEquals(WebCamViewerActivity.class.getName(), opened.getComponent().getClassName());
		// filterEquals ignores extras, so the row id extra is checked on its own next.
		assertTrue(WebCamViewerActivity.createIntent(ctx, lRowId).filterEquals(opened));
		assertEquals(lRowId, opened.getLongExtra("selectCameraRowId", -1));

		// The delete broadcast is handed straight to a new provider instance.
		new WidgetCameraProviderSmall().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId));
		assertNull(WidgetUtils.getCameraRowIdForWidgetId(ctx, iWidgetId));
		// The provider instance count is expected to be back at 0 once the only widget is gone.
		assertEquals(0, WidgetCameraProvider.getProviderInstances(ctx));
	}

	@Test
	public void alarmUpdateAllReachesLargeWidget() throws Exception {
		int iWidgetId = placeWidget(WidgetCameraProviderLarge.class, 9);
		// Mapped directly, without the configure screen.
		WidgetUtils.addWidgetIdForCameraRowId(ctx, iWidgetId, lRowId);

		// The update-now action is expected to make OnOffReceiver ask for a BackgroundService
		// start, which runStartedService then runs.
		new OnOffReceiver().onReceive(ctx, new Intent(BackgroundService.ACTION_UPDATE_NOW));
		runStartedService();
		assertEquals("Porch", ((TextView)widgets.getViewFor(iWidgetId).findViewById(R.id.nameBR)).getText().toString());
	}
}
