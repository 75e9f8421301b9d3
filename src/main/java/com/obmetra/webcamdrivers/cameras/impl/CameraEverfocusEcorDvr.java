/*
 * Fetches still JPEG frames from an Everfocus DVR channel over HTTP using the stored credentials.
 * On the first request it resolves the URL root through any HTTP 302 redirect and caches it. Each
 * frame URL is then built from that resolved root and the camera instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

@SuppressWarnings("serial")
public class CameraEverfocusEcorDvr extends CameraInterface.Stub {
	public static final String CAMERA_EVERFOCUS_ECOR = "Everfocus ECOR";
	public static final String CAMERA_EVERFOCUS_EPARA = "Everfocus EPARA";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
    	@Override
		public String getComment() {
			return "Must enable MJPEG for Mobile Viewing in DVR settings. For ECOR264 and EPARA264 models.";
		}
    }
	static final int CAPABILITIES = 17;
    
	/**
	 * Url root resolved through a possible HTTP 302 redirect.
	 */
	String _strRealUrlRoot;
	
	
	public CameraEverfocusEcorDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    static final String URL_PATH_IMAGE = "/m/camera%1$s.jpg";
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The redirect is resolved only until it succeeds. A null result leaves the field null, so
        // no frame is returned and the next call tries again.
        if (_strRealUrlRoot == null) {
        	_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
        if (_strRealUrlRoot == null)
        	return null;
        // With camera instance 2, this gives the resolved root followed by /m/camera2.jpg.
        String strUrlSmallImage = _strRealUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

		// The scale-down factor depends on whether the view is visible, and it is passed to the
		// loader along with the credentials.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
        return bmp;
	}

}
