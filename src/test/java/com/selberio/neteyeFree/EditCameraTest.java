package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.CameraStandInProcess;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/* Adding, testing and finding the type of a camera, and exporting and importing the list, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditCameraTest {
	static final String AXIS = "Axis IP Camera";
	static CameraStandInProcess g_camera;
	static String g_port;
	Context ctx;

	@BeforeClass
	public static void startCamera() throws IOException {
		g_camera = new CameraStandInProcess("--auth", "basic", "--user", "admin", "--pass", "secret",
			"--snapshot", "/axis-cgi/jpg/image.cgi", "--mjpeg", "/axis-cgi/mjpg/video.cgi");
		g_port = g_camera.root.substring("http://127.0.0.1:".length());
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.destroy();
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
	}

	List<CameraRow> camerasInDb() {
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		List<CameraRow> rows = db.fetchAllRows(false);
		db.close();
		return rows;
	}

	static Intent next(Activity a, Class<?> clz) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(clz.getName(), i.getComponent().getClassName());
		return i;
	}

	static void select(Spinner s, String strItem) {
		Adapter adapter = s.getAdapter();
		for (int i = 0; i < adapter.getCount(); ++i) {
			if (strItem.equals(adapter.getItem(i).toString())) {
				s.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(strItem + " not offered");
	}

	/** runs the main looper until the screen's background work shows its answer after the dialog before */
	static String awaitAnswer(Dialog before) throws InterruptedException {
		for (int i = 0; i < 1200; ++i) {
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog))
				return shadowOf((AlertDialog)d).getMessage().toString();
			Thread.sleep(50);
		}
		fail("no answer");
		return null;
	}

	String clickTest(EditCameraActivity a, String strPassword) throws InterruptedException {
		((EditText)a.findViewById(R.id.password)).setText(strPassword);
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.btnTest).performClick();
		return awaitAnswer(before);
	}

	@Test
	public void cameraAddedByMakeAndModelIsTestedSavedAndListed() throws InterruptedException {
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		list.addCamera(0); // manage_cameras_option_add_ip
		EditCameraActivity a = Robolectric.buildActivity(EditCameraActivity.class, next(list, EditCameraActivity.class)).setup().get();
		select((Spinner)a.findViewById(R.id.cam_category), "Axis");
		select((Spinner)a.findViewById(R.id.cam_type), AXIS);
		((EditText)a.findViewById(R.id.name)).setText("Front door");
		((EditText)a.findViewById(R.id.ip)).setText("127.0.0.1");
		((EditText)a.findViewById(R.id.port)).setText(g_port);
		((EditText)a.findViewById(R.id.username)).setText("admin");

		assertEquals(a.getString(R.string.alert_test_invalid_username_password), clickTest(a, "wrong"));
		assertEquals(a.getString(R.string.alert_test_succeeded), clickTest(a, "secret"));

		a.findViewById(R.id.btnSave).performClick();
		Intent i = next(a, CamerasActivity.class);
		assertEquals("Front door", i.getStringExtra(CamerasActivity.KEY_SELECT_CAMERA_NAME));
		list = Robolectric.buildActivity(CamerasActivity.class, i).setup().get();
		CameraRow row = (CameraRow)list.getListView().getAdapter().getItem(0);
		assertEquals("Front door", row.name);
		assertEquals(AXIS, row.type);
		assertEquals("http://127.0.0.1:" + g_port, row.url);
		assertEquals("secret", row.password);
	}

	@Test
	public void determineTypeFindsTheCameraAndTheListSelectsTheCameraAdded() throws InterruptedException {
		DetermineTypeActivity a = Robolectric.buildActivity(DetermineTypeActivity.class).setup().get();
		((EditText)a.findViewById(R.id.ip)).setText("127.0.0.1");
		((EditText)a.findViewById(R.id.port)).setText(g_port);
		((EditText)a.findViewById(R.id.username)).setText("admin");
		((EditText)a.findViewById(R.id.password)).setText("secret");
		select((Spinner)a.findViewById(R.id.cam_type), a.getResources().getStringArray(R.array.cam_type_entries)[1]); // IP cameras only
		a.findViewById(R.id.btnTest).performClick();
		for (int i = 0; i < 1200 && a._pd != null; ++i) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ListView types = a.getListView();
		int iAxis = DetermineTypeActivity._listTypes.indexOf(AXIS);
		assertTrue(DetermineTypeActivity._listTypes.toString(), iAxis >= 0);

		shadowOf(types).performItemClick(iAxis);
		a.findViewById(R.id.btnAdd).performClick();
		EditCameraActivity edit = Robolectric.buildActivity(EditCameraActivity.class, next(a, EditCameraActivity.class)).setup().get();
		assertEquals(AXIS, ((Spinner)edit.findViewById(R.id.cam_type)).getSelectedItem());
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Camera 1", camerasInDb().get(0).name);

		// back on the finder, Back opens the camera list at the camera just added
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Camera 1", next(a, CamerasActivity.class).getStringExtra(CamerasActivity.KEY_SELECT_CAMERA_NAME));
	}

	@Test
	public void moreOptionsOfOneEditStayOutOfTheNextLaunch() {
		CameraRow first = new CameraRow();
		first.name = "First";
		first.type = AXIS;
		first.url = "http://127.0.0.1:" + g_port;
		Intent i = new Intent(ctx, EditCameraActivity.class).putExtra(EditCameraActivity.CAMERA_ROW_KEY, first);
		ActivityController<EditCameraActivity> c = Robolectric.buildActivity(EditCameraActivity.class, i).setup();
		c.get().findViewById(R.id.btnMore).performClick();
		EditCameraMoreActivity more = Robolectric.buildActivity(EditCameraMoreActivity.class, next(c.get(), EditCameraMoreActivity.class)).setup().get();
		more.findViewById(R.id.mirror_image).performClick();
		more.findViewById(R.id.btnBack).performClick();
		c.get().findViewById(R.id.btnSave).performClick();
		c.pause().stop().destroy();
		assertTrue(camerasInDb().get(0).isOptionSet(512));

		// the finder's way in: a row in the extras
		CameraRow second = new CameraRow();
		second.name = "Second";
		second.type = AXIS;
		second.url = "http://127.0.0.1:1";
		i = new Intent(ctx, EditCameraActivity.class).putExtra(EditCameraActivity.CAMERA_ROW_KEY, second);
		EditCameraActivity a = Robolectric.buildActivity(EditCameraActivity.class, i).setup().get();
		assertEquals("Second", ((EditText)a.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void ipcamLinkOpensTheEditorFilledInAndASeventhSharedCameraIsRefused() {
		CameraRow shared = new CameraRow();
		shared.name = "Shared";
		shared.type = AXIS;
		shared.url = "http://127.0.0.1:" + g_port;
		shared.username = "admin";
		shared.password = "secret";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(shared.getIpcamSchemeUrl()));
		assertEquals(EditCameraActivity.class.getName(), ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		EditCameraActivity a = Robolectric.buildActivity(EditCameraActivity.class, i).setup().get();
		assertEquals("Shared", ((EditText)a.findViewById(R.id.name)).getText().toString());
		assertEquals(AXIS, ((Spinner)a.findViewById(R.id.cam_type)).getSelectedItem());
		assertEquals("127.0.0.1", ((EditText)a.findViewById(R.id.ip)).getText().toString());
		assertEquals(g_port, ((EditText)a.findViewById(R.id.port)).getText().toString());
		assertEquals("secret", ((EditText)a.findViewById(R.id.password)).getText().toString());

		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		for (int n = 1; n <= 6; ++n) {
			shared.name = "Camera " + n;
			db.createRow(shared);
		}
		db.close();
		i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared.url + "/axis-cgi/jpg/image.cgi");
		assertEquals(EditCameraActivity.class.getName(), ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		a = Robolectric.buildActivity(EditCameraActivity.class, i).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.max_cameras_reached, 6), ShadowToast.getTextOfLatestToast());
	}

	/** picks a menu item of the camera list and answers its path question */
	static void answerPath(CamerasActivity list, int iItem, String strPath) {
		list.onOptionsItemSelected(new RoboMenuItem(iItem));
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.input)).setText(strPath);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void exportThenImportGivesBackTheSameCameras() throws InterruptedException {
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		list.addCamera(4); // the demo cameras
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		CameraRow row = db.fetchAllRows(false).get(0);
		row.username = "admin";
		row.password = "s&cr\"t";
		row.setNames = "'Yard', ";
		row.bitOptions = 513;
		row.enabled = "false";
		db.updateRow(row);
		String strBefore = WebCamCamerasDbUtils.exportCamerasToXml(db, null);

		String strPath = new File(ctx.getFilesDir(), "export/cameras.xml").getPath();
		answerPath(list, R.id.export_cameras, strPath);
		db.deleteAll();
		db.close();

		list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		answerPath(list, R.id.import_cameras, strPath);
		Dialog before = ShadowDialog.getLatestDialog();
		int iShown = ShadowDialog.getShownDialogs().size();
		ActivityController<ImportActivity> c = Robolectric.buildActivity(ImportActivity.class, next(list, ImportActivity.class)).setup();
		// the device is turned while it imports
		Configuration landscape = new Configuration(c.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(landscape);
		ImportActivity imp = c.get();
		assertEquals(imp.getString(R.string.alert_import_succeeded), awaitAnswer(before));
		// one import ran: its progress and its answer are all that was shown
		assertEquals(iShown + 2, ShadowDialog.getShownDialogs().size());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		next(imp, CamerasActivity.class);

		db.open();
		assertEquals(strBefore, WebCamCamerasDbUtils.exportCamerasToXml(db, null));
		db.close();
	}
}
