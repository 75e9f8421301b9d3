package com.obmetra.webcamdrivers;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** WebCamUtils against the camera stand-in (stubs/camera/CameraStandIn.java) on a loopback port */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebCamUtilsTest {
	static CameraStandInProcess g_basicCamera, g_digestCamera;
	static String g_basicRoot, g_digestRoot;

	@BeforeClass
	public static void startCameras() throws IOException {
		g_basicCamera = new CameraStandInProcess("--auth", "basic", "--user", "admin", "--pass", "secret");
		g_basicRoot = g_basicCamera.root;
		g_digestCamera = new CameraStandInProcess("--auth", "digest", "--user", "admin", "--pass", "secret");
		g_digestRoot = g_digestCamera.root;
	}

	@AfterClass
	public static void stopCameras() {
		g_basicCamera.destroy();
		g_digestCamera.destroy();
	}

	@Test
	public void textWithBasicAuth_refusedPasswordGivesNullAnd401() {
		String strUrl = g_basicRoot + "/cgi-bin/ptz.cgi?move=left";
		assertEquals("OK GET /cgi-bin/ptz.cgi?move=left\n", WebCamUtils.loadWebCamTextManual(strUrl, "admin", "secret", 5000));
		assertNull(WebCamUtils.loadWebCamTextManual(strUrl, "admin", "wrong", 5000));
		assertEquals(401, WebCamUtils.getLastUrlResponse().getStatusCode());
	}

	@Test
	public void textWithDigestAuth_refusedPasswordGivesNullAnd401() throws InterruptedException {
		String strUrl = g_digestRoot + "/cgi-bin/relay.cgi?out=1&state=on";
		assertEquals("OK GET /cgi-bin/relay.cgi?out=1&state=on\n", WebCamUtils.loadWebCamTextManual(strUrl, "admin", "secret", 5000));
		// the same path with another query is let in at the first request
		g_digestCamera.requestLines.clear();
		assertEquals("OK GET /cgi-bin/relay.cgi?out=1&state=off\n", WebCamUtils.loadWebCamTextManual(strUrl.replace("=on", "=off"), "admin", "secret", 5000));
		assertNotNull(g_digestCamera.requestLines.poll(2, TimeUnit.SECONDS));
		assertNull(g_digestCamera.requestLines.poll(500, TimeUnit.MILLISECONDS));
		assertNull(WebCamUtils.loadWebCamTextManual(strUrl, "admin", "wrong", 5000));
		assertEquals(401, WebCamUtils.getLastUrlResponse().getStatusCode());
	}

	@Test
	public void jpegSnapshotDecodedAtScaleDown() {
		Bitmap b = WebCamUtils.loadWebCamBitmapManual(g_basicRoot + "/snapshot.jpg", "admin", "secret", 2);
		assertNotNull(b);
		assertEquals(160, b.getWidth());
		assertEquals(120, b.getHeight());
	}

	@Test
	public void mjpegStreamGivesFramesInOrder() throws IOException {
		final String[] partHeaders = new String[1];
		WebCamUtils.BitmapPreDecoder recorder = new WebCamUtils.BitmapPreDecoder() {
			@Override
			public byte[] preDecode(byte[] src) {
				return src;
			}
			@Override
			public Bitmap customReadBitmapFromInputStream(String strPartHeaders, int iPartLength, InputStream is, boolean bCloseOnRead, int iSubSample, byte[] endMarker) {
				partHeaders[0] = strPartHeaders;
				return null;
			}
		};
		WebCamUtils.CreateSocketResponse s = WebCamUtils.createSocketResponse(g_digestRoot + "/video.mjpg", "admin", "secret", null, WebCamUtils.READ_TIMEOUT, null, true);
		try {
			assertEquals(200, s.getStatusCode());
			int[] counters = new int[2];
			for (int i = 0; i < 2; ++i) {
				Bitmap b = WebCamUtils.readBitmapFromInputStreamMjpeg(s.getInputStream(), false, 1, null, recorder, 0);
				assertNotNull(b);
				assertEquals(320, b.getWidth());
				counters[i] = Integer.parseInt(WebCamUtils.getHeaderValueFromHeaderBlock(partHeaders[0], "X-Frame-Counter", null));
			}
			assertEquals(counters[0] + 1, counters[1]);
		} finally {
			WebCamUtils.close(s);
		}
	}
}
