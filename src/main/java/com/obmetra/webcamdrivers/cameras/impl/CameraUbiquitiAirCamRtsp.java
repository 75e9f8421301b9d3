/*
 * Builds an RTSP stream URL for one channel from the URL root, the channel number and the
 * credentials, and returns it from getRtspUrl.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUbiquitiAirCamRtsp extends CameraStubRtsp {
	public static final String CAMERA_UBIQUITI_AIRCAM_RTSP = "Ubiquiti AirCam RTSP";

	static final String URL_PATH_RTSP = "/ch0%1$d_0";
	static final int CAPABILITIES = 17;
	
	public CameraUbiquitiAirCamRtsp(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = null;

		int iChan;
		// An empty instance gives channel 1; otherwise the parsed number minus one is used. So "2"
		// gives "/ch01_0", "1" gives "/ch00_0", and an empty instance also gives "/ch01_0".
		if(StringUtils.isEmpty(m_strCamInstance))
			iChan = 1;
		else
			iChan = StringUtils.toint(m_strCamInstance, 1) - 1;
		
		
		// The literal "0" before %1$d is always present, so channel 10 yields "/ch010_0".
		strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iChan);
	
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return strUrl;

	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);

		}

		@Override
		public String getComment() {
			return "Camera may only allow 1 connection at a time.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		
	}
}
