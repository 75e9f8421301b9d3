/*
 * Runs two CameraStandInProcess servers for the whole class, both with basic auth as admin and an
 * MJPEG stream at /videostream.cgi. One sends 320x240 frames and the other 160x120, so a frame's
 * width tells which camera it came from. setUp stores "Front" on the first server and "Back" on
 * the second and marks the change log seen. Each test then drives a viewer and uses waitForFrame
 * to wait for a frame of the expected width, and assertRequestLine checks pan and preset commands
 * against the lines the first server prints.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.CameraStandInProcess;
import com.obmetra.webcamdrivers.LastBitmapCache;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/*
 * Watching cameras as a user does: two enabled Foscam-type cameras on two camera stand-ins
 * (stubs/camera) that send frames of different sizes, seen in the gallery, the matrix and the
 * full screen view, with a pan, a preset and a snapshot from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
	static final String TYPE = "IPCAM1, IPCAM2"; // CameraFoscamFiSeries: MJPEG from /videostream.cgi, PTZ by /decoder_control.cgi
	static CameraStandInProcess g_camera1, g_camera2;
	static String g_root1, g_root2;
	/**
	 * Only the first server's request lines are kept, so pan and preset checks must go through
	 * "Front".
	 */
	static BlockingQueue<String> g_requestLines1;
	Context ctx;
	SharedPreferences prefs;

	@BeforeClass
	public static void startCameras() throws IOException {
		g_camera1 = new CameraStandInProcess("--auth", "basic", "--user", "admin", "--pass", "secret", "--mjpeg", "/videostream.cgi", "--size", "320x240");
		g_root1 = g_camera1.root;
		g_requestLines1 = g_camera1.requestLines;
		g_camera2 = new CameraStandInProcess("--auth", "basic", "--user", "admin", "--pass", "secret", "--mjpeg", "/videostream.cgi", "--size", "160x120");
		g_root2 = g_camera2.root;
	}

	@AfterClass
	public static void stopCameras() {
		g_camera1.destroy();
		g_camera2.destroy();
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
		// Both caches are cleared through static calls, so nothing cached by an earlier test is
		// read here.
		LastBitmapCache.clearCache();
		WebCamViewerActivity.g_lastRun = null;
		Settings.setTempLastActivity(null);
		// Rows go in this order, and the tests rely on it: the gallery opens on the 320-wide
		// camera, and the matrix's first cell shows it.
		addCamera("Front", g_root1);
		addCamera("Back", g_root2);
		// past the change log, into the gallery
		prefs = ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		// The saved settings are read, changed in one field and saved again, so the launch skips
		// the change log.
		Settings s = Settings.createFromSharedPreferences(prefs);
		s.setLastChangeLogSeen(Settings.getVersionNumber(ctx));
		s.saveToSharedPreferences(prefs);
	}

	void addCamera(String strName, String strRoot) {
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = TYPE;
		row.url = strRoot;
		// These match the --user and --pass given to both servers, which ask for basic auth.
		row.username = "admin";
		row.password = "secret";
		row.enabled = "true";
		db.createRow(row);
		db.close();
	}

	/* runs the main looper until the view shows a live frame of the given width */
	static void waitForFrame(ImageView v, int iWidth) throws InterruptedException {
		// Idles the main looper every 50 ms for up to 10 seconds, since frames reach the view
		// through work posted to it, and fails naming the width it waited for.
		for (long lEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < lEnd; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Drawable d = v.getDrawable();
			// Only a bitmap of exactly this width counts, so an empty view or the other camera's
			// frame keeps the loop going.
			if (d instanceof BitmapDrawable && ((BitmapDrawable)d).getBitmap().getWidth() == iWidth)
				return;
		}
		fail("no frame " + iWidth + " wide");
	}

	/* waits for the first stand-in to print the given request line */
	static void assertRequestLine(String strExpected) throws InterruptedException {
		String strSeen = "";
		// poll gives null after 5 quiet seconds, which ends the loop; lines read before the match
		// are used up, so calls must expect lines in the order the server receives them.
		for (String s; (s = g_requestLines1.poll(5, TimeUnit.SECONDS)) != null; ) {
			if (s.equals(strExpected))
				return;
			strSeen += s + "\n";
		}
		fail("no request line " + strExpected + " in:\n" + strSeen);
	}

	static ImageViewActivity fullScreen(Intent i) {
		return Robolectric.buildActivity(ImageViewActivity.class, i).setup().get();
	}

	@Test
	public void startOpensTheGalleryOnTheFirstCameraAndNextShowsTheSecond() throws Exception {
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcher).setup().get();
		Intent i = shadowOf(start).getNextStartedActivity();
		assertEquals(GalleryViewActivity.class.getName(), i.getComponent().getClassName());

		GalleryViewActivity g = Robolectric.buildActivity(GalleryViewActivity.class, i).setup().get();
		ImageView frame = (ImageView)g.findViewById(R.id.gallery);
		waitForFrame(frame, 320);
		g.findViewById(R.id.right).performClick();
		waitForFrame(frame, 160);
		g.findViewById(R.id.right).performClick(); // past the last camera, back to the first
		waitForFrame(frame, 320);
	}

	@Test
	public void matrixShowsBothAndATapOpensThatCameraFullScreen() throws Exception {
		MatrixViewActivity m = Robolectric.buildActivity(MatrixViewActivity.class).setup().get();
		ViewGroup row = (ViewGroup)((ViewGroup)m.findViewById(R.id.matrix)).getChildAt(0);
		// Each cell is a ViewGroup whose first child is the ImageView, and the first row holds
		// both cameras in the order they were added.
		waitForFrame((ImageView)((ViewGroup)row.getChildAt(0)).getChildAt(0), 320);
		waitForFrame((ImageView)((ViewGroup)row.getChildAt(1)).getChildAt(0), 160);

		// The click goes to the cell, not to its ImageView.
		row.getChildAt(1).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
		ImageViewActivity a = fullScreen(i);
		waitForFrame((ImageView)a.findViewById(R.id.imageView), 160);
		// The full screen view holds the row of the tapped cell, the second camera.
		assertEquals("Back", a._cameraRow.name);
	}

	@Test
	public void fullScreenPanPresetAndSnapshotReachTheCamera() throws Exception {
		ImageViewActivity a = fullScreen(new Intent(ctx, ImageViewActivity.class)); // the last position: the first camera
		waitForFrame((ImageView)a.findViewById(R.id.imageView), 320);

		// pan left while pressed
		View left = a.findViewById(R.id.left);
		long lNow = SystemClock.uptimeMillis();
		// Down and up share the down time lNow, with the up 100 ms later; the point (1, 1) lies
		// inside the button.
		left.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Each expected line is the exact HTTP/1.0 request line the server prints; pressing sends
		// one command and releasing sends another.
		assertRequestLine("GET /decoder_control.cgi?command=4 HTTP/1.0");
		left.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		assertRequestLine("GET /decoder_control.cgi?command=1 HTTP/1.0");

		// preset 3 from the preset dialog
		a.findViewById(R.id.preset_goto).performClick();
		// The latest dialog is the preset chooser that the click above opened.
		Dialog presets = ShadowDialog.getLatestDialog();
		presets.findViewById(R.id.p3).performClick();
		assertRequestLine("GET /decoder_control.cgi?command=35 HTTP/1.0");

		// a snapshot into the directory typed in the dialog
		File dir = new File(ctx.getCacheDir(), "snaps");
		a.findViewById(R.id.snapshot).performClick();
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.snapshot_path)).setText(dir.getPath());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// The name is expected to start with the camera's name, "Front", and end in .jpg.
		assertTrue(files[0].getName(), files[0].getName().startsWith("Front_") && files[0].getName().endsWith(".jpg"));
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(files[0])) {
			assertEquals(2, in.read(head));
		}
		// The file must begin with 0xFF 0xD8, the two bytes every JPEG starts with.
		assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xD8 }, head);
	}

	static int adPixel(ImageViewActivity a) {
		View ad = a.findViewById(R.id.ad);
		// UNSPECIFIED specs let the ad view take its own size, and drawing it into a bitmap of
		// that size lets one pixel near its corner show what it paints.
		ad.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ad.layout(0, 0, ad.getMeasuredWidth(), ad.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888);
		ad.draw(new Canvas(b));
		return b.getPixel(1, 1);
	}

	/* the free version's gates in the full screen view: listening is refused and an ad shows, until upgraded */
	@Test
	public void freeVersionRefusesListeningAndShowsAnAd() throws Exception {
		ImageViewActivity a = fullScreen(new Intent(ctx, ImageViewActivity.class));
		a.findViewById(R.id.mic).performClick();
		assertEquals(ctx.getString(R.string.determine_type_upgrade), ShadowToast.getTextOfLatestToast());
		// The click is refused with the upgrade toast, and the camera's microphone stays off.
		assertFalse(a._cameraInterface.isMicrophoneOn());
		assertEquals(Color.rgb(0x40, 0x40, 0x40), adPixel(a));

		// The upgrade flag lives in a singleton that outlives this test, so finally resets it for
		// the tests that expect the free version.
		OneTimeUpgradeTracker.getSingleton(ctx).setUpgraded(true);
		try {
			// A new full screen view is built after upgrading; a transparent pixel means the ad
			// paints nothing there.
			assertEquals(Color.TRANSPARENT, adPixel(fullScreen(new Intent(ctx, ImageViewActivity.class))));
		} finally {
			OneTimeUpgradeTracker.getSingleton(ctx).setUpgraded(false);
		}
	}

	/* saving a recorded frame: the copy goes to the directory typed in the dialog, and that file goes to the media store */
	@Test
	public void savedRecordedFrameGoesToTheTypedDirectoryAndTheMediaStore() throws Exception {
		File frame = new File(ctx.getCacheDir(), "frame.jpg");
		try (FileOutputStream out = new FileOutputStream(frame)) {
			// A real 32x24 JPEG for saveRecordedFile to copy.
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File dir = new File(ctx.getCacheDir(), "typed");
		// A bare Activity is enough to host the dialog that saveRecordedFile opens.
		SnapshotUtils.saveRecordedFile(Robolectric.setupActivity(Activity.class), Settings.createFromSharedPreferences(prefs), frame);
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.input)).setText(dir.getPath());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(dir, "frame.jpg").isFile());

		// The media store insert may arrive after the click has returned, so the shadow resolver
		// is polled for up to 5 seconds.
		for (long lEnd = System.currentTimeMillis() + 5000; System.currentTimeMillis() < lEnd; Thread.sleep(50)) {
			if (!shadowOf(ctx.getContentResolver()).getInsertStatements().isEmpty())
				break;
		}
		assertFalse("nothing went to the media store", shadowOf(ctx.getContentResolver()).getInsertStatements().isEmpty());
		// The first insert is expected to go to the external images URI.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(ctx.getContentResolver()).getInsertStatements().get(0).getUri());
	}
}
