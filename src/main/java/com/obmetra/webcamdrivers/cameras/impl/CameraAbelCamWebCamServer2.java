/*
 * Gives the inherited CameraStubMjpeg behaviour this server's snapshot and stream paths by
 * overriding its two URL hooks. Screen size and visibility never change the URL, and no channel is
 * inserted. The credentials go unchanged to the base constructor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Second driver for AbelCam WebCam Server. Unlike CameraAbelCamWebCamServer, both the snapshot and
 * the stream are requested with the username and password as entered.
 */
public class CameraAbelCamWebCamServer2 extends CameraStubMjpeg {
	public static final String CAMERA_MAKE_MODEL = "AbelCam WebCam (2)";
	static final String TAG = CameraAbelCamWebCamServer2.class.getSimpleName();
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/screen.jpg";
	static final String URL_PATH_MJPEG = "/screen.mjpg";

	/**
	 * Registers the model under the caller's category and name with this class's CAPABILITIES
	 * mask.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAbelCamWebCamServer2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// m_strUrlRoot is joined without a separator, so a root that ends in '/' gives
		// '//screen.jpg'.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Same direct join as the snapshot path; this stream URL is fixed for every call.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
}
