/*
 * Points an RTSP driver at this camera's stream. CameraStubRtsp does the connection and playback,
 * and this class overrides only getRtspUrl. It builds the stream address from the user's HTTP
 * root, so the host typed for the web interface also locates the video.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLogitechAlert extends CameraStubRtsp
{
    static final String TAG = CameraLogitechAlert.class.getSimpleName();
   
    public static final String CAMERA_LOGITECH_ALERT = "Logitech Alert";
    final static String URL_PATH_RTSP = "/HighResolutionVideo";
    final static int CAPABILITIES = 1;
    
    /**
     * Chains to CameraStubRtsp.CameraProvider with this class's CAPABILITIES.
     */
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
  
    public CameraLogitechAlert(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    /**
     * The high resolution stream under the HTTP root, rewritten as an RTSP URL.
     */
    @Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The path is appended before conversion, and the credentials from getUsername and
        // getPassword go into convertHttpUrlToRtsp. Screen size and visibility never change the
        // address.
        String strWebCamUrl = m_strUrlRoot + URL_PATH_RTSP;
        String strRtspUrl = convertHttpUrlToRtsp(strWebCamUrl, getUsername(), getPassword(), true, false);
        return strRtspUrl;
    }
}
