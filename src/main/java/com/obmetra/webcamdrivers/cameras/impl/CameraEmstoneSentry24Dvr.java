/*
 * Streams frames from one DVR channel: a single snapshot when the view is hidden, and a persistent
 * MJPEG connection read one frame per call when it is visible. Both URLs carry the credentials,
 * the channel from getCamInstance and the requested screen size. The snapshot URL only adds
 * snapshot=on. The fields _s, _is and endMarker keep the connection between calls, and lostFocus
 * closes and clears them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraEmstoneSentry24Dvr extends CameraInterface.Stub {
	/******************************************************
	 * public static strings
	 ******************************************************
	 */
	public final static String CAMERA_EMSTONE_SENTRY24DVR = "EMSTONE Sentry24DVR";
	
	/******************************************************
	 * protected static strings
	 ******************************************************
	 */
	static final String TAG = CameraEmstoneSentry24Dvr.class.getSimpleName(); 	
	/**
	 * Worked example: user "admin", password "pw", channel 2 and a 640x480 screen give
	 * "/mjpeg.cgi?user=admin&password=pw&channel=2&width=640&height=480&snapshot=on".
	 */
	static final String URL_PATH_IMAGE = "/mjpeg.cgi?user=%1$s&password=%2$s&channel=%3$s&width=%4$d&height=%5$d&snapshot=on";
	static final String URL_PATH_MJPEG = "/mjpeg.cgi?user=%1$s&password=%2$s&channel=%3$s&width=%4$d&height=%5$d";
	/**
	 * Passed with the response headers to getEndMarkerFromHeaders when the frame boundary is
	 * derived at connect time.
	 */
	static final byte[] END_MARKER = "--MJ".getBytes();

	/******************************************************
	 * Class static vars
	 ******************************************************
	 */
	static final int CAPABILITIES = 17;

	/******************************************************
	 * Class vars
	 ******************************************************
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	/*****************************************************
	 * CameraEmstoneSentry24Dvr Class Methods
	 *****************************************************/
	public CameraEmstoneSentry24Dvr(CameraProviderInterface provider, String strUrlRoot, String username, String password) {
		super(provider, strUrlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		if (!bIsVisible) {
			// Closes any open stream before loading a single snapshot, so a hidden view holds no
			// MJPEG connection.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword(), getCamInstance(), iScreenWidth, iScreenHeight);							
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			// The check is on _is rather than _s. A connect that threw before the stream was
			// obtained leaves _is null, so the next visible call tries again.
			if (_is==null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword(), getCamInstance(), iScreenWidth, iScreenHeight);							
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch(Exception e) {
					Log.d(TAG,  "create mjpeg connection failed", e);
				}				
			}
			if (_is!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Reads one frame per call from the shared stream, at the scale-down chosen
					// for the visible state.
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch(Exception e) {
					bm = null;					
				}
				// A null frame or an interrupted thread drops the connection, so the next visible
				// call reconnects rather than reusing a broken stream.
				if (bm == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return bm;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);			
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	/*************************
	 * CameraEmstoneSentry24Dvr Provider
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			// Shown to users as the requirement for this driver.
			String s = "Need dvr version 2.6-6 or newer.";
			return s;
		}
	}

}
