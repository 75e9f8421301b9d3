package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Choosing a make and model and creating its camera, through CameraFactory.getSingleton() as the app does */
@RunWith(RobolectricTestRunner.class)
public class CameraFactoryTest {

	static void assertSortedIgnoringCase(String[] arr) {
		String[] sorted = arr.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		assertArrayEquals(sorted, arr);
	}

	@Test
	public void listsAreSortedAndSplitIntoIpAndWebCams() {
		CameraFactory f = CameraFactory.getSingleton();
		String[] ipCategories = f.getCameraCategories(false);
		assertEquals(CameraProviderInterface.CATEGORY_ALL_BRAND, ipCategories[0]);
		assertSortedIgnoringCase(ipCategories);
		assertArrayEquals(new String[] {"Beach Cams", "College Cams", "Traffic Cams"}, f.getCameraCategories(true));

		String[] ipCams = f.getCameraMakeModels(false), webCams = f.getCameraMakeModels(true);
		assertSortedIgnoringCase(ipCams);
		assertSortedIgnoringCase(webCams);
		Set<String> ip = new HashSet<>(Arrays.asList(ipCams));
		for (String s : webCams) {
			assertFalse(s, ip.contains(s));
		}
		assertTrue(ip.contains("MayGion IP Camera"));
		assertTrue(Arrays.asList(webCams).contains("Traffic Cams US,VA"));

		// one brand, one category, whatever the label's spelling
		assertArrayEquals(new String[] {"Raysharp D9104B", "RaySharp H264 DVR", "RaySharp H264 DVR w/ Web Port"}, f.getCategoryMakeModels("RaySharp"));
		assertNull(f.getCategoryMakeModels(CameraProviderInterface.CATEGORY_ALL_BRAND));
	}

	static boolean declaredByStub(Object o, String strMethod, Class<?>... params) throws NoSuchMethodException {
		return o.getClass().getMethod(strMethod, params).getDeclaringClass() == CameraInterface.Stub.class;
	}

	@Test
	public void everyLabelCreatesCameraOfItsProviderWithInstanceSet() throws NoSuchMethodException {
		Context ctx = RuntimeEnvironment.getApplication();
		CameraFactory f = CameraFactory.getSingleton();
		for (boolean bWebCams : new boolean[] {false, true}) {
			for (String strLabel : f.getCameraMakeModels(bWebCams)) {
				CameraProviderInterface p = f.getProvider(strLabel);
				CameraInterface cam = f.createCamera(ctx, strLabel, "http://127.0.0.1:9", "admin", "secret", "3");
				assertNotNull(strLabel, cam);
				assertSame(strLabel, p.getClass().getEnclosingClass(), cam.getClass());
				// a driver may convert or ignore the instance in its own setCamInstance/getCamInstance
				if (declaredByStub(cam, "setCamInstance", String.class) && declaredByStub(cam, "getCamInstance")) {
					assertEquals(strLabel, "3", cam.getCamInstance());
				}
			}
		}
		assertNull(f.createCamera(ctx, "No Such Camera", "http://127.0.0.1:9", null, null, null));
	}
}
