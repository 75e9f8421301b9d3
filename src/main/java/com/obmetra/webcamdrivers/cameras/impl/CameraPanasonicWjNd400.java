/*
 * Logs in to a recorder over HTTP and then fetches still images with the UID the login returns.
 * Login reads a key from a start page, encodes the username and password with that key, sends them
 * to the login page and takes the UID from the reply. The UID is kept in a ServerInfo entry per
 * URL root in a static map, which is accessed under the class lock. getBitmap builds the image URL
 * from the UID and the camera number, and drops the cached entry when a load fails so the next
 * call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraPanasonicWjNd400 extends CameraInterface.Stub {

    public static final String CAMERA_PANASONIC_WJ_ND400 = "Panasonic WJ-ND400";
    public static final String CAMERA_PANASONIC_WJ_NV200 = "Panasonic WJ-NV200";

    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/cgi-bin/checkimage.cgi?UID=%1$s&CAM=%2$s";

     /**
      * Shared by all instances and keyed by URL root; created by the first instance constructed.
      */
     static HashMap<String, ServerInfo> _hashServerInfo;
     
     boolean m_bUseMjpeg = true;

    public CameraPanasonicWjNd400(CameraProviderInterface provider, String strUrlRoot, String strUsername, 
            String strPassword) 
    {
        super(provider, strUrlRoot, strUsername, strPassword);

        if (_hashServerInfo == null) {
            _hashServerInfo = new HashMap<String, ServerInfo>();
        }
    }

    /**
     * Holds the UID of a logged-in host; _strLastChannel is only ever set to null in this class.
     */
    class ServerInfo {

        String _strUserId;
        
        String _strLastChannel;
    }
    
    ServerInfo getServerInfo() 
    {
        synchronized (CameraPanasonicWjNd400.class) {

            ServerInfo serverInfoOutput = _hashServerInfo.get(m_strUrlRoot);

            if (serverInfoOutput == null) {

                // The start page is requested without credentials.
                String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/start.cgi?UID=-1&TEMP=3023",
                        null, null, 15000);
                if (strHtml != null) {

                    String strOutput = null;

                    // The one-pass loop lets each failed step break out to a single exit, with
                    // strOutput still null.
                    do {

                        int iStart = StringUtils.indexOf(strHtml, "strKey = \"",  0, true);
                        if (iStart < 0) {
                            break;
                        }

                        int iEnd = strHtml.indexOf("\"", iStart);
                        // The key runs from iStart up to the next double quote.
                        String strKey = strHtml.substring(iStart, iEnd);

                        // Both credentials are encoded with the page key and length 32, and the
                        // encoded values are sent both in the query and as the request
                        // credentials.
                        String strUsername = PasswordUtils.encodePanasonicWjNd(getUsername(), strKey, 32);
                        String strPassword = PasswordUtils.encodePanasonicWjNd(getPassword(), strKey, 32);

                        strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format(
                                "/cgi-bin/ulogin.cgi?USER=%1$s&PASS=%2$s&KEY=%3$s",
                                strUsername, strPassword, strKey),
                                strUsername, strPassword, 15000);
                        if (strHtml == null) {
                            break;
                        }

                        // The UID is read from the login reply, ending at the next "&".
                        iStart = StringUtils.indexOf(strHtml, "?UID=",  0, true);
                        if (iStart < 0) {
                            break;
                        }

                        iEnd = strHtml.indexOf("&", iStart);
                        strOutput = strHtml.substring(iStart, iEnd);

                    } while (false);

                    // Only a successful login is cached; any failed step returns null, and login
                    // is tried again on the next call.
                    if (strOutput != null) {

                        serverInfoOutput = new ServerInfo();
                        serverInfoOutput._strUserId = strOutput;
                        serverInfoOutput._strLastChannel = null;
                        _hashServerInfo.put(m_strUrlRoot, serverInfoOutput);
                    }
                }
            }

            return serverInfoOutput;
        }
    }

    @Override
    public Bitmap getBitmap(int iWindowSizeX, int iWindowSizeY, boolean bIsVisible) 
    {
        Bitmap bitmapOutput = null;

        ServerInfo serverInfo = getServerInfo();
        if (serverInfo != null) {

            lostFocus();
            
            // With UID "abc" and camera "4" the path becomes
            // "/cgi-bin/checkimage.cgi?UID=abc&CAM=4".
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, 
                    serverInfo._strUserId, getCamInstance());

            int iScaleDown = getScaleState().getScaleDown(bIsVisible);

            bitmapOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            // A failed load removes the host's entry, so the next call performs a full login.
            if (bitmapOutput == null) {

                synchronized (CameraPanasonicWjNd400.class) {
                    _hashServerInfo.remove(m_strUrlRoot);
                }
            }
        }

        return bitmapOutput;
    }

    @Override
    public void lostFocus() 
    {
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {

            super(strCategory, strModel, CAPABILITIES);
        }
    }

}
