/*
 * Points the RTSP base class at this camera's fixed low-quality stream description. It also tells
 * the setup screen that the port is the HTTP one, defaulting to 80, with a note to enable
 * low-resolution RTSP over HTTP on the camera.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideoIQCrd208 extends CameraStubRtsp {
    static final String TAG = CameraVideoIQCrd208.class.getSimpleName();

    public static final String CAMERA_VIDEOIQ_CRD208 = "VideoIQ CRD208";
    final static String URL_PATH_RTSP = "/lowQ.sdp";
    final static int CAPABILITIES = 4097;
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override public String getPortLabel() {
            return "HTTP Port";
        }
        @Override public int getDefaultPort() {
            return 80;
        }
        @Override public String getComment() {
            return "Enable low resolution RTSP over HTTP in camera settings.";
        }
    }
  
    public CameraVideoIQCrd208(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    @Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The path never varies, so screen size, visibility and camera instance do not affect the
        // address; only the root, user name and password do.
        String strWebCamUrl = m_strUrlRoot + URL_PATH_RTSP;
        String strRtspUrl = convertHttpUrlToRtsp(strWebCamUrl, getUsername(), getPassword(), false, true);
        return strRtspUrl;
    }
}
