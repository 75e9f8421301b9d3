/*
 * Streams video over RTSP and picks one of two paths from the Ch.# instance. Instance "1" selects
 * the root path, and any other value, including null, selects "/v2". The provider reports a web
 * host/port protocol with default port 80 and marks the model as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraProvideoWcSeries extends CameraStubRtsp {

	public static final String CAMERA_PROVIDEO_WC_SERIES = "Provideo SD-65/75XMP";
	
	static final String URL_PATH_RTSP_HIGH = "/"; // high quality
	static final String URL_PATH_RTSP_LOW = "/v2";  // lower quality

	static final int CAPABILITIES = 4113;
	
	public CameraProvideoWcSeries(
			CameraProviderInterface camProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		String strPath = CameraProvideoWcSeries.URL_PATH_RTSP_LOW;
		// "1".equals stays null-safe, so an unset instance, or instance "2", keeps the low-quality
		// path.
		if ("1".equals(m_strCamInstance))
			strPath = CameraProvideoWcSeries.URL_PATH_RTSP_HIGH;
		
		String strUrl = m_strUrlRoot + strPath;
		// The RTSP URL is built with the fixed user name "root" and the configured password, not
		// getUsername(). Changing the user requires editing this call.
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, "root", getPassword(), false, true);
		return strUrl;
	}
	
	/**
	 * Registers the model under the RTSP provider with this class's CAPABILITIES value, then
	 * overrides protocol, port, setup note and DVR flag.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}		
		

		@Override
		public int getDefaultPort() {
			return 80;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Stream 2 is better for mobile. May require admin account or disable RTSP authentication.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}		
	}
	
}
