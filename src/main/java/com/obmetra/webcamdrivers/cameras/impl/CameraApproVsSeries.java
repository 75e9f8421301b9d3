/*
 * Reads MJPEG frames from an Appro VS camera over one persistent HTTP connection, one JPEG per
 * getBitmap call. The connection, its input stream and the frame boundary from the response
 * headers are opened lazily and kept in fields until lostFocus clears them.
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

public class CameraApproVsSeries extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Appro VS Series";
	
	/**
	 * The channel is inserted as the raw getCamInstance() text.
	 */
	final static String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi?ch=%1$s";

	final static String TAG = CameraApproVsSeries.class.getSimpleName();
	final static int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	public CameraApproVsSeries(final CameraProviderInterface creator, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(creator, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean isVisible) {
		Bitmap bitmap = null;

		// If opening throws, the failure is logged, the call returns null and the next call tries
		// again.
		if (_s == null) {
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
    		try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
    			final List<Header> headers = _s.getResponseHeadersMap();
    			// The boundary that splits frames comes from the response headers, with END_MARKER
    			// given as the alternative.
    			endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_s != null) {
			final int iScaleDown = getScaleState().getScaleDown(isVisible);
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
				// a failed read drops the connection below
			}
    		// The connection is dropped when the view is hidden, a frame fails or the thread is
    		// interrupted, so the next call opens a fresh stream.
    		if (!isVisible || bitmap == null || Thread.currentThread().isInterrupted()) {
    			lostFocus();
    		}
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Nulling both fields is what makes the next getBitmap reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
}
