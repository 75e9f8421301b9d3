package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** RTSP cameras against the RTSP stand-in (stubs/rtsp): a frame of the stream's size, and its G.711 audio played */
@RunWith(RobolectricTestRunner.class)
public class RtspStandInTest {

	Process _server;
	String _strUrl;

	@Before
	public void startStandIn() throws Exception {
		int iPort;
		try (ServerSocket s = new ServerSocket(0)) {
			iPort = s.getLocalPort();
		}
		_server = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp/rtsp_server.py", Integer.toString(iPort), "352", "288")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(_server.getInputStream())).readLine());
		_strUrl = "rtsp://127.0.0.1:" + iPort + "/live";
	}

	@After
	public void stopStandIn() {
		_server.destroy();
	}

	CameraInterface createCamera(String strLabel) {
		return CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(), strLabel, _strUrl, "admin", "secret", "1");
	}

	@Test
	public void cameraShowsAFrameOfTheStreamsSize() {
		Bitmap bm = createCamera(CameraGenericUrlRtsp.CAMERA_GENERIC_RTSP).getBitmap(320, 240, true);
		assertNotNull(bm);
		assertEquals(352, bm.getWidth());
		assertEquals(288, bm.getHeight());
	}

	@Test
	public void listeningPlaysTheStreamsAudio() throws Exception {
		AtomicInteger bytes = new AtomicInteger(), peak = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> {
			bytes.addAndGet(data.length);
			for (int i = 0; i + 1 < data.length; i += 2)
				peak.accumulateAndGet(Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))), Math::max);
		};
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			CameraInterface cam = createCamera(CameraGenericUrlRtspTcp.CAMERA_GENERIC_RTSP_TCP);
			cam.turnMicrophoneOn(new AudioPlaybackListener() {
				public void playbackStopped() { }
				public void playbackFailed() { }
			});
			for (int i = 0; i < 50 && bytes.get() < 8000; i++)
				assertNotNull(cam.getBitmap(320, 240, true));
			cam.turnMicrophoneOff();
			cam.lostFocus();
			assertTrue(bytes.get() >= 8000);
			// the stand-in's tone at half volume, not silence
			assertTrue(peak.get() > 8000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}
}
