/*
 * Loads one image per call from a DVR by requesting /cgi-bin/mjpg.cgi with the username, password
 * and camera number in the query string. The scale-down level comes from the scale state on every
 * call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;

public class CameraDigitalEyeDvr extends CameraInterface.Stub {

	final static int CAPABILITIES=17;

	public final static String CAMERA_DIGITALEYE_DVR = "WebDataTech DigitalEye DVR";
	static final String URL_PATH_IMAGE = "/cgi-bin/mjpg.cgi?name=%1$s&password=%2$s&cam=%3$d&fun=jpg";

    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
	byte [] endMarker;

    public CameraDigitalEyeDvr(CameraProviderInterface rc, String strUrl, String strUsername, String strPassword) {
        super(rc, strUrl, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1,1);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bmp = null;

        // The cam parameter is 0-based: instance "1" is sent as cam=0 and "2" as cam=1.
        int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;

        String url = m_strUrlRoot+String.format(URL_PATH_IMAGE, getUsername(), getPassword(), iCamInstance);
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        // Credentials travel only in the query string built above, so null is passed for the
        // username and password here.
        bmp = WebCamUtils.loadWebCamBitmapManual(url, null, null, iScaleDown);
        return bmp;
    }

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

}
