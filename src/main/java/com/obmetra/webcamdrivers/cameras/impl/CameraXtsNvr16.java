/*
 * Supplies the RTSP stream address for this NVR. getRtspUrl builds an HTTP-form URL with the
 * channel under /live, then converts it to RTSP with the stored credentials. The provider passes
 * CAPABILITIES to the CameraStubRtsp base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * XTS XTS-NVR16: the RTSP stream of the channel in Ch.#.
 */
public class CameraXtsNvr16 extends CameraStubRtsp {
    public static final String CAMERA_XTS_NVR16 = "XTS XTS-NVR16";
    static final int CAPABILITIES = 4113;
    static final String URL_PATH_RTSP = "/live/ch%1$s";

    public CameraXtsNvr16(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Root R with Ch.# 3 gives R/live/ch3 before conversion. Screen size and visibility are
        // ignored.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
