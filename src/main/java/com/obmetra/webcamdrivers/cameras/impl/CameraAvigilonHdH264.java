/*
 * Builds one fixed stream path, then turns the HTTP-style root into an RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Only the stream URL is built here; CameraStubRtsp does the connecting and decoding.
 */
public class CameraAvigilonHdH264 extends CameraStubRtsp {
	static final String TAG = CameraAvigilonHdH264.class.getSimpleName();

	public static final String CAMERA_AVIGILON_HD_H264 = "Avigilon HD H.264 Camera";
	static final String URL_PATH_RTSP = "/defaultPrimary?streamType=u";
	/**
	 * Registered through this class's provider; it is not read elsewhere in this class.
	 */
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAvigilonHdH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The path ignores screen size and visibility, so every request gets the same primary
		// stream.
		String strUrl = m_strUrlRoot + URL_PATH_RTSP;
		// The username and password from the base class are handed to the conversion along with
		// the two flags, whose effect lives in CameraStubRtsp.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
