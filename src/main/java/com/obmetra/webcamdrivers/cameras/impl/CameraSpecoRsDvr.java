/*
 * Supplies the RTSP URL for one recorder channel, leaving stream handling to the CameraStubRtsp
 * base class. The HTTP root and credentials are converted into an RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSpecoRsDvr extends CameraStubRtsp {
    public static final String CAMERA_SPECO_RS_DVR = "Speco Tech RS DVR";

    final static String TAG = CameraSpecoRsDvr.class.getSimpleName();

    final static int CAPABILITIES = 4113;

    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	public String getComment(){
    		return "Experimental driver. It may not work properly.";
    	}
    }
	
    final static String URL_PATH_RTSP = "/Live/Channel=%1$d";

    public CameraSpecoRsDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

	@Override
	protected String getRtspUrl(int screenWidth, int screenHeight, boolean isForeground) {
		// The configured instance counts from 1 and the channel from 0, so instance "3" gives
		// "/Live/Channel=2"; 1 is passed to toint as the default.
		int channel = StringUtils.toint(m_strCamInstance, 1)-1;
		
		String urlPath = String.format(URL_PATH_RTSP, channel);
		String strUrl = m_strUrlRoot + urlPath;
		// The http-style URL is rewritten as an RTSP URL that carries the credentials.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		
		return strUrl;

	}
}
