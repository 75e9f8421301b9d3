package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/*
 * Rules of their own in single drivers: URLs built from the camera instance and the credentials,
 * the login blocks and audio pages the cameras expect, each camera built by its provider as
 * CameraFactory does and then given its instance.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
	static final String ROOT = "http://127.0.0.1:8080";

	static CameraInterface create(com.obmetra.webcamdrivers.cameras.CameraProviderInterface provider, String strModel, String strInstance) {
		CameraInterface cam = provider.createCamera(null, strModel, ROOT, "admin", "pw", strInstance);
		cam.setCamInstance(strInstance);
		return cam;
	}

	@Test
	public void serverSeriesTakesVideoSourceFromCamInstance() {
		CameraPixordServerSeries cam = (CameraPixordServerSeries) create(
				new CameraPixordServerSeries.CameraProvider("Speco Tech", "Speco Tech DVR-16IP"), "Speco Tech DVR-16IP", "3");
		assertEquals(ROOT + "/images3sif", cam.getJpegUrl(320, 240, true));
		assertEquals(ROOT + "/3", cam.getUrlRoot());
	}

	@Test
	public void sanyoHdTakesSnapshotsOnlyAndKeepsSanyoAudio() {
		CameraSanyoVccHd5600p cam = (CameraSanyoVccHd5600p) create(
				new CameraSanyoVccHd5600p.CameraProvider("Sanyo", "Sanyo VCC-HD5600P"), "Sanyo VCC-HD5600P", null);
		assertEquals(ROOT + "/liveimg.cgi", cam.getJpegUrl(320, 240, true));
		assertNull(cam.getMjpegUrl(320, 240, true));
		AudioSanyoVccVdc audio = (AudioSanyoVccVdc) cam.createAudio();
		assertEquals(ROOT + "/cgi-bin/post_audio.cgi", audio._strUrlRecord);
	}

	@Test
	public void lorexD1AudioUsesD1StreamAndLilinTalkPage() {
		CameraLorexLNxSeries cam = (CameraLorexLNxSeries) create(
				new CameraLorexLNxSeries.CameraProvider("Lorex", "Lorex LNx Ip Cams"), "Lorex LNx Ip Cams", null);
		AudioMeritLilin audio = (AudioMeritLilin) cam.createAudio();
		assertTrue(audio._strPlayback, audio._strPlayback.contains("/rtsph264"));
		assertEquals(ROOT + "/cgi-bin/audiopost.cgi", audio._strUrlRecord);
		assertTrue(audio.getRetrieveVideo());
	}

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

	@Test
	public void flickrFeedTakesItsTagsFromTheInstance() {
		CameraFlickrFeed cam = (CameraFlickrFeed) new CameraFlickrFeed.CameraProvider("Photo Feed", CameraFlickrFeed.CAMERA_MAKE_MODEL)
				.createCamera(null, CameraFlickrFeed.CAMERA_MAKE_MODEL, "", null, null, "1");
		cam.setCamInstance("1");
		assertEquals(CameraFlickrFeed.ROOT_URL, cam.getFeedUrl());
		cam.setCamInstance("sun set,beach");
		assertEquals(CameraFlickrFeed.ROOT_URL + "?tags=sunset%2Cbeach", cam.getFeedUrl());
	}

	@Test
	public void hr04FromV554CountsChannelsFromZero() {
		CameraHr04Dvr old = (CameraHr04Dvr) new CameraHr04Dvr.CameraProvider("imotion", "imotion DVR")
				.createCamera(null, "imotion DVR", ROOT, "u", "p", "2");
		old.setCamInstance("2");
		CameraHr04Dvr cam = (CameraHr04Dvr) new CameraHr04Dvr2.CameraProvider("imotion", "imotion DVR v5.5.4+")
				.createCamera(null, "imotion DVR v5.5.4+", ROOT, "u", "p", "2");
		cam.setCamInstance("2");
		assertEquals(ROOT + "/image.jpg?ch=2", old.getJpegUrl(320, 240, true));
		assertEquals(ROOT + "/image.jpg?ch=1", cam.getJpegUrl(320, 240, true));
	}

	@Test
	public void webguardSnapshotCarriesEncodedPassword() {
		CameraWebguard adt = new CameraWebguard(new CameraWebguard.CameraProvider("ADT", "ADT A-ADT8H/16H"), ROOT, "admin", "ab");
		adt.setCamInstance("3");
		// 'a'+0x00, 'b'+0x4f, then the fixed bytes of the 8-byte block
		assertEquals(ROOT + "/cgi-bin/webguard.cgi?ch=3&id=admin&pw=61b19eed3c8bda29", adt.getJpegUrl(640, 480, true));

		CameraWebguard panasonic = new CameraWebguardPanasonicWjHl204(
				new CameraWebguardPanasonicWjHl204.CameraProvider("Panasonic", "Panasonic WJ-HL204"), ROOT, "admin", "ab");
		assertEquals(ROOT + "/cgi-bin/webguard.cgi?ch=1&id=admin&pw=58aa9eed3c8bda29", panasonic.getJpegUrl(640, 480, true));
	}

	@Test
	public void shixinStreamNumberIsZeroBased() {
		CameraShixinGeneric shixin = new CameraShixinGeneric(new CameraShixinGeneric.CameraProvider("Shixin", "Shixin IP06 v2"), ROOT, "user", "pass");
		shixin.setCamInstance("2");
		assertEquals(ROOT + "/snapshot.jpg?user=user&pwd=pass&strm=1", shixin.getJpegUrl(640, 480, true));
	}

	@Test
	public void trendNet301AudioSendsBasicAuthBlock() {
		CameraTrendNetIp301Series trendnet = new CameraTrendNetIp301Series(
				new CameraTrendNetIp301Series.CameraProvider("TRENDnet", "TRENDnet TV-IP301 Series"), ROOT, "user", "pass");
		AudioTrendNet301Series audio = (AudioTrendNet301Series) trendnet.createAudio();
		assertEquals(ROOT + "/goform/audio2", audio._strUrl);
		assertEquals("Authorization: Basic dXNlcjpwYXNz\r\nConnection: Keep-Alive\r\n\r\n", new String(audio._bytesAuth));
	}

	@Test
	public void nuuoLoginNamesTheServerHost() throws Exception {
		assertEquals("USERLOGIN nusp://127.0.0.1 NUSP/1.0", CameraStubRtspTest.firstRequestLine(
			new CameraNuuoDvr.CameraProvider("NUUO", CameraNuuoDvr.CAMERA_NUUO_DVR), "http://127.0.0.1:PORT", "admin", "pw"));
	}

	@Test
	public void heiTelSendsAPlainCookieAndLogsInAgainWhenAnImageIsRefused() throws Exception {
		try (final ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
			final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
			Thread t = new Thread(() -> {
				try {
					for (int i = 0; i < 4; ++i) {
						try (Socket s = server.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
							String strRequest = in.readLine().split(" ")[1];
							int iLength = 0;
							for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
								if (h.startsWith("Cookie: "))
									strRequest += " " + h;
								if (h.startsWith("Content-Length: "))
									iLength = Integer.parseInt(h.substring(16));
							}
							in.read(new char[iLength]);
							requests.add(strRequest);
							// each login gives a new cookie with no attributes; images are refused
							s.getOutputStream().write((strRequest.equals("/dologin")
								? "HTTP/1.0 200 OK\r\nSet-Cookie: sid=" + i + "\r\nContent-Length: 0\r\n\r\n"
								: "HTTP/1.0 403 Forbidden\r\nContent-Length: 0\r\n\r\n").getBytes());
						}
					}
				} catch (Exception ignore) {
				}
			});
			t.start();
			CameraInterface cam = new CameraHeiTelServer(null, "http://127.0.0.1:" + server.getLocalPort(), "admin", "pw");
			cam.setCamInstance("0");
			assertNull(cam.getBitmap(320, 240, true));
			assertNull(cam.getBitmap(320, 240, true));
			t.join(10000);
			assertEquals(Arrays.asList("/dologin", "/webclisession/image_req0?camera=0 Cookie: sid=0",
				"/dologin", "/webclisession/image_req0?camera=0 Cookie: sid=2"), requests);
		}
	}

	@Test
	public void dlinkAudioAsksForItsStreamOnceAndAgainWhenItEnds() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(20000);
			AudioDlinkDcs6815 audio = new AudioDlinkDcs6815("http://127.0.0.1:" + server.getLocalPort(), "/ipcam/audio.cgi", null, "admin", "pw");
			audio.startPlayback(null);
			try {
				try (Socket s = server.accept()) {
					s.setSoTimeout(1000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=b\r\n\r\n".getBytes());
					for (int i = 0; i < 5; ++i) {
						out.write("--b\r\nContent-Type: audio/G726-32\r\nContent-Length: 100\r\n\r\n".getBytes());
						out.write(new byte[100]);
					}
					int iRequests = 0;
					try {
						for (String l; (l = in.readLine()) != null; )
							if (l.startsWith("GET "))
								++iRequests;
					} catch (SocketTimeoutException e) {
						// the blocks were read and nothing more was asked for
					}
					assertEquals(0, iRequests);
				}
				// the camera ended the stream: it is asked for again
				try (Socket s = server.accept()) {
					assertEquals("GET /ipcam/audio.cgi HTTP/1.0", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				}
			} finally {
				audio.stopPlayback();
			}
		}
	}

	@Test
	public void fullDuplexPushBlocksRecordWithoutPausing() throws Exception {
		AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 512);
		final AtomicInteger packets = new AtomicInteger();
		audio.setRecordOnlyDelegate(new AudioStub.RecordOnlyDelegate() {
			@Override
			public boolean recordSocketPlay() throws Exception {
				packets.incrementAndGet();
				Thread.sleep(30); // one recorded packet
				return true;
			}
			@Override
			public void recordSocketStop() {
			}
			@Override
			public void recordAudioDispose() {
			}
		});
		audio.setFullDuplex();
		audio.startRecord(null);
		Thread.sleep(900);
		audio.stopRecord();
		assertTrue(packets.toString(), packets.get() > 10);
	}
}
