/*
 * Exercises record mode end to end. RecordViewActivity asks for RecordService, runStartedService
 * plays the system's part by building the service from the queued intent, and BackgroundRecord
 * writes frames fetched from a local HTTP camera process. setUp points RecordSettings at a fresh
 * temporary folder, registers its free space with ShadowStatFs and marks the app upgraded.
 * tearDown stops record mode and clears the upgrade, so no recording thread or upgrade state
 * carries into the next test.
 */
package com.selberio.neteyeFree;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.CameraStandInProcess;
import com.obmetra.webcamdrivers.cameras.impl.CameraMayGionIpCamera;
import com.selberio.neteyeFree.background.BackgroundRecord;
import com.selberio.neteyeFree.background.RecordService;
import com.selberio.neteyeFree.background.RecordStatus;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record mode: the record view, RecordService and BackgroundRecord against the camera stand-in (stubs/camera) */
@RunWith(RobolectricTestRunner.class)
public class RecordModeTest {
	static CameraStandInProcess g_camera;
	static String g_root;
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();
	Context ctx;

	@BeforeClass
	public static void startCamera() throws IOException {
		// Started without the --auth option the editor tests use, and serving only a snapshot
		// path.
		g_camera = new CameraStandInProcess("--snapshot", "/snap.jpg");
		g_root = g_camera.root;
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.destroy();
	}

	@Before
	public void setUp() throws IOException {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
		// Reset so that getSingleton builds new settings holding this test's folder.
		RecordSettings.g_singleton = null;
		String strRoot = _tmp.newFolder("Record").getAbsolutePath();
		RecordSettings.getSingleton(ctx)._strRecordPath = strRoot;
		ShadowStatFs.registerStats(strRoot, 1000000, 500000, 500000); // 2 GB free: no recycling
		// The free version refuses record mode, as freeVersionRefusesRecordMode shows, so the
		// other tests need the upgrade set.
		OneTimeUpgradeTracker.getSingleton(ctx).setUpgraded(true);
	}

	@After
	public void tearDown() {
		// Stops recording whether a test started it directly or through the service. Without this,
		// threads would keep writing into the next test.
		BackgroundRecord.getSingleton().stopRecordMode();
		OneTimeUpgradeTracker.getSingleton(ctx).setUpgraded(false);
	}

	long addCamera(String strName, String strUrl) {
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		CameraRow row = new CameraRow();
		row.name = strName;
		// A MayGion type, with the process's root as the url. enabled is the string true, since
		// the row stores it as text.
		row.type = CameraMayGionIpCamera.CAMERA_MAYGION_IPCAM;
		row.url = strUrl;
		row.username = "admin";
		row.password = "";
		row.enabled = "true";
		long id = db.createRow(row);
		db.close();
		return id;
	}

	void setRecordMode(boolean bOn) {
		// Reads the whole Settings, changes one flag and writes it all back, so the other stored
		// preferences keep their values.
		SharedPreferences prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings s = Settings.createFromSharedPreferences(prefs);
		s.setRecordMode(bOn);
		s.saveToSharedPreferences(prefs);
	}

	/** runs the service as the system would for the start the activity asked for */
	static void runStartedService(Context ctx) {
		// Robolectric does not run started services by itself, so this takes the intent the
		// activity queued, builds the service from it and delivers the start with flags 0 and
		// start id 1.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(i);
		Robolectric.buildService(RecordService.class, i).create().startCommand(0, 1);
	}

	static List<File> jpegs(File fDir, List<File> out) {
		File[] files = fDir.listFiles();
		// listFiles returns null for a missing or unreadable folder, which ends the loop instead
		// of throwing.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				jpegs(files[i], out);
			else if (files[i].getName().endsWith(".jpg"))
				out.add(files[i]);
		}
		return out;
	}

	static List<File> waitForJpegs(File fDir, int iCount) throws InterruptedException {
		List<File> files = new ArrayList<>();
		// Polls every 100 ms for about 10 seconds in all, then returns whatever it found so the
		// caller's assertion can report the count.
		for (int i = 0; i < 100 && files.size() < iCount; i++) {
			Thread.sleep(100);
			files = jpegs(fDir, new ArrayList<File>());
		}
		return files;
	}

	@Test
	public void recordingWritesFramesWhereTheSettingsSayAndTheViewShowsIt() throws Exception {
		long id = addCamera("Front Door", g_root);
		setRecordMode(true);
		ActivityController<RecordViewActivity> c = Robolectric.buildActivity(RecordViewActivity.class).setup();
		runStartedService(ctx);

		File fRoot = new File(RecordSettings.getSingleton(ctx).getRecordPath());
		List<File> files = waitForJpegs(fRoot, 3);
		// The failure message carries RecordStatus's status and last exception to explain a
		// timeout.
		assertTrue(RecordStatus.getSingleton().getStatus() + " " + RecordStatus.getSingleton().getLastException(), files.size() >= 3);
		String strCam = "Front_Door_" + id;
		String strRel = files.get(0).getAbsolutePath().substring(fRoot.getAbsolutePath().length());
		// The relative path is a year_month_day folder, an hour_minute folder and the camera
		// folder. The file name follows: date, time and a four-digit field, then the camera name,
		// whose space has become an underscore.
		assertTrue(strRel, strRel.matches("/\\d{4}_\\d\\d_\\d\\d/\\d\\d_\\d\\d/" + strCam + "/\\d{8}_\\d{6}_\\d{4}_" + strCam + "\\.jpg"));

		// One second of main-looper time lets the view pick up the status and the last image.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		RecordViewActivity a = c.get();
		assertEquals(ctx.getString(R.string.record_stop), ((Button)a.findViewById(R.id.btn_toogle_on_off)).getText().toString());
		assertEquals("Entered Record Mode.", ((TextView)a.findViewById(R.id.text_status)).getText().toString());
		assertNotNull(((ImageView)a.findViewById(R.id.image_last)).getDrawable());

		a.findViewById(R.id.btn_toogle_on_off).performClick();
		// Stopping also goes through a started service, which has to be run before
		// BackgroundRecord stops.
		runStartedService(ctx);
		assertFalse(BackgroundRecord.getSingleton().isRunning());
		assertEquals(ctx.getString(R.string.record_start), ((Button)a.findViewById(R.id.btn_toogle_on_off)).getText().toString());
	}

	@Test
	public void freeVersionRefusesRecordMode() {
		// Undoes setUp's upgrade for this test only.
		OneTimeUpgradeTracker.getSingleton(ctx).setUpgraded(false);
		RecordViewActivity a = Robolectric.buildActivity(RecordViewActivity.class).setup().get();
		a.findViewById(R.id.btn_toogle_on_off).performClick();
		assertEquals(ctx.getString(R.string.determine_type_upgrade), ShadowToast.getTextOfLatestToast());
		// No service may be queued after the refusal.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// the way into record mode: the snapshot dialog
		ShadowToast.reset();
		// The snapshot dialog's record-mode choice is the other way into record mode. It must be
		// refused the same way, start no activity and leave the stored record mode off.
		SnapshotUtils.saveCurrentBitmap(a, new Settings(), "Front", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		((RadioButton)dlg.findViewById(R.id.radio_record_mode)).setChecked(true);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ctx.getString(R.string.determine_type_upgrade), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(Settings.createFromSharedPreferences(ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)).getRecordMode());
	}

	@Test
	public void writeFailureOfACameraReachesTheNotification() throws Exception {
		addCamera("Front", g_root);
		// a file where today's folder goes: the camera thread cannot make its folder
		String strRoot = RecordSettings.getSingleton(ctx).getRecordPath();
		// A plain file with the name that today's folder would take under imageDir1DateFormat, so
		// creating that folder fails.
		new File(strRoot, BackgroundRecord.imageDir1DateFormat.format(new java.util.Date())).createNewFile();
		// Started directly, without the service or the activity.
		BackgroundRecord.getSingleton().startRecordMode(ctx);
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		String strText = "";
		// Polls notification 1 for about 10 seconds until its text reports the write failure. A
		// missing notification reads as empty text.
		for (int i = 0; i < 100 && !strText.startsWith("Could not write to record path"); i++) {
			Thread.sleep(100);
			Notification n = shadowOf(nm).getNotification(1);
			strText = (n == null) ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		assertTrue(strText, strText.startsWith("Could not write to record path: " + strRoot));
	}

	@Test
	public void stickyRestartWithoutAnIntentResumesRecording() {
		// A null intent is what the system passes when it restarts a sticky service, and recording
		// must resume without one.
		Robolectric.buildService(RecordService.class).create().get().onStartCommand(null, 0, 1);
		assertTrue(BackgroundRecord.getSingleton().isRunning());
	}
}
