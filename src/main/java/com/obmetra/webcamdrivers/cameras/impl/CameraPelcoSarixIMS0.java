/*
 * Points an RTSP driver at this camera's first stream. CameraStubRtsp handles connecting and
 * playing, and only getRtspUrl is overridden here. The address starts from the HTTP root the user
 * entered.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPelcoSarixIMS0 extends CameraStubRtsp
{
    static final String TAG = CameraPelcoSarixIMS0.class.getSimpleName();
   
    public static final String CAMERA_PELCO_SARIX_IMS0 = "Pelco Sarix IMS0";
    final static String URL_PATH_RTSP = "/stream1";
    final static int CAPABILITIES = 1;
    
    /**
     * Chains to CameraStubRtsp.CameraProvider with this class's CAPABILITIES.
     */
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
  
    public CameraPelcoSarixIMS0(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    /**
     * The first stream of the camera, "/stream1" under the HTTP root, rewritten as an RTSP URL.
     */
    @Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The path is added to the HTTP root before conversion. The credentials from getUsername
        // and getPassword are passed into convertHttpUrlToRtsp, and screen size and visibility
        // never change the result.
        String strWebCamUrl = m_strUrlRoot + URL_PATH_RTSP;
        String strRtspUrl = convertHttpUrlToRtsp(strWebCamUrl, getUsername(), getPassword(), true, false);
        return strRtspUrl;
    }
}
