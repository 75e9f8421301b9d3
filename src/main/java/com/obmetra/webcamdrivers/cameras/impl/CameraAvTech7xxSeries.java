/*
 * Gives five model names to the guest-CGI driver without changing anything. Snapshot, stream and
 * capabilities all come from CameraAvTechServer.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * AVTECH 7xx DVRs and their relabelled models, through the guest CGI of CameraAvTechServer.
 */
public class CameraAvTech7xxSeries extends CameraAvTechServer {
	public static final String CAMERA_AVTECH_7XX = "AVTECH 7xx DVR Series";
	public static final String CAMERA_CPCAM_5XX = "CPCAM 5xx DVR Series";
	public static final String CAMERA_TSM_CCTVDVR_MPEG4 = "TSM CCTVDVR MPEG4";
	public static final String CAMERA_SWANN_DVR4_PRO_NET = "Swann DVR4-Pro-Net";
	public static final String CAMERA_SUPERCIRCUITS_DVQ2 = "Supercircuits DVQ-2";

	/**
	 * No mask is passed here, so the parent provider's CAPABILITIES applies.
	 */
	public static class CameraProvider extends CameraAvTechServer.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * Any change to the parent's URL paths also changes every model listed in this class.
	 */
	public CameraAvTech7xxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
