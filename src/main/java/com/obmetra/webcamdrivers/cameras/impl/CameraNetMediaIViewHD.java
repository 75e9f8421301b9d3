/*
 * Serves frames from one camera in two modes chosen by bIsVisible. When hidden, it drops any open
 * stream and fetches a single still image per call. When visible, it opens a persistent MJPEG
 * connection on first use and reads one frame from it per call. The socket response _s and its
 * stream _is are kept across calls, and lostFocus closes and clears both so the next visible call
 * reconnects. Returning true from isBackgroundForegroundBitmapMethodsDifferent reports this split
 * to the caller.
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

public class CameraNetMediaIViewHD extends CameraInterface.Stub {

	public static final String CAMERA_IVIEWHD = "NetMedia iViewHD"; 
	static final int CAPABILITIES = 1; 
	static final String URL_PATH_IMAGE = "/Image.jpg";
	static final String URL_PATH_MJPEG = "/image.cgi?CAPTURE=YES&STREAM=1&COMMAND="; 

	WebCamUtils.CreateSocketResponse _s;
	/**
	 * A null _is is what makes the next visible getBitmap call open a new connection.
	 */
	InputStream _is;
	/**
	 * Frame boundary bytes, derived by CameraUtils from the stream's response headers and
	 * END_MARKER_BINARY each time a connection opens.
	 */
	byte[] endMarker; 
	
	public CameraNetMediaIViewHD(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;
		if (!bIsVisible) {
			// Closing the stream first means that a later visible call starts a fresh MJPEG
			// connection instead of resuming an old one.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			if (_is == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
		
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0); 
				} catch (Exception e) {
					bitmap = null;
				}
				// A failed read or an interrupt tears the connection down, so the next call
				// reconnects instead of reading a stream left in an unknown position.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Both fields are nulled after closing so that getBitmap sees no open stream and
		// reconnects on its next visible call.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}	
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	} 

}
