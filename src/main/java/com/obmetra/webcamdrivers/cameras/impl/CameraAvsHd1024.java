/*
 * Fetches frames from a camera that offers both an MJPEG stream and single JPEG snapshots,
 * preferring the stream. The open socket and its input stream are kept in fields between getBitmap
 * calls and released by lostFocus, so the next call reconnects. If opening the stream throws, or a
 * newly opened stream yields no frame, m_bUseMjpeg is cleared. Nothing in this class sets it
 * again, so the instance stays on snapshots from then on.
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

public class CameraAvsHd1024 extends CameraInterface.Stub {
	static final String URL_PATH_IMAGE = "/pic01/images.jpg";
	static final String URL_PATH_MJPEG = "/cgi-bin/image/mjpeg.cgi?id=%1$s&passwd=%2$s";

	public static final String CAMERA_AVS_HD1024_SERIES = "AVS Systems HD1024 Series";
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Does not work with guest account.";
		}
	}

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	boolean m_bUseMjpeg;
	/**
	 * Frame delimiter for the stream, derived from the response headers and END_MARKER_BINARY when
	 * the connection opens; it only applies while _is is open.
	 */
	byte[] endMarker;

	public CameraAvsHd1024(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		m_bUseMjpeg = true;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		if (!m_bUseMjpeg) {
			// Drops any stream left open from MJPEG mode before fetching a snapshot.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapApache(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			boolean bNewConn = _is == null;
			String strUrl;
			if (_is == null) {
				strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, endMarker, null,
							2 * 1024 * 1024);
				} catch (Exception e) {
				}
				// The stream is kept open only while the view is visible and frames keep arriving;
				// otherwise it is closed so the next call starts a new connection.
				if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			// a fresh stream that yields nothing falls back to single snapshots
			if (bNewConn && output == null) {
				m_bUseMjpeg = false;
				// With the flag now false, the recursive call takes the snapshot branch, so the
				// recursion is one level deep; an interrupted thread skips it and returns null.
				if (!Thread.currentThread().isInterrupted()) {
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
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
}
