package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The RTSP base: its URL rules, its provider defaults and the transport its URLs ask the native reader for */
@RunWith(RobolectricTestRunner.class)
public class CameraStubRtspTest {

	@Test
	public void convertHttpUrlToRtsp_udpTcpAndHttpTunnelForms() {
		assertEquals("rtsp://admin:secret@cam:554/live", CameraStubRtsp.convertHttpUrlToRtsp("http://cam:554/live", "admin", "secret", false, false));
		// a query is kept, the transport option follows it
		assertEquals("rtsp://cam/cam/realmonitor?channel=1&subtype=0&tcp",
			CameraStubRtsp.convertHttpUrlToRtsp("http://cam/cam/realmonitor?channel=1&subtype=0", null, null, true, false));
		assertEquals("rtsp://admin@cam:80/live?http", CameraStubRtsp.convertHttpUrlToRtsp("http://cam:80/live", "admin", "", false, true));
		assertEquals("rtsp://admin:secret@cam:554/live?tcp", CameraStubRtsp.convertHttpUrlToRtsp("rtsp://admin:secret@cam:554/live", "admin", "secret", true, false));
	}

	@Test
	public void addAuthToHttpUrl_encodesCredentialsOnce() {
		assertEquals("http://us%40r:p%3Aw@cam:8080/video.asf", CameraStubRtsp.addAuthToHttpUrl("http://cam:8080/video.asf", "us@r", "p:w"));
		assertEquals("http://a:b@cam/video.asf", CameraStubRtsp.addAuthToHttpUrl("http://a:b@cam/video.asf", "admin", "secret"));
		assertEquals("http://cam/video.asf", CameraStubRtsp.addAuthToHttpUrl("http://cam/video.asf", "", "secret"));
	}

	@Test
	public void subclassProviderReportsRtspPortAndCreatesItsCamera() {
		CameraProviderInterface p = new CameraDahuaIpRtsp.CameraProvider("Dahua", "Dahua IP RTSP");
		assertEquals(CameraProviderInterface.PROTOCOL.CUSTOM_PORT, p.getProtocol());
		assertEquals(554, p.getDefaultPort());
		assertEquals("RTSP Port", p.getPortLabel());
		assertTrue(p.createCamera(null, "Dahua IP RTSP", "http://cam:554", "admin", "secret", "1") instanceof CameraDahuaIpRtsp);
	}

	/** the first request line (its port shown as PORT) a camera on a loopback port gets when the driver asks for a frame */
	static String firstRequestLine(CameraProviderInterface.ClassStub p, String strUrl) throws Exception {
		return firstRequestLine(p, strUrl, null, null);
	}

	static String firstRequestLine(CameraProviderInterface.ClassStub p, String strUrl, String strUsername, String strPassword) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CompletableFuture<String> line = CompletableFuture.supplyAsync(() -> {
				try (Socket s = server.accept()) {
					return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				} catch (Exception e) {
					return e.toString();
				}
			});
			String strPort = Integer.toString(server.getLocalPort());
			CameraInterface cam = p.createCamera(null, p.getCameraMakeModel(), strUrl.replace("PORT", strPort), strUsername, strPassword, null);
			assertNull(cam.getBitmap(320, 240, true));
			return line.get(20, TimeUnit.SECONDS).replace(strPort, "PORT");
		}
	}

	@Test
	public void transportOptionsGoToTheReaderNotTheCamera() throws Exception {
		assertEquals("GET /live HTTP/1.1", firstRequestLine(new CameraGenericUrlRtspHttp.CameraProvider("Generic",
			CameraGenericUrlRtspHttp.CAMERA_GENERIC_RTSP_HTTP), "http://127.0.0.1:PORT/live"));
		assertEquals("OPTIONS rtsp://127.0.0.1:PORT/live?channel=1 RTSP/1.0", firstRequestLine(new CameraGenericUrlRtspTcp.CameraProvider("Generic",
			CameraGenericUrlRtspTcp.CAMERA_GENERIC_RTSP_TCP), "rtsp://127.0.0.1:PORT/live?channel=1"));
	}
}
