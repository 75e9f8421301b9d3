/*
 * Fetches JPEG snapshots from a Nuvico EasyNet DVR over HTTP after a login that yields a session
 * key. The key is cached in the HostInfo shared by every instance of this class with the same URL
 * root, so one login serves all channels. getBitmap embeds the key in the image URL, and on a
 * failed load logout clears it so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraNuvicoEdDvr extends CameraInterface.Stub {
	public static final String CAMERA_NUVICO_EASYNET = "Nuvico EasyNet DVR";
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/getjpeg.cgi?%1$s&ch%2$s";
	
	public CameraNuvicoEdDvr(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Logs in only when no key is cached; the lock on the shared HostInfo keeps concurrent callers
	 * from logging in twice. Username and password are Base64 encoded both in the query string and
	 * as the credentials passed to the POST.
	 */
	String getSessionId() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			if (hi._strSessionKey == null) {
				String strUser = EncodingUtils.base64Encode(getUsername().getBytes());
				String strPassword = EncodingUtils.base64Encode(getPassword().getBytes());
				
				StringBuilder sbuf = new StringBuilder();
				sbuf.append(m_strUrlRoot);
				sbuf.append(String.format("/login.cgi?username=%1$s&password=%2$s", strUser, strPassword));
				String strUrl = sbuf.toString();
				
    			String strHtml = WebCamUtils.postWebCamTextManual(strUrl,
    					strUser, strPassword, 15000, "");
	    		
				// session key is the value following "GRANT&"
    			hi._strSessionKey = StringUtils.getValueBetween(strHtml, "GRANT&", "&");
			}
		}
		
		return (hi._strSessionKey);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmapRet;
		
		// A null key means the login failed; null is returned, and since nothing was cached the
		// login is tried again on the next call.
		String strSessionId = getSessionId();
		if (strSessionId == null)
			bitmapRet = null;
		else {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			StringBuilder sbuf = new StringBuilder();
			sbuf.append(m_strUrlRoot);
			// For example, key "abc" and cam instance "2" give /getjpeg.cgi?abc&ch2 appended to
			// the URL root.
			sbuf.append(String.format(URL_PATH_IMAGE, hi._strSessionKey, getCamInstance()));
			String strUrl = sbuf.toString();
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmapRet = WebCamUtils.loadWebCamBitmapManual(
					strUrl, null, null, iScaleDown);
			if (bitmapRet == null) {
				logout(); // logout on error so a fresh connection will be created next time
			}
		}
		
		return (bitmapRet);
	}
	
	/**
	 * Clearing the shared key affects every instance on this host, and each logs in again on its
	 * next frame.
	 */
	@Override
	public void logout() {
		// only clears the cached session key
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			hi._strSessionKey = null;
		}
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strCategory) {
			super(strMake, strCategory, CAPABILITIES);
		}
	}

}
