package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpRtsp extends CameraStubRtsp {

	final static int CAPABILITIES=4097;
	final static String TAG = CameraDahuaIpRtsp.class.getSimpleName();

	public final static String CAMERA_DAHUA_CAMERA_RTSP = "Dahua Camera RTSP";

	/**
	 * Dahua Camera RTSP can use two streams - HD and VGA - options bit flags.
	 */
	public CameraDahuaIpRtsp(CameraProviderInterface rc, String strUrl, String strUsername, String strPassword) {
		super(rc, strUrl, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strChannel = "1";  //pick right channel
		// Option bit 32 selects subtype 1; when it is clear, subtype 0 is requested.
		String strSubtype = isOptionSet(32)?"1":"0"; //default - HD; vga - subtype 1
		String strAuth = "";

		// credentials are passed base64-encoded in the url
		String strUsername = StringUtils.toString(getUsername());
		// With an empty username no authbasic parameter is added, but the credentials are still
		// handed to convertHttpUrlToRtsp.
		if (strUsername.length() > 0) {
			String strPassword = StringUtils.toString(getPassword());
			strAuth = strUsername + ":" + strPassword;
			strAuth = EncodingUtils.base64Encode(strAuth.getBytes());
			strAuth = "&authbasic="  + strAuth;  //use this for VLC to authenticate
		}
		// Example: user "a", password "b", bit 32 clear gives
		// "/cam/realmonitor?channel=1&subtype=0&authbasic=YTpi".
		final String strUrl = m_strUrlRoot+String.format("/cam/realmonitor?channel=%1$s&subtype=%2$s%3$s", strChannel, strSubtype, strAuth);
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

	static public class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
