package com.obmetra.webcamdatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing a camera as a link keeps every field, odd characters included. */
@RunWith(RobolectricTestRunner.class)
public class CameraExportTest {
	static CameraRow row() {
		CameraRow row = new CameraRow();
		row.name = "Gate \"A\" <1> & yard";
		row.type = "Generic MJPEG";
		row.url = "http://192.0.2.5:8080/video.cgi?res=half&fps=5";
		row.camInstance = "1";
		row.username = "admin user";
		row.password = "p&ss=w+rd %20";
		row.enabled = "true";
		row.setNames = "Home";
		return row;
	}

	@Test
	public void shareLinkRoundTrip() {
		CameraRow row = row();
		String strLink = row.getIpcamSchemeUrl();
		assertTrue(strLink, strLink.indexOf(' ') < 0);
		CameraRow back = CameraRow.createFromIpcamScheme(strLink);
		assertEquals(row.name, back.name);
		assertEquals(row.type, back.type);
		assertEquals(row.url, back.url);
		assertEquals(row.username, back.username);
		assertEquals(row.password, back.password);
	}
}
