package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissingDriversPart3Test {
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
}
