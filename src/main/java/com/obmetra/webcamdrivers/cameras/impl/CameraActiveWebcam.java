/*
 * Builds one snapshot URL per camera number and leaves everything else to CameraStubMjpeg. Only
 * getJpegUrl is overridden, so no stream path of this server's own is given.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Active WebCam serves each of its cameras as a JPEG named by the camera number, e.g. Ch.# 2
 * gives "/cam_2.jpg".
 */
public class CameraActiveWebcam extends CameraStubMjpeg {
	public static final String CAMERA_ACTIVE_WEBCAM = "Active WebCam";
	static final String TAG = CameraActiveWebcam.class.getSimpleName();
	static final int CAPABILITIES = 17;

	/**
	 * %1$s takes the string form of getCamInstance(), so a non-numeric value is inserted as it is.
	 */
	static final String URL_PATH_IMAGE = "/cam_%1$s.jpg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraActiveWebcam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The screen size and visibility arguments play no part; only the camera instance changes
		// the URL.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}
}
