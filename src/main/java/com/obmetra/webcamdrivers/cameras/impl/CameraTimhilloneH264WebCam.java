/*
 * Points the player at one fixed stream on the camera. getRtspUrl appends /live.sdp to the root
 * and converts the result to RTSP with the stored credentials. The provider registers the model
 * with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Timhillone H264 WebCam: the camera's RTSP stream.
 */
public class CameraTimhilloneH264WebCam extends CameraStubRtsp {
    public static final String CAMERA_TIMHILLONE_H264_WEBCAM = "Timhillone H264 WebCam";
    static final int CAPABILITIES = 4097;
    static final String URL_PATH_RTSP = "/live.sdp";

    public CameraTimhilloneH264WebCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // getCamInstance is not called, so every instance of this driver reads the same stream
        // whatever Ch.# holds. Screen size and visibility are ignored as well.
        String strUrl = m_strUrlRoot + URL_PATH_RTSP;
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
