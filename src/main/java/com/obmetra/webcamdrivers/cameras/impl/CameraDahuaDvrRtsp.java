/*
 * Builds the RTSP address for a DVR's live view, leaving streaming to CameraStubRtsp. The channel
 * is the camera instance string, option 32 picks subtype 1 instead of 0, and a non-empty username
 * adds base64 of user:password as an authbasic parameter.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaDvrRtsp extends CameraStubRtsp {
	static final String
		TAG = CameraDahuaDvrRtsp.class.getSimpleName()
	;
	
	static final int
		CAPABILITIES = 4113
	;	

	public static final String
		CAMERA_DAHUA_DVR_RTSP = "Dahua DVR RTSP"
	,	CAMERA_WEBSERVICE3_DVR_RTSP = "WebService v3.0 RTSP"
	;	

	public CameraDahuaDvrRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}	
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String 
			strChannel = getCamInstance()
		,	s = isOptionSet(32) ? "1" : "0"
		,	strAuth = ""
		;		
		String strUsername = StringUtils.toString(getUsername());
		if (strUsername.length() > 0) {
			String strPassword = StringUtils.toString(getPassword());
			// For user "a" and password "b", "a:b" encodes to "YTpi".
			strAuth = EncodingUtils.base64Encode((strUsername+":"+strPassword).getBytes());
			strAuth = "&authbasic="+strAuth;
		}		
		
		// For channel 2 with option 32 unset and no username:
		// /cam/realmonitor?channel=2&subtype=0, appended to the URL root and converted to RTSP
		// form.
		String strUrl = String.format("/cam/realmonitor?channel=%1$s&subtype=%2$s%3$s", strChannel, s, strAuth);
		String strUrlRtsp = convertHttpUrlToRtsp(m_strUrlRoot+strUrl, null, null, true, false);
		return strUrlRtsp;
	}	
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);				
		}
	}
}
