package com.obmetra.webcamdrivers.cameras.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/*
 * The rules of their own in the drivers of issue 11: URLs built from the camera instance and the
 * credentials, and the login blocks the cameras expect.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingDriversPart4Test {
	static final String ROOT = "http://127.0.0.1:8080";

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
}
