/*
 * Reads frames from a continuous MJPEG HTTP stream at /mjpeg. The first call opens the connection
 * and gets the part marker from the response headers through CameraUtils, passing END_MARKER. Each
 * later call reads one JPEG part from the same open stream, downscaled by the scale state. The
 * stream and socket response stay open between calls until lostFocus closes them. getBitmap also
 * calls lostFocus when the view is hidden, no frame arrives or the thread is interrupted, and the
 * next call then reopens the stream.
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

public class CameraTenvisMini extends CameraInterface.Stub {

	public static final String CAMERA_TENVIS_MINI_IP = "Tenvis Mini IP Camera";
	public static final String CAMERA_CELIUS_IP18W = "Celius IP18W";
	public static final String CAMERA_CELIUS_IP61W = "Celius IP61W";
	
	public static class CameraProvider extends
			com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "You must setup your camera to use MJPEG for Mobile stream.";
		}
	}
	
	static final String URL_PATH_MJPEG = "/mjpeg";
	
	static final int CAPABILITIES = 1;

	static final byte[] END_MARKER = "--bo".getBytes();
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	public CameraTenvisMini(CameraProviderInterface camProvider,
			String urlRoot, String username, String password) {
		super(camProvider, urlRoot, username, password);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		
		// A failed connect is only logged and leaves _is null, so this call returns null and the
		// next call tries again.
		if (_is == null) {
			String url = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(url, 
						getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_is != null) {
			int scale = getScaleState().getScaleDown(bIsVisible);
			try {
				// Exceptions are swallowed, which leaves bm null and makes the check below close
				// the stream.
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, 
						false, scale, endMarker, null, 0);
			} catch (Exception e2) {
			}
			// Closing here, instead of keeping the stream, means the next visible call starts a
			// new request.
			if (!bIsVisible || bm == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return bm;
	}

	/**
	 * Closes the input stream before the socket response and nulls both so that getBitmap
	 * reconnects.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}

}
