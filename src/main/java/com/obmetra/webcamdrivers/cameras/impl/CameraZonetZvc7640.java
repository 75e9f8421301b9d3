/*
 * Adds the Zonet ZVC7640 and the ABUS TVIP62000 as models of the ZVC7611 driver. The provider and
 * the constructor forward their arguments unchanged, so every request and stream comes from the
 * parent class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Zonet ZVC7640: the /mjpg/video.mjpg stream of CameraZonetZvc7611.
 */
public class CameraZonetZvc7640 extends CameraZonetZvc7611 {

	public static class CameraProvider extends CameraZonetZvc7611.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public final static String CAMERA_ZONET_ZVC7640 = "Zonet ZVC7640";
	public final static String CAMERA_ABUS_TVIP62000 = "ABUS TVIP62000";

	public CameraZonetZvc7640(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}
}
