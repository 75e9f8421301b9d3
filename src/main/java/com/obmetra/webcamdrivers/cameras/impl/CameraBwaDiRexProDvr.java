/*
 * Reads frames from a DVR's CGI endpoint in one of two ways, chosen by visibility. A hidden view
 * gets one still from a single-image request. A visible view reads successive frames from a
 * persistent MJPEG stream held in fields. Switching to hidden closes that stream first, and a null
 * frame or an interrupt also closes it so the next visible call reconnects.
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

public class CameraBwaDiRexProDvr extends CameraInterface.Stub {
	final static String TAG = CameraBwaDiRexProDvr.class.getSimpleName();

	public static final String CAMERA_MAKE_MODEL = "BWA DiREX-Pro DVR";
	final static String URL_PATH_MJPEG = "/cgi-bin/mjpegstream?cam=%1$s";
	/**
	 * Same endpoint with single=1, used for one-off stills while the view is not visible.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/mjpegstream?cam=%1$s&single=1";

	public CameraBwaDiRexProDvr(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;
		if (!bIsVisible) {
			// Drops any open stream before the still request, so a hidden view doesn't keep a
			// stream connection.
			lostFocus();
			final String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, getCamInstance());
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		} else {
			// The stream is reopened whenever _is is null, which lostFocus ensures after every
			// close.
			if (_is == null) {
				final String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, getCamInstance());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
							getPassword(), null, WebCamUtils.READ_TIMEOUT,
							null, true);
					_is = _s.getInputStream();
					final List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
							false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				// Visibility was already handled above, so here only a missing frame or an
				// interrupted thread closes the stream, which forces a reconnect on the next call.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return output;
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

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
