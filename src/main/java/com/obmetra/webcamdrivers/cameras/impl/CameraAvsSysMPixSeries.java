/*
 * Fetches camera frames in one of two ways, chosen by visibility. When the view is not visible, it
 * drops any open stream and downloads a single JPEG. When it is visible, it keeps one MJPEG
 * connection open across calls and reads the next frame from it on each call. The socket response,
 * its input stream and the frame end marker are fields shared by getBitmap and lostFocus, so the
 * stream persists until lostFocus closes both and nulls them.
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

public class CameraAvsSysMPixSeries extends CameraInterface.Stub {
	static final String TAG = CameraAvsSysMPixSeries.class.getSimpleName();
	/**
	 * The positional format slots put the username in %1$s and the password in %2$s, so
	 * credentials travel in the query string as well as to the request helpers.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/stream/nph-stream.cgi?id=%1$s&pw=%2$s&streamtype=jpeg&truenph=1";
	static final String URL_PATH_MJPEG = "/cgi-bin/stream/nph-stream.cgi?id=%1$s&pw=%2$s&streamtype=mjpeg&truenph=1";
	
	static final int CAPABILITIES = 1;
	/**
	 * Set from the response headers each time a new MJPEG connection is opened, then passed to the
	 * MJPEG reader for every frame read on that connection.
	 */
	byte[] endMarker;

	public CameraAvsSysMPixSeries(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	public static final String CAMERA_MAKE_MODEL = "AVS Systems MPix Series";
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap b = null;
		if (bIsVisible == false) {
			// background: single jpeg request, no persistent stream
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			b = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			// A connection is only opened when none exists, so later visible calls reuse the same
			// stream and read the next frame.
			if (_s == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try{
					b = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {}
				// A failed read or an interrupted thread tears the connection down, so the next
				// visible call reconnects from scratch.
				if (b == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return b;
	}

	
	@Override
	public void lostFocus() {
		// Nulling both fields is what makes the _s == null check in getBitmap open a fresh
		// connection next time.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
