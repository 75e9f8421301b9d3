/*
 * Lists one more model name under the parent class. The provider extends the parent's provider and
 * inherits its capability value, and the camera only forwards its constructor arguments, so all
 * behaviour comes from the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The IVS-100 is sold as the AgileMesh G1 and speaks the video port protocol of the G2.
 */
public class CameraCynixIvs100 extends CameraAgileMeshG2 {
	public static final String CAMERA_CYNIX_IVS100 = "IVS-100";

	public static class CameraProvider extends CameraAgileMeshG2.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraCynixIvs100(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
