/*
 * Plays the NVS1011WR's stream through the RTSP base class, building the RTSP URL from the RTSP
 * port the device advertises on its HTTP root page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNvs1011Wr extends CameraStubRtsp {
	public static final String CAMERA_UNKNOWN_NVS1011WR = "NVS1011WR";
	static final int CAPABILITIES = 4097;
	
	static final String URL_PATH_RTSP_HIGH = "/1/cif";
	static final String URL_PATH_RTSP_LOW = "/1/qcif";
	
	public CameraNvs1011Wr(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);

		_bIgnoreInitialNonKeyFrames = false;
	}
	 
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// the RTSP port is read from the "rtsp=" value of the root page
		String strRtspUrl = null;
		String strParms = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", null, null, 15000);
		// For example, "rtsp=554;" gives port 554; a missing or unparsable value gives -1, and
		// then null is returned so no stream URL is produced.
		String strCurPort = StringUtils.getValueBetween(strParms, "rtsp=", ";");
		int iRtspPort = StringUtils.toint(strCurPort, -1);
		if (iRtspPort >= 0) {
			// Widths of 320 or more use the cif path and narrower ones the qcif path; the HTTP URL
			// gets the RTSP port before it is rewritten to rtsp with the credentials.
			String strHttpUrl = WebCamUtils.changePort(m_strUrlRoot + (iScreenWidth >= 320 ? URL_PATH_RTSP_HIGH : URL_PATH_RTSP_LOW), iRtspPort);
			strRtspUrl = convertHttpUrlToRtsp(strHttpUrl, getUsername(), getPassword(), true, false);
		}

		return (strRtspUrl);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strMake, String strCategory) {
			super(strMake, strCategory, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol() {
			return (PROTOCOL.WEB_HOST_PORT);
		}
		
		@Override
		public int getDefaultPort() {
			// The web port is only used to read the root page; the stream itself uses the
			// advertised RTSP port.
			return 80;
		}
		
		@Override
		public String getComment() {
			return "Make sure RTSP port is accessible.";
		}
		
	}
	
}
