/*
 * Groups several model names that all share the parent class's video and audio handling, adding no
 * behaviour of its own. The constructor forwards its arguments unchanged, and the nested provider
 * passes this class's own capability value to ClassStub rather than inheriting one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same MJPEG video and RTSP audio as the AVIOSYS Kamera 9070 Series.
 */
public class CameraAviosysKamera9060Series extends CameraAviosysKamera9070Series {
	public static final String CAMERA_AVIOSYS_KAMERA_9060 = "AVIOSYS Kamera 9060 Series";
	public static final String CAMERA_SWANN_MAX_IP_CAM = "Swann Max-IP-Cam";
	public static final String CAMERA_BLUEJAY_BCN401 = "BlueJay BCN-401";
	public static final String CAMERA_LASER_NT_IPC360 = "Laser NT-IPC360";
	public static final String CAMERA_EDIMAX_IC7000_2 = "Edimax IC-7000 (2)";
	public static final String CAMERA_EDIMAX_IC9000 = "Edimax IC-9000";
	public static final String CAMERA_GEMBIRD_CAM77IP = "Gembird CAM77IP";
	/**
	 * Static so the provider's constructor can pass it in its super call, where no instance exists
	 * yet; it hides any same-named static of the parent.
	 */
	static final int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAviosysKamera9060Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
