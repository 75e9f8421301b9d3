package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.CameraStandInProcess;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Drivers created through their providers' createCamera (the JPEG one through CameraFactory), against the camera stand-in (stubs/camera) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraDriversTest {
	static CameraStandInProcess g_camera;
	static String g_root;
	static BlockingQueue<String> g_requestLines;

	@BeforeClass
	public static void startCamera() throws IOException {
		g_camera = new CameraStandInProcess("--auth", "basic", "--user", "admin", "--pass", "secret",
			"--snapshot", "/snap.jpg", "--mjpeg", "/cgi-bin/videostream.cgi");
		g_root = g_camera.root;
		g_requestLines = g_camera.requestLines;
	}

	@AfterClass
	public static void stopCamera() {
		g_camera.destroy();
	}

	/** waits for the stand-in to print the given request line */
	static void assertRequestLine(String strExpected) throws InterruptedException {
		String strSeen = "";
		for (String s; (s = g_requestLines.poll(5, TimeUnit.SECONDS)) != null; ) {
			if (s.equals(strExpected)) {
				return;
			}
			strSeen += s + "\n";
		}
		fail("no request line " + strExpected + " in:\n" + strSeen);
	}

	@Test
	public void mjpegDriverGetsStreamFrame() {
		CameraInterface cam = new CameraApexisApmH804Ws.CameraProvider("Apexis", CameraApexisApmH804Ws.CAMERA_APEXIS_H_SERIES)
			.createCamera(null, CameraApexisApmH804Ws.CAMERA_APEXIS_H_SERIES, g_root, "admin", "secret", null);
		assertTrue(cam instanceof CameraApexisApmH804Ws);
		try {
			Bitmap b = cam.getBitmap(640, 480, true);
			assertNotNull(b);
			assertEquals(320, b.getWidth());
		} finally {
			cam.lostFocus();
		}
	}

	/** picked by its label as the app does */
	@Test
	public void jpegDriverGetsFrameAndPanReachesCamera() throws InterruptedException {
		CameraInterface cam = CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
			CameraMayGionIpCamera.CAMERA_MAYGION_IPCAM, g_root, "admin", "secret", null);
		assertTrue(cam instanceof CameraMayGionIpCamera);
		Bitmap b = cam.getBitmap(640, 480, true);
		assertNotNull(b);
		assertEquals(240, b.getHeight());

		g_requestLines.clear();
		assertTrue(cam.panKeyDown(PanDirection.Left));
		assertRequestLine("GET /cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzLeft&usr=admin&pwd=secret HTTP/1.0");
	}
}
