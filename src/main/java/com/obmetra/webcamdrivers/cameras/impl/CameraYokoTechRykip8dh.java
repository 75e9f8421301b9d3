/*
 * Builds the RTSP stream address for one camera model. getRtspUrl picks a stream path from the
 * screen width, appends it to the root URL and passes the result with the credentials to the
 * parent's convertHttpUrlToRtsp. The nested provider registers the model with a web host-and-port
 * address whose default port is 80.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYokoTechRykip8dh extends CameraStubRtsp {
	public final static String CAMERA_YOKOTECH_RYKIP_8DH = "Yoko Tech RYK-IP 8/D/H Series";
	final static int CAPABILITIES = 4097;
	
	final static String URL_PATH_RTSP_HIGH = "/h264";
	final static String URL_PATH_RTSP_LOW = "/3gpp";
	final static String TAG = CameraYokoTechRykip8dh.class.getSimpleName();
	
	public CameraYokoTechRykip8dh(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String output;
		
		// Widths above 320 get the high path and anything else gets the low one: a width of 640
		// gives "/h264", while 320 gives "/3gpp".
		final String strRtspPath = iScreenWidth > 320 ? URL_PATH_RTSP_HIGH : URL_PATH_RTSP_LOW;
		final String strUrl = m_strUrlRoot + strRtspPath;
		output = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);	
		
		return output;
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public PROTOCOL getProtocol() { return PROTOCOL.WEB_HOST_PORT; };
		@Override
		public int getDefaultPort() { return 80; };

	}

	
}
