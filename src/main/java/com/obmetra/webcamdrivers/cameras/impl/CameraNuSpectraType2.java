/*
 * Fetches images from a camera that needs a session id on each image request. getSessionId opens a
 * session through a control request for the configured stream number and caches the id in
 * _strSessionId. getBitmap places that id and the stream number into the image URL. A failed image
 * fetch clears the cache, so the next call opens a new session.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNuSpectraType2 extends CameraInterface.Stub {

	public static final String CAMERA_NUSPECTRA_TYPE2 = "NuSpectra Type 2"; 
	static final int CAPABILITIES = 17; 
	static final String URL_PATH_IMAGE = "/vid.cgi?id=%1$s&doc=%2$s&nc=0";

	static final String TAG = CameraNuSpectraType2.class.getSimpleName();
	
	/**
	 * Cached session id; null means none is open and the next getSessionId call requests one.
	 */
	String _strSessionId;
	
	public CameraNuSpectraType2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	// /ptz.cgi?doc=0&cmd=open&copyright=nuspectra&version=4.40&kind=ctl&applet=com.nuspectra.viewer.NuSiteProxyController
	// Returns:
	// id=GA83ASX68RVS1353415358
	// ctl.0=7913
	// ctl.1=7914
	// ctl.2=7915
	String getSessionId() {
		// The id is requested once and then reused until getBitmap clears it after a failed fetch.
		if (_strSessionId == null) {
			String strUrl = m_strUrlRoot + "/ptz.cgi?doc="+getCamInstance()+"&cmd=open&copyright=nuspectra&version=4.40&kind=ctl&applet=com.nuspectra.viewer.NuSiteProxyController";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            
			if (strHtml != null) {
				// Look for first "id="
				int iStart = StringUtils.indexOf(strHtml, "id=", 0, true);
				// The id is the text from iStart up to the first carriage return after it, as in
				// the sample reply above; a reply without "id=" leaves the cache null, so the next
				// call asks again.
				if (iStart > 0) {
					int iEnd = strHtml.indexOf('\r', iStart);
					_strSessionId = strHtml.substring(iStart, iEnd);
				}
			}
		}
		return _strSessionId;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
			int iScreenHeight,
			boolean bIsVisible) {

		Bitmap bitmap;
		String strSessionId = getSessionId();
		if (strSessionId == null) {
			bitmap = null;
		} else {
			// For session id S and instance "2" the URL is m_strUrlRoot +
			// "/vid.cgi?id=S&doc=2&nc=0".
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null); 
			if (bitmap == null) {
				// Session may have expired, get a new one next time
				_strSessionId = null;
			}
		}
		return bitmap;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	} 
	
}
