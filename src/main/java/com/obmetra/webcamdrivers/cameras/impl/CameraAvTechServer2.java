/*
 * Two model names with no overrides.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Second driver for AVTECH DVRs: the per-channel RTSP stream of the AVC791 instead of the guest
 * CGI of CameraAvTechServer.
 */
public class CameraAvTechServer2 extends CameraAvTechAvc791 {
	public static final String CAMERA_AVTECH_DVR_2 = "AVTECH DVR (2)";
	public static final String CAMERA_AVTECH_IVS_DVR = "AVTECH IVS DVR";

	/**
	 * The capability mask is the one CameraAvTechAvc791's provider registers, as only category and
	 * model are forwarded.
	 */
	public static class CameraProvider extends CameraAvTechAvc791.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * The stream URL is built entirely by the parent from these values.
	 */
	public CameraAvTechServer2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
