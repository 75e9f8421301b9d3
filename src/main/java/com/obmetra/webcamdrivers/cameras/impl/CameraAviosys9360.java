/*
 * Adds one more model name on top of the parent camera class and overrides no behaviour, so video
 * and audio handling are inherited unchanged and the constructor only forwards its four arguments.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same MJPEG video and RTSP audio as the AVIOSYS Kamera 9070 Series.
 */
public class CameraAviosys9360 extends CameraAviosysKamera9070Series {
	public static final String CAMERA_AVIOSYS_9360 = "AVIOSYS 9360";
	/**
	 * Static so the nested provider can read it inside its super call, before any instance exists;
	 * it hides any same-named static of the parent.
	 */
	static final int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAviosys9360(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
