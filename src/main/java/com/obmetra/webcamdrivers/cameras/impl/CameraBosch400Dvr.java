/*
 * Bosch DVR driver that takes its video from the shared RTSP base class and supplies only the
 * stream address. getRtspUrl puts the camera instance into the /cgi-bin/rtspStream path under the
 * HTTP root and passes the result, with the credentials, to convertHttpUrlToRtsp. The provider
 * passes this model's capability value to the RTSP provider base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

//---------------------------------------
//Bosch 400 / 600 DVR
//---------------------------------------
public class CameraBosch400Dvr extends CameraStubRtsp {
    public static final String CAMERA_BOSCH_400_600 = "Bosch DVR RTSP 440/480/600";
    static final int CAPABILITIES = 4113;
    static final String URL_PATH_RTSP = "/cgi-bin/rtspStream/%1$s";
    static final String TAG = CameraBosch400Dvr.class.getSimpleName();

    //---------------------------------------
    public CameraBosch400Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    //---------------------------------------
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // For example, instance "2" gives m_strUrlRoot + "/cgi-bin/rtspStream/2", which the next
        // line turns into an RTSP address.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
        return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    //--------------------------------------------------------------------------------
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        //--------------------------------------------------------------------------------
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
