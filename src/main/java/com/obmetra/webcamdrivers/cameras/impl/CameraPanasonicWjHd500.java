/*
 * Fetches still images over HTTP with a UID session key and a selected channel, both held in a
 * HostInfo object looked up by URL root and class. The whole of getBitmap runs synchronized on
 * that HostInfo, so instances on the same host take turns. Each call gets a key if none is stored,
 * sends a channel-select request when the channel differs from the last one sent, and then loads
 * the image. A failed load clears both the key and the channel, so the next call logs in again and
 * selects the channel again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraPanasonicWjHd500 extends CameraInterface.Stub {

    public static final String CAMERA_WJ_HD500= "Panasonic WJ-HD500";

    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/cgi-bin/camera?UID=%1$s";

    public CameraPanasonicWjHd500(CameraProviderInterface provider, String strUrlRoot, String strUsername, 
            String strPassword) 
    {
        super(provider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1, 1);
    }

    @Override
    public Bitmap getBitmap(int iWindowSizeX, int iWindowSizeY, boolean bIsVisible) 
    {
        Bitmap bitmapOutput = null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo) {

            if (hostInfo._strSessionKey == null) {

                String strUrl = m_strUrlRoot + "/cgi-bin/getuid?PAGE=1332724907026&FILE=hdrindex.html";
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
                        15000);

                // The key is the text between "UID=" and the next "&"; if it stays null, the image
                // step is skipped and null is returned.
                hostInfo._strSessionKey = StringUtils.getValueBetween(strHtml, "UID=", "&");
            }

            if (hostInfo._strSessionKey != null) {

                String strChannel = getCamInstance();
                // The channel is remembered per host, so camctrl is sent only on a change: last
                // "1" and now "3" sends CHSEL=3, while "3" again sends nothing.
                if (!StringUtils.equals(hostInfo._strLastChannel, strChannel)) {

                    String strUrl = m_strUrlRoot + String.format("/cgi-bin/camctrl?UID=%1$s&CHSEL=%2$s", 
                            hostInfo._strSessionKey, strChannel);
                    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 
                            15000);

                    // Recorded without checking the reply of the select request.
                    hostInfo._strLastChannel = strChannel;
                }

                String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, hostInfo._strSessionKey);

                int iScaleDown = getScaleState().getScaleDown(bIsVisible);

                bitmapOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
                if (bitmapOutput == null) {

                    // Clearing the channel as well forces a fresh select after the next login.
                    hostInfo._strSessionKey = null;
                    hostInfo._strLastChannel = null;
                }
            }
        }

        return bitmapOutput;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {

            super(strCategory, strModel, CAPABILITIES);
        }
    }

}
