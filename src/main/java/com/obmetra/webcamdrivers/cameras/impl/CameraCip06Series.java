package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Polls single JPEG snapshots. The credentials travel in the query, as on the Shixin cameras,
 * e.g. "/snapshot.jpg?user=admin&pwd=1234".
 */
public class CameraCip06Series extends CameraStubMjpeg {
	public static final String CAMERA_CIP_06 = "CIP-06";
	public static final String CAMERA_UNKNOWN_IP_06 = "Unknown IP-06";
	public static final String CAMERA_SHIXIN_IP_510 = "Shixin IP-510";
	static final String TAG = CameraCip06Series.class.getSimpleName();
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraCip06Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
	}
}
