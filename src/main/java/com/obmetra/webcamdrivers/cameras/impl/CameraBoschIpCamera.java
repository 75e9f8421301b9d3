/*
 * Supplies a fixed snapshot address to the base class through getJpegUrl, and the nested provider
 * hands this class's capability value to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Polls single JPEG snapshots.
 */
public class CameraBoschIpCamera extends CameraStubMjpeg {
	public static final String CAMERA_BOSCH_IP_CAMERA = "Bosch Ip Camera";
	static final String TAG = CameraBoschIpCamera.class.getSimpleName();
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/snap.jpg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraBoschIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
}
