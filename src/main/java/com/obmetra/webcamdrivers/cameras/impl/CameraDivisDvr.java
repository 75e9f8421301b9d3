/*
 * Fetches JPEG snapshots from a DVR after logging in through a form post. The time of the last
 * successful login is kept per host in a static map shared by all instances, so instances for the
 * same host share one login. The snapshot is then requested without credentials; a failed or
 * missing login means no snapshot is requested.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class CameraDivisDvr extends CameraInterface.Stub {

	public static final String CAMERA_HDS_DVR = "HDS DVR";
	public static final String CAMERA_DIVIS_DVR = "DiVis DVR";
	public static final String CAMERA_TALON_DVR = "Talon DVR";
	
	static final int CAPABILITIES = 17;

	static final String URL_PATH_JPEG = "/special/Cam%1$s.jpg";
	
	public CameraDivisDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		// The first instance creates the shared map, and later ones reuse it.
		if ( m_lastLoggedIn == null )
			m_lastLoggedIn = new HashMap<String, Long>();
	}
	
	/**
	 * Host root to the time, in milliseconds, of the last successful login.
	 */
	static HashMap<String, Long> m_lastLoggedIn;
	
	static final String TAG = CameraDivisDvr.class.getSimpleName();
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		Long lastLoggedIn;
		
		// the login is cached per host, so the camera only needs to be logged into once
		synchronized (m_lastLoggedIn) {
			lastLoggedIn = m_lastLoggedIn.get(m_strUrlRoot);
			// log in again when never logged in or the last login is over 3 minutes old
			if ( ( lastLoggedIn == null ) || ( System.currentTimeMillis() - lastLoggedIn > 3 * 60 * 1000 ) ) {
				// Cleared first so that a failed login skips the snapshot request below.
				lastLoggedIn = null;
				try {
					String strUrl = m_strUrlRoot + "/infoph2";
					String strPost = "id=" + EncodingUtils.urlEncode(getUsername()) + "&pwd=" + EncodingUtils.urlEncode(getPassword()) + "&Submit.x=22&Submit.y=28&Submit=Submit";
					
					String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, null, 15000, strPost);
					// A page with "Log Out" counts as logged in; "Access denied" records a 401;
					// any other page records nothing and returns null.
					if ( strHtml != null && strHtml.contains("Log Out") ) {
						// logged in
						lastLoggedIn = System.currentTimeMillis();
						m_lastLoggedIn.put(m_strUrlRoot, lastLoggedIn);
					} else if ( strHtml != null && strHtml.contains("Access denied") )
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
				} catch (Exception e) {
					Log.e(TAG, "failed to parse/login to DiVis dvr: " + m_strUrlRoot, e);
				}
			}
		}
		
		// read the jpeg
		if ( lastLoggedIn != null ) {
			// Instance "2" requests /special/Cam2.jpg.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			String strUsername = null;
			String strPassword = null;

			output = WebCamUtils.loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown);
		}
		
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
