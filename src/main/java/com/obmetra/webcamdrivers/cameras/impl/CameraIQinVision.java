/*
 * Fetches frames from an IQinVision camera. While visible it reads a persistent MJPEG stream;
 * otherwise it requests one JPEG per call and first drops any open stream through lostFocus. The
 * first call sets m_bUseNew, which decides whether URLs carry a numeric ds divisor sized from a
 * first snapshot or the named VGA/QVGA sizes. _s and _is keep the stream open between calls, and
 * lostFocus resets both.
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

public class CameraIQinVision extends CameraInterface.Stub
{
	final static int CAPABILITIES = 1; 
	public final static String CAMERA_MAKE_MODEL = "IQinVision IP Cams";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES); 
		}
	}

	final static String URL_PATH_IMAGE   = "/now.jpg?ds=";
	final static String URL_PATH_MJPEG   = "/now.jpg?snap=spush?ds=";
	final static byte[] END_MARKER_BINARY = "--Im".getBytes();

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	boolean m_bFirstLoad = true;

	public CameraIQinVision(CameraProviderInterface provider, String strUrlRoot, String strLogin, String strPassword)
	{
		super(provider, strUrlRoot, strLogin, strPassword);
		getScaleState().setInitialScaleDown(2, 2);
	}

	/**
	 * Numeric ds mode survives only if the first call is visible, the screen is wider than 640 and
	 * option 32 is set.
	 */
	boolean m_bUseNew = true;
	int m_iDs = 2;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (m_bFirstLoad &&
			(!bIsVisible || iScreenWidth <= 640 || !isOptionSet(32)))
		{
			m_bFirstLoad = false;
			m_bUseNew = false;
		}

		if (bIsVisible && !m_bFirstLoad) {
			if (_s == null) {
				String strUrl;
				if (!m_bUseNew)
					strUrl = URL_PATH_MJPEG + (iScreenWidth > 320 ? "VGA" : "QVGA");
				else
					strUrl = URL_PATH_MJPEG + (iScreenWidth > 320 ? m_iDs : m_iDs * 2);
				strUrl = m_strUrlRoot + strUrl;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
							null, WebCamUtils.READ_TIMEOUT, null, true);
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
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				
				// A failed read or an interrupt closes the stream, so the next visible call finds
				// _s null and opens a new connection.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		} else {
			lostFocus();
			String strUrl;
			if (!m_bUseNew)
				strUrl = URL_PATH_IMAGE + (iScreenWidth > 320 ? "VGA" : "QVGA");
			else
				strUrl = URL_PATH_IMAGE + (iScreenWidth > 320 ? m_iDs : m_iDs * 2);
			strUrl = m_strUrlRoot + strUrl;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

			if (m_bFirstLoad && output != null) {
				m_bFirstLoad = false;
				int iWidth = output.getWidth();

				// Halves the width and doubles m_iDs until the width is below twice the screen,
				// then doubles once more: width 1600 on a 700-wide screen gives 800 and m_iDs 4,
				// then 8. Afterwards setInitialScaleDown(1, 1) replaces the constructor's (2, 2).
				while (iWidth >= (iScreenWidth * 2)) {
					iWidth /= 2;
					m_iDs *= 2;
				}
				m_iDs *= 2;
				getScaleState().setInitialScaleDown(1, 1);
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
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
