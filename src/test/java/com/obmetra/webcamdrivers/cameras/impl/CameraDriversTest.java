package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
	static Process g_camera;
	static String g_root;
	static final BlockingQueue<String> g_requestLines = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startCamera() throws IOException {
		String strJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		g_camera = new ProcessBuilder(strJava, "stubs/camera/CameraStandIn.java", "--port", "0", "--auth", "basic",
			"--user", "admin", "--pass", "secret", "--snapshot", "/snap.jpg", "--mjpeg", "/cgi-bin/videostream.cgi")
			.redirectErrorStream(true).start();
		final BufferedReader br = new BufferedReader(new InputStreamReader(g_camera.getInputStream()));
		String strLine = br.readLine();
		assertTrue(strLine, strLine != null && strLine.startsWith("listening on "));
		g_root = "http://" + strLine.substring("listening on ".length());
		Thread reader = new Thread(() -> {
			try {
				for (String s; (s = br.readLine()) != null; ) {
					g_requestLines.add(s);
				}
			} catch (IOException e) { }
		});
		reader.setDaemon(true);
		reader.start();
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
