/*
 * One extra model name for the parent driver, with no overrides.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Avermedia EB/EH DVRs over the raw TCP login and GET_FRAME protocol of CameraAvermediaEbEhH264.
 */
public class CameraAvermediaEbEhSeries extends CameraAvermediaEbEhH264 {
	public static final String CAMERA_AVERMEDIA_EB_EH_SERIES = "Avermedia EB/EH Series";

	/**
	 * Forwards only category and model, so the parent provider's capabilities apply unchanged.
	 */
	public static class CameraProvider extends CameraAvermediaEbEhH264.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * The root, username and password go straight to the parent, which handles the connection.
	 */
	public CameraAvermediaEbEhSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
