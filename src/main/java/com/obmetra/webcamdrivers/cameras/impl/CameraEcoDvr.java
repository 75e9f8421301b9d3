/*
 * Reads MJPEG frames from an HTTP stream that stays open between calls. The first getBitmap opens
 * the display_pic.cgi stream for the camera instance and takes the frame end marker from the
 * response headers, and later calls read the next frame from that same stream. lostFocus closes
 * the stream and connection, and getBitmap calls it itself when the view is hidden, no frame was
 * read or the thread was interrupted, so the next call reconnects.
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

public class CameraEcoDvr extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Dedicated Micros Eco DVR";
	public static final String CAMERA_DM_DS2 = "Dedicated Micros DS2";
	
	static final int CAPABILITIES = 17;

	static final String TAG = CameraEcoDvr.class.getSimpleName();

	static final String URL_PATH_MJPEG = "/display_pic.cgi?cam=%1$s&res=hi";
	/**
	 * End marker given to the MJPEG reader, set from the response headers each time the stream is
	 * opened.
	 */
	byte[] endMarker;

	public CameraEcoDvr(CameraProviderInterface classStub, String strUrl, String strUsername, String strPassword) {
		super(classStub, strUrl, strUsername, strPassword);
	}

	/**
	 * Shared by getBitmap and lostFocus; a non-null _is means a stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		if(_is == null) {
			// String.format ignores the unused width and height arguments; e.g. instance "2" gives
			// /display_pic.cgi?cam=2&res=hi.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iScreenWidth, iScreenHeight);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> hs = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(hs, END_MARKER_BINARY);
			}
			catch(Exception e) {
				// If the connection throws before _is is set, this call returns null and the next
				// call tries again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if(_is != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try {
				bm =  WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				// halve the width of frames that are more than twice as wide as high
				if(bm.getWidth() > bm.getHeight() * 2) {
					Bitmap bmScaled = Bitmap.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight(), true);
					bm.recycle();
					bm = bmScaled;
				}
			}
			catch(Exception e) {
			}
			
			if(!bIsVisible || bm == null || Thread.currentThread().isInterrupted()) {
				// Closing the stream makes the next visible call open a fresh connection.
				lostFocus();
			}
		}

		return bm;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		// Clearing the fields makes the next getBitmap reconnect.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	//////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Use user account with Web Viewer access.";
		}
	}
}
