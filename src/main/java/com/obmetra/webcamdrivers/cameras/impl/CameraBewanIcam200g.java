/*
 * Streams MJPEG from a profile-based URL and keeps one connection open between calls while the
 * view is visible. getBitmap opens the stream on demand, using the cam instance as the profile
 * (default "auto"), and reads one frame. It closes the stream through lostFocus when the view is
 * hidden, the read fails or the thread is interrupted, so the next call reconnects.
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

public class CameraBewanIcam200g extends CameraInterface.Stub {

	public static final String CAMERA_BEWAN_ICAM_200G = "Bewan iCam 200g";

	static final String TAG = CameraBewanIcam200g.class.getSimpleName();

	/**
	 * %1$s takes the profile, e.g. "2" gives "/video?profile=2".
	 */
	static final String URL_PATH_MJPEG = "/video?profile=%1$s"; 

	byte[] endMarker;

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter profile number in Ch.# field (use \"auto\" if unknown)";
		}

		@Override
		public boolean isDvr() { return false; }
	}


	static final int CAPABILITIES = 17;

	
	public CameraBewanIcam200g(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public String getCamInstance() {
		// A null or empty channel field becomes "auto".
		String output = m_strCamInstance;
		if (output == null || output.length() == 0) {
			output = "auto";
		}
		return output;
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (_is == null) {
			String strCamInstance = getCamInstance();
			if (strCamInstance == null || strCamInstance.length() == 0) {
				strCamInstance = "auto";
			}
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCamInstance);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				// Get proper end marker from headers if possible
				List<Header> headers = _s.getResponseHeadersMap();
				// Falls back to the binary JPEG end marker when the headers give none.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
			}
			catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_is != null) {
			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} 
			catch (Exception e) {}
			// When hidden, the connection is closed after every frame, so each background call
			// opens a new one.
			if (bIsVisible == false || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return output;
	}

	/**
	 * Nulls both fields so the next getBitmap call reconnects.
	 */
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}
}
