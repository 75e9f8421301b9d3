package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.impl.TrafficCamUtils.CALL;
import com.obmetra.webcamdrivers.cameras.impl.TrafficCamUtils.RootUrlInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The listing format of the beach, college and traffic cams (src/main/assets/{bc,cc,tc}) */
@RunWith(RobolectricTestRunner.class)
public class TrafficCamUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Map<String, RootUrlInfo> parse(String strText) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), strText.getBytes(StandardCharsets.UTF_8));
		try (InputStream is = new FileInputStream(f)) {
			return TrafficCamUtils.createRootUrlInfosFromInputStream(is);
		}
	}

	@Test
	public void listFileGivesSectionsAndCameras() throws Exception {
		Map<String, RootUrlInfo> sections = parse("// a comment\n"
			+ "{\nSN: NY, New York City Area\nRU: http://cams.example/cam\n:\n"
			+ "I-95 Cross Bronx Expwy : 17.jpg\n a line starting with a space\nHarlem River Dr : 18.jpg\n}\n\n"
			+ "{\nSN: Beach\nRU: http://beach.example/\nTY: REFERER\nVY: 2\nVN: 4\nRF: http://beach.example/page.html\n:\n"
			+ "Pier : img.jpg?a=1 : b\n}\n"
			// a section with no cameras, as the shipped assets hold, is not stored
			+ "{\nSN: US,VA\nRU: http://\nTY: NORMAL\n:\n}\n");
		assertEquals(2, sections.size());
		RootUrlInfo ny = sections.get("NY, New York City Area");
		assertEquals("http://cams.example/cam", ny._strRootUrl);
		assertEquals(CALL.NORMAL, ny._call);
		assertEquals(2, ny._camInstances.size());
		assertEquals("17.jpg", ny._camInstances.get("I-95 Cross Bronx Expwy"));
		assertEquals(1, ny._iScaleVisible);
		assertNull(ny._strReferer);
		RootUrlInfo beach = sections.get("Beach");
		assertEquals(CALL.REFERER, beach._call);
		assertEquals("http://beach.example/page.html", beach._strReferer);
		assertEquals(2, beach._iScaleVisible);
		assertEquals(4, beach._iScaleNotVisible);
		assertEquals(Collections.singletonMap("Pier", "img.jpg?a=1 : b"), beach._camInstances);
		// a section that is not stored leaves the ones after it
		assertEquals(Collections.singleton("Beach"), parse("{\nSN: Empty\nRU: http://e/\n:\n}\n"
			+ "{\nRU: http://unnamed/\n:\ncam : 1.jpg\n}\n{\nSN: Beach\nRU: http://b/\n:\nPier : img.jpg\n}\n").keySet());
	}

	@Test
	public void brokenListFails_loaderGivesLoadCamerasFailedSection() throws Exception {
		for (String strBroken : new String[] {
				"{\nSN: A\nRU: http://a/\n:\ncamera without separator\n}\n",
				"{\nSN: A\nRU: http://a/\nTY: UNKNOWN\n:\ncam : 1.jpg\n}\n" }) {
			try {
				parse(strBroken);
				fail(strBroken);
			} catch (RuntimeException e) {
				// the whole file fails, no partial sections
			}
		}
		Map<String, RootUrlInfo> sections = TrafficCamUtils.createRootUrlInfosFromAsset(RuntimeEnvironment.getApplication(), "tc/tc_none.txt");
		assertEquals(Collections.singleton("Load Cameras Failed"), sections.keySet());
		assertEquals("", sections.get("Load Cameras Failed")._strRootUrl);
		assertEquals(1, sections.get("Load Cameras Failed")._camInstances.size());
	}

	/**
	 * The shipped lists hold their region's section with no cameras (the public lists can't be had
	 * here), which the parser does not store: a listing found in its asset folder offers no root URL,
	 * where a missing one would offer "Load Cameras Failed".
	 */
	@Test
	public void listingProviderRootUrlsComeFromItsAsset() {
		for (String strLabel : new String[] {"Beach Cams UK", "College Cams UK", "Traffic Cams US,VA", "Traffic Cams US,NY"}) {
			CameraProviderInterface p = CameraFactory.getSingleton().getProvider(strLabel);
			assertArrayEquals(strLabel, new String[0], p.getSelectableRootUrls(RuntimeEnvironment.getApplication()));
		}
	}
}
