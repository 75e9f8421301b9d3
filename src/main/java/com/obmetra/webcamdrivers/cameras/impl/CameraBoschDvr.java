/*
 * Lists one more model name for the parent recorder's stream handling. Camera and provider both
 * only forward their constructor arguments, so all behaviour and capabilities come from the parent
 * classes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same per-camera RTSP stream as the Bosch 400/600 DVR.
 */
public class CameraBoschDvr extends CameraBosch400Dvr {
	public static final String CAMERA_BOSCH_DVR = "Bosch DVR";

	public static class CameraProvider extends CameraBosch400Dvr.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraBoschDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
