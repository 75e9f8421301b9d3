/*
 * Gives three more model names to the AV series driver without overriding anything.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same guest CGI video, PTZ and audio as the AVTECH AV series (which also serves the AVN812).
 */
public class CameraAvTechAvn80x extends CameraAvTechAvSeries {
	public static final String CAMERA_AVTECH_AVN80X = "AVTECH AVN80X";
	public static final String CAMERA_LOGILINK_WC0022 = "Logilink WC0022";
	public static final String CAMERA_AVTECH_AVN362 = "AVTECH AVN362";

	/**
	 * Inherits the parent provider's capability mask, because only category and model are
	 * forwarded.
	 */
	public static class CameraProvider extends CameraAvTechAvSeries.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * The credentials and root are passed through unchanged, so authentication follows the
	 * parent's rules.
	 */
	public CameraAvTechAvn80x(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
