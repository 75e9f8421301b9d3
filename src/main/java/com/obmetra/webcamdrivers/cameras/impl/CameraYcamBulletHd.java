/*
 * Drives a Y-Cam Bullet HD through its RTSP base class. getRtspUrl picks one of three stream paths
 * from the channel field and turns the root URL into an authenticated RTSP address. The
 * extra-button methods expose light and motion menus and send the matching /form requests over
 * HTTP. The light-off value in _iLightOff carries over between presses, so the order of LIGHT_ON
 * and LIGHT_OFF presses decides what the camera receives.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraYcamBulletHd extends CameraStubRtsp {

	static final String TAG = CameraYcamBulletHd.class.getSimpleName();
	
	public static final String CAMERA_YCAM_BULLET_HD = "Y-Cam Bullet HD";
	
	final static int CAPABILITIES = 4113;
	
	final static String URL_PATH_VIDEO_1  = "/live_mpeg4.sdp";
	final static String URL_PATH_VIDEO_2  = "/live_mpeg4_1.sdp";	
	final static String URL_PATH_VIDEO_3  = "/live_3gpp.sdp";	
	

	final static EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[] {
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS	
	};
	
	/**
	 * Value sent with the next LIGHT_OFF press; it flips between 0 and 2 on each such press, and
	 * LIGHT_ON resets it to 0.
	 */
	int _iLightOff = 0;

	public CameraYcamBulletHd(CameraProviderInterface cameraProvider, String strUrlRoot, String strUser, String strPassword) {
		super(cameraProvider, strUrlRoot, strUser, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = URL_PATH_VIDEO_1;
		// The channel field is 1-based and defaults to 1 when it is not a number; for example "2"
		// gives index 1 and selects /live_mpeg4_1.sdp, while any index other than 0, 1 or 2 keeps
		// the first stream.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;

		if (iCamInstance==0)
			strUrl = URL_PATH_VIDEO_1;
		else
		if (iCamInstance==1)
			strUrl = URL_PATH_VIDEO_2;
		else
		if (iCamInstance==2)
			strUrl = URL_PATH_VIDEO_3;
		
		// The path is joined to the HTTP root first, and convertHttpUrlToRtsp then builds the RTSP
		// address with the stored credentials.
		strUrl = m_strUrlRoot + strUrl;
		
		strUrl =  CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);		
		
		return strUrl;
	}
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int i) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, i);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// Labels other than the two menu entries listed in g_extraLabels yield null.
		EXTRA_LABEL[] output = null;
		
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
		else
		if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		
		return output;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		String strUrl = null;
		
		switch (extra) {
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
				_iLightOff = 0;
			break;
			case LIGHT_OFF:				
				// Both parameters take the same stored value: starting from 0, the first LIGHT_OFF
				// sends BWCTRL=0&LEDCTRL=0, the next sends 2 for both, then 0 again.
				strUrl = m_strUrlRoot + String.format("/form/setNightVision?BWCTRL=%1$d&LEDCTRL=%1$d", _iLightOff);
				_iLightOff = _iLightOff==2 ? 0 : 2;
			break;
			case MOTION_OFF:
				strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=0";
			break;
			case MOTION_ON:
				strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=1";
			break;
			default:
			break;
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		// Success means only that the camera answered with some text within 15 seconds; the body
		// is not inspected.
		return strHtml!=null;
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String category, String brand) {
			super(category, brand, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public int getDefaultPort() {
			return 80;
		}

		@Override
		public String getComment() {
			return "Select AAC audio and lower resolution / frame rate for faster refresh.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}

}
