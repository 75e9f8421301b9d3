package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same per-camera RTSP stream as the Bosch 400/600 DVR.
 */
public class CameraBoschDvr extends CameraBosch400Dvr {
	public static final String CAMERA_BOSCH_DVR = "Bosch DVR";
	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraBoschDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
