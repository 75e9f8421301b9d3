package com.obmetra.webcamdrivers.cameras.impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/*
 * Rules of their own in the drivers of issue 9 (missing drivers, part 2), each camera built by its
 * provider as CameraFactory does and then given its instance.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingDriversPart2Test {
	static final String ROOT = "http://127.0.0.1:8080";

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
}
