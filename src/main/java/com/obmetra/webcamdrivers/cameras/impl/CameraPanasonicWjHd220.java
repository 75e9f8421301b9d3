/*
 * Fetches still images over HTTP with a session UID scraped from a page on the host, and caches
 * that UID per URL root in a static map shared by every instance. getBitmap asks getSessionId for
 * the UID, which logs in only on a cache miss, then builds the image URL from the UID and the
 * camera instance. An image load that returns null calls logout, which drops the cached UID so the
 * next call fetches a new one. Access to the map in both methods is synchronized on the class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraPanasonicWjHd220 extends CameraInterface.Stub {

    public static final String CAMERA_PANASONIC_WJ_HD220 = "Panasonic WJ-HD220";

    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/view/camera.cgi?UID=%1$s&CH=%2$s";

     /**
      * Keyed by URL root, so cameras on the same host share one UID; created by the first instance
      * constructed and reused by later ones.
      */
     static HashMap<String, String> _hashSessionId;

    public CameraPanasonicWjHd220(CameraProviderInterface provider, String strUrlRoot, String strUsername, 
            String strPassword) 
    {
        super(provider, strUrlRoot, strUsername, strPassword);

        if (_hashSessionId == null) {
            _hashSessionId = new HashMap<String, String>();
        }
    }

    String getSessionId() 
    {
        synchronized (CameraPanasonicWjHd220.class) {

            // A cached UID returns at once with no network request.
            String strOutput = _hashSessionId.get(m_strUrlRoot);

            if (strOutput == null) {

                String strUrl = m_strUrlRoot + "/view/getuid.cgi?FILE=/index.html"; 
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), 
                        getPassword(), 15000);

                if (strHtml != null) {

                    int iStart = StringUtils.indexOf(strHtml, "?UID=", 0, true);

                    // Without the marker strOutput stays null and nothing is cached, so getBitmap
                    // returns null and the next call tries the page again.
                    if (iStart > 0) {

                        int iEnd = strHtml.indexOf('&', iStart);
                        strOutput = strHtml.substring(iStart, iEnd);

                        // Only a found UID is cached, so failed lookups are retried on every call.
                        _hashSessionId.put(m_strUrlRoot, strOutput);
                    }
                }
            }

            return strOutput;
        }
    }

    @Override
    public Bitmap getBitmap(int iWindowSizeX, int iWindowSizeY, boolean bIsVisible) 
    {
        Bitmap bitmapOutput = null;

        String strSessionId = getSessionId();
        if (strSessionId != null) {

            // With UID "abc" and instance "2" the path becomes "/view/camera.cgi?UID=abc&CH=2".
            String strUrl = m_strUrlRoot + "" + String.format(URL_PATH_IMAGE, strSessionId, getCamInstance());

            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            bitmapOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), 
                    iScaleDown, END_MARKER_BINARY, null, null);

            // A failed load is treated as an expired session.
            if (bitmapOutput == null) {

                logout();
            }
        }

        return bitmapOutput;
    }

    @Override
    public void logout() 
    {
        synchronized (CameraPanasonicWjHd220.class) {
            // Removes only this host's entry; other hosts keep their UIDs.
            _hashSessionId.remove(m_strUrlRoot);
        }
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {

            super(strCategory, strModel, CAPABILITIES);
        }
    }

}
