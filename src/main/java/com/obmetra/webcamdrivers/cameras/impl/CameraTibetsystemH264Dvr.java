/*
 * Supplies the RTSP address for these DVRs. getRtspUrl first builds an HTTP-form URL from the root
 * and the channel, then hands it and the stored credentials to convertHttpUrlToRtsp. The provider
 * passes CAPABILITIES to the CameraStubRtsp provider base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Tibetsystem H.264 DVRs: the RTSP stream of the channel in Ch.#.
 */
public class CameraTibetsystemH264Dvr extends CameraStubRtsp {
    public static final String CAMERA_TIBETSYSTEM_H264_DVR = "Tibetsystem H.264 DVR";
    /**
     * Further model names served by the same /ch path and provider.
     */
    public static final String CAMERA_SWANN_DVR16_8900 = "Swann DVR16-8900";
    public static final String CAMERA_LG_LE1004 = "LG LE1004";
    static final int CAPABILITIES = 4113;
    static final String URL_PATH_RTSP = "/ch%1$s";

    public CameraTibetsystemH264Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // Nothing separates "ch" from the number, so root R with channel 2 gives R/ch2 before
        // conversion. Screen size and visibility are ignored.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
