/*
 * Drives a DVR camera over HTTP. The first frame request reads a session token from the
 * "X-Session" header of the root page, then takes the camera name from a session page, and caches
 * both in fields. Hidden views fetch single JPEG snapshots. Visible views keep one MJPEG socket
 * open across calls and read one frame per call, closing it through lostFocus on failure or
 * interruption. Preset, pan, tilt and zoom requests are built from the same cached session and
 * name, so they depend on getBitmap having found them first; each succeeds only when the response
 * body is exactly "1".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CameraGo1984Dvr extends CameraInterface.Stub {

	
	public static final String CAMERA_MAKE_MODEL = "go1984 DVR";

	/**
	 * Passed to the provider's base constructor in CameraProvider.
	 */
	static final int CAPABILITIES = 285;

	static final String URL_PATH_IMAGE = "/%1$s/javascript/Jpg?Camera=%2$s&motion=1";
	static final String URL_PATH_MJPEG = "/%1$s/java/mjpeg?camera=%2$s&motion=0";

	/**
	 * Null until getCamName reads the header; used as the first path segment of every request URL.
	 */
	String m_strXSession;
	
	public CameraGo1984Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	String m_strCamName;
	/**
	 * Returns the cached name once found. If the header or page is missing, or the marker text is
	 * absent, it returns null without caching, so the next call tries again from the root request.
	 */
	String getCamName() {
		if (m_strCamName != null)
			return m_strCamName;
		String strUrl = m_strUrlRoot + "/";
		ArrayList<Header> headers = new ArrayList<Header>(); 
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, headers);
		m_strXSession = WebCamUtils.getHeaderValue(headers, "X-Session");
		if (m_strXSession == null)
			return null;

		strUrl = m_strUrlRoot + "/" + m_strXSession + "/javascript/index_js.htm?compressionLevel=100";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		if (strHtml == null)
			return null;
		
		String strMatch = "parent.cam" + getCamInstance(); 
		int iIndex = strHtml.indexOf(strMatch);
		// A match at index 0 is treated the same as no match. The name is the text between
		// "Camera=" and the next '&', so "...Camera=Yard&..." gives "Yard", which is then
		// URL-encoded for use in query strings.
		if (iIndex > 0) {
			String strCam = "Camera=";
			iIndex = strHtml.indexOf(strCam, iIndex);
			iIndex += strCam.length();
			int iIndexAnd = strHtml.indexOf('&', iIndex);
			m_strCamName = strHtml.substring(iIndex, iIndexAnd);
			m_strCamName = EncodingUtils.urlEncode(m_strCamName);
		}

		return m_strCamName;
	}

	/**
	 * Kept between calls so each visible frame reads from the same MJPEG connection; lostFocus
	 * releases them.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		Bitmap bitmapLast = null;

		String strCamName = getCamName();
		if (strCamName != null) {
			if (!bIsVisible) {
				// Closes any stream left from visible mode before taking a snapshot.
				lostFocus();
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_strXSession, strCamName);
				int inSampleSize = getScaleState().getScaleDown(bIsVisible);
				bitmapLast = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), inSampleSize);
				bitmap = bitmapLast;
			}
			else {
				if (_is == null) {
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_strXSession, strCamName);

					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						// Takes the frame end marker from the response headers, with
						// END_MARKER_BINARY passed in.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					} catch (Exception e) {
						// The stream stays null, so the next visible call tries to connect again.
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				if (_is != null) {
					int inSampleSize = getScaleState().getScaleDown(bIsVisible);
					try {
						bitmapLast = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, inSampleSize, endMarker, null, 0);
					} catch (Exception e) {
					}
					// A failed read or an interrupted thread drops the connection, and the next
					// call reopens it.
					if (bitmapLast == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
					bitmap = bitmapLast;
				}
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

	@Override
	public boolean gotoPreset(int ii) {
		boolean bResult = false;

		// The preset number is concatenated into the format string before formatting; the name is
		// the cached one and may still be null.
		String strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&preset=" + ii, m_strXSession, m_strCamName);
		String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bResult = StringUtils.equals(strContent, "1");
		
		return bResult;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bResult = false;

		String strUrl = null;
		// Each press sends a relative step of 5, negative for left and down; any other direction
		// sends nothing and returns false.
		switch (pan) {
		case Left:
			// panLeftKeyDown
			strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&rpan=-5", m_strXSession, m_strCamName);
			break;
		case Right:
			// panRightKeyDown
			strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&rpan=5", m_strXSession, m_strCamName);
			break;
		case Up:
			// panUpKeyDown
			strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&rtilt=5", m_strXSession, m_strCamName);
			break;
		case Down:
			// panDownKeyDown
			strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&rtilt=-5", m_strXSession, m_strCamName);
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = StringUtils.equals(strContent, "1");
		}

		return bResult;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bResult = false;

		String strUrl = null;
		// Zoom in sends +5 and zoom out -5 as a relative step, with the same "1" success check as
		// panning.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&rzoom=5", m_strXSession, m_strCamName);
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/%1$s/tree/ptz?camera=%2$s&rzoom=-5", m_strXSession, m_strCamName);
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String strContent = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = StringUtils.equals(strContent, "1");
		}

		return bResult;
	}

	/**
	 * Registers the given brand and model with this driver's CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strBrand, String strModel) {
			super(strBrand, strModel, CAPABILITIES); 
		}
	}	
}
