package com.obmetra.webcamdatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing a camera as a link and exporting/importing cameras as XML keep every field. */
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

	@Test
	public void xmlExportImportRoundTrip() throws Exception {
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication()).open();
		db.createRow(row());
		String strXml = WebCamCamerasDbUtils.exportCamerasToXml(db, null);
		db.deleteAll();
		WebCamCamerasDbCache.clearCache();

		assertTrue(WebCamCamerasDbUtils.importXml(db, 10, new ByteArrayInputStream(strXml.getBytes("UTF-8")), new StringBuilder()));
		List<CameraRow> rows = db.fetchAllRows(false);
		assertEquals(1, rows.size());
		assertEquals(CameraRow.filterName(row().name), rows.get(0).name);
		assertEquals(row().url, rows.get(0).url);
		assertEquals(row().password, rows.get(0).password);
		db.close();
	}
}
