/*
 * Reads frames from the camera's MJPEG stream only, with no still-image fallback. The connection,
 * stream and end marker live in fields across calls. getBitmap opens them when _is is null and
 * reads one frame. It calls lostFocus to close them whenever the view is hidden, the read fails or
 * the thread is interrupted, so the next call reconnects.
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

public class CameraVideoIQiCvrHd extends CameraInterface.Stub {

	public static final String CAMERA_VIDEOIQ_ICVR_HD = "VideoIQ iCVR-HD";
	final static String URL_PATH_MJPEG = "/viqcam.mjpg";
	final static int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraVideoIQiCvrHd(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (_is == null) {
			// The path has no format specifiers, so the credentials passed to String.format do not
			// end up in the URL; they reach the server through createSocketResponse instead.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
				// Clears whatever part of the connection was set up before the failure, so _is
				// stays null. This call returns null and the next call tries again.
				lostFocus();
			}
		}
		if (_is != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception ex) {
			}
			if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
