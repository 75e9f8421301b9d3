/*
 * Reads frames from a camera's fixed MJPEG stream path, keeping the connection in _s and _is
 * between calls. Each getBitmap opens the connection if needed, reads one frame, and closes it
 * again when the view is hidden, the read fails or the thread is interrupted. While hidden, it
 * therefore reconnects once per frame.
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

public class CameraZonetZvc7611 extends CameraInterface.Stub {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_ZONET_ZVC = "Zonet ZVC7611";
	static final String TAG = CameraZonetZvc7611.class.getSimpleName();
	
	final static String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	static final int CAPABILITIES = 0x1;
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public CameraZonetZvc7611(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		// The null check is on _s, not _is, so a response whose input stream could not be obtained
		// is still read from.
		if (_s == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

			try {
				// A fixed request header set from WebCamUtils is sent, and the frame separator
				// falls back to END_MARKER when the headers name none.
				_s = WebCamUtils.createSocketResponse(strUrl, 
						getUsername(), 
						getPassword(), 
						WebCamUtils.getFirefoxRequestHeader(),
						WebCamUtils.READ_TIMEOUT,
						null,
						true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
				bitmap = null;
			}
			// Closing here while hidden trades connection cost for not keeping an idle stream
			// open. Closing after a failure forces a fresh connection on the next call.
			if (bIsVisible == false || bitmap == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return bitmap;
	}
	
	@Override
	public void lostFocus() {
		// Both fields are nulled so the next getBitmap opens a new connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
