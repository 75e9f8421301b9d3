/*
 * Opens the RTSP stream of this camera model and overrides nothing but the stream URL: it always
 * uses stream /0/video0 on the configured root, ignores the Ch.# field and follows no redirect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraShixin109HRtspOld extends CameraStubRtsp {
	public static final String CAMERA_SHIXIN_IP109H_RTSP = "Shixin IP-109H RTSP";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider( String strCategory, String strModel ) {
			super( strCategory, strModel, CAPABILITIES );
		}
	}
	
	static final int CAPABILITIES = 1;

	static final String URL_PATH_RTSP = "/0/video0";
	
	public CameraShixin109HRtspOld( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword ) {
		super( cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_RTSP;
		// The URL passes through replaceDefaultPort with 80 before it is converted. The two flags
		// given to convertHttpUrlToRtsp are the reverse of those the other Shixin driver passes.
		strUrl = WebCamUtils.replaceDefaultPort(strUrl, 80 );
		return convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), true, false );
	}
}
