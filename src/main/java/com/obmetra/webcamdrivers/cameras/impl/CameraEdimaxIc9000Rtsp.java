/*
 * Adapts the RTSP base driver to this camera by building only the stream URL. It puts the username
 * and password into the path and switches the scheme to rtsp. All other behavior comes from
 * CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEdimaxIc9000Rtsp extends CameraStubRtsp {
	/******************************************************
	 * public static strings
	 ******************************************************
	 */
	public final static String CAMERA_EDIMAX_IC9000_RTSP = "Edimax IC-9000 RTSP";

	
	/******************************************************
	 * protected static strings
	 ******************************************************
	 */
	// rtsp://<ip>/<ID>.<Password>?udp
	static final String URL_PATH_RTSP = "/%1$s.%2$s?udp";
	
	/******************************************************
	 * public static
	 ******************************************************
	 */
	static final int CAPABILITIES = 1;

	/*****************************************************
	 * CameraEdimaxIc9000Rtsp Class Methods
	 *****************************************************/
	public CameraEdimaxIc9000Rtsp(CameraProviderInterface provider, String strUrlRoot,
			String username, String password) {
		super(provider, strUrlRoot, username, password);
	}

	
	/*****************************************************
	 * Overridables
	 *****************************************************/
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String rtspUrl = m_strUrlRoot
				+ String.format(URL_PATH_RTSP, getUsername(),
						getPassword());
		rtspUrl = rtspUrl.replace("http://", "rtsp://");
		return rtspUrl;
	}

	/*************************
	 * CameraEdimaxIc9000Rtsp Provider
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// Tells users to enter the numeric ID as the username, because getRtspUrl places that
			// value in the ID position of the path.
			String s = "Enter numeric rtsp ID as username and video playback password in password field.";
			return s;
		}
	}

}
