/*
 * Streams one numbered channel of a multi-channel recorder over RTSP. getRtspUrl puts the channel
 * number into an H.264 path and turns the HTTP root into an RTSP URL that carries the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvc791 extends CameraStubRtsp {
	static final String TAG = CameraAvTechAvc791.class.getSimpleName();
	public static final String CAMERA_AVTECH_AVC791 = "AVTECH AVC791 DVR";
	
	final static String URL_PATH_RTSP = "/live/h264/ch%1$d";
	final static int CAPABILITIES = 4113;
	
	public CameraAvTechAvc791(CameraProviderInterface clazz, String strUrlRoot, String strUsername,
			String strPassword) {
		super(clazz, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		// m_strCamInstance selects the channel, with 1 passed as the fallback value; for example,
		// instance "3" gives the path /live/h264/ch3.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
		String strUrlImage = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		return convertHttpUrlToRtsp(strUrlImage, getUsername(), getPassword(), true, false);
	}

	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
