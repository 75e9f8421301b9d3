package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissingDriversPart1Test {
	static final String ROOT = "http://127.0.0.1:8080";

	@Test
	public void avTechDvrTakesChannelFromCamInstance() {
		CameraAvTech7xxSeries cam = (CameraAvTech7xxSeries) new CameraAvTech7xxSeries.CameraProvider("AVTECH", "AVTECH 7xx DVR Series")
				.createCamera(null, "AVTECH 7xx DVR Series", ROOT, "u", "p", null);
		cam.setCamInstance("3");
		assertEquals(ROOT + "/cgi-bin/guest/Video.cgi?media=MJPEG&channel=3", cam.getMjpegUrl(640, 480, true));
		cam.setCamInstance("");
		assertEquals(ROOT + "/cgi-bin/guest/Video.cgi?media=JPEG&channel=1", cam.getJpegUrl(640, 480, false));
	}

	@Test
	public void cip06SendsCredentialsInQuery() {
		CameraCip06Series cam = new CameraCip06Series(null, ROOT, "admin", "1234");
		assertEquals(ROOT + "/snapshot.jpg?user=admin&pwd=1234", cam.getJpegUrl(640, 480, true));
	}

	@Test
	public void sharedCanonCamPollsGetStillImageOnceSwitched() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final AtomicReference<String> requestLine = new AtomicReference<String>();
		Thread t = new Thread() {
			@Override
			public void run() {
				try (Socket s = server.accept()) {
					requestLine.set(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
					out.flush();
				} catch (Exception ignore) {
				}
			}
		};
		t.start();
		CameraInterface cam = new CameraCanonSharedCam(null, "http://127.0.0.1:" + server.getLocalPort(), "", "").useGetStillImage();
		cam.getBitmap(320, 240, true);
		t.join(10000);
		server.close();
		assertNotNull(requestLine.get());
		assertTrue(requestLine.get(), requestLine.get().startsWith("GET /-wvhttp-01-/GetStillImage "));
	}
}
