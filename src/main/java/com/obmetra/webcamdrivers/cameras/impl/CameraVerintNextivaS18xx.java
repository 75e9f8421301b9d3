/*
 * Builds this camera model's RTSP address on top of CameraStubRtsp, choosing the media path by the
 * configured camera instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVerintNextivaS18xx extends CameraStubRtsp
{
    static final String TAG = CameraVerintNextivaS18xx.class.getSimpleName();
   
    public static final String CAMERA_VERINT_NEXTIVA_S18xx = "Verint Nextiva S18xx";
    final static String URL_PATH_RTSP = "/media/%1$s/video/1";
    final static int CAPABILITIES = 4113;
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
  
    public CameraVerintNextivaS18xx(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    @Override protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The camera instance fills the only slot, so instance 2 gives m_strUrlRoot followed by
        // /media/2/video/1. The HTTP-style address is then rewritten as an RTSP one that carries
        // the credentials. Screen size and visibility are not used.
        String strWebCamUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
        String strRtspUrl = convertHttpUrlToRtsp(strWebCamUrl, getUsername(), getPassword(), true, false);
        return strRtspUrl;
    }
}
