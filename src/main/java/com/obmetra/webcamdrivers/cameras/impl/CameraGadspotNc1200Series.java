/*
 * Fetches frames from an HTTP camera, using one-shot JPEG snapshots when the view is hidden and a
 * long-lived MJPEG connection when it is visible. The connection and its input stream are kept in
 * _s and _is between getBitmap calls, so each visible call reads only the next frame. lostFocus
 * closes and clears both fields, which makes the next visible call reconnect.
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

public class CameraGadspotNc1200Series extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Gadspot NC-1200 Series";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_MJPEG = "/cgi-bin/getimage.cgi?motion=1";
	static final String URL_PATH_IMAGE = "/cgi-bin/getimage.cgi?motion=0";
	
	/**
	 * Frame delimiter for the MJPEG stream, taken from the response headers with END_MARKER_BINARY
	 * passed as the default when the connection opens.
	 */
	byte[] endMarker;
	
	static final int CAPABILITIES = 1;

	
	public CameraGadspotNc1200Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	
	// single snapshots in the background, a kept-open MJPEG stream when visible
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		if(!bIsVisible) {
			// A hidden view closes any open stream before the snapshot request, so moving to the
			// background releases the MJPEG connection.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			if(_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {					
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch(Exception e) {
					// If createSocketResponse fails, _s stays null and the call returns null; the
					// next visible call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if(_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);			
				try {
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch(Exception e) {
				}
				// A missing frame, including one lost to a swallowed read exception, or an
				// interrupted thread closes the connection, so the next visible call opens a fresh
				// stream.
				if((bm == null) || Thread.currentThread().isInterrupted()) {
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
}
