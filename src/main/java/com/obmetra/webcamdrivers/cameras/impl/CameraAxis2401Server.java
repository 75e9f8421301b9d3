/*
 * Lists another model name for the parent server class. The provider extends the parent's
 * provider, so it inherits that provider's capability value, and the camera only forwards its
 * constructor arguments.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same axis-cgi video, PTZ, relay and audio as the Axis 2400 Server Series.
 */
public class CameraAxis2401Server extends CameraAxis2400Server {
	public static final String CAMERA_AXIS_2401 = "Axis 2401 Server Series";

	public static class CameraProvider extends CameraAxis2400Server.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraAxis2401Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
