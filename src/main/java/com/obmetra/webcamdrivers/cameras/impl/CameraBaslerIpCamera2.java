/*
 * Fetches frames from a camera that needs a login session. getBitmap first posts the credentials
 * to get a session id, then asks for the stream list to pick a buffer index, and only then
 * requests images. While hidden it loads single JPEGs and closes any open stream. While visible it
 * keeps one MJPEG connection in _s/_is and reads a frame per call. A null frame clears the
 * session, so the next call logs in again, but the chosen buffer index is kept.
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

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraBaslerIpCamera2 extends CameraInterface.Stub {

	public static final String CAMERA_BASLER_IPCAM2 = "Basler IP Camera (2)";

	static final String TAG = CameraBaslerIpCamera2.class.getSimpleName();

	/**
	 * %1$s takes the session id and %2$d the buffer index, e.g. session "ab" with buffer 3 gives
	 * "/cgi-bin/mjpeg?session_id=ab&buffer=3&prio=high&frame=4".
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/mjpeg?session_id=%1$s&buffer=%2$d&prio=high&frame=4"; 

	static final String URL_PATH_IMAGE = "/cgi-bin/jpeg?session_id=%1$s&buffer=%2$d&prio=high&frame=4"; 
	
	byte[] endMarker;

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	String m_strSession;
	/**
	 * -1 means no live JPEG buffer has been found yet; once set it survives session resets and is
	 * reused with the new session.
	 */
	int m_iBuffer = -1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}


	static final int CAPABILITIES = 1;

	
	public CameraBaslerIpCamera2(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(2, 2);
	}
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (m_strSession == null) {
			String strUrl = m_strUrlRoot + "/cgi-bin/auth_if.cgi?Login";
			String strPost = "Auth.Username=" + EncodingUtils.urlEncode(getUsername()) + "&Auth.Password=" + EncodingUtils.urlEncode(getPassword());
			// A null response leaves m_strSession null, so the check below returns null and the
			// login is retried on the next call.
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
			if (strHtml != null) {
				// The id runs from iStart to the next single quote. A reply without the marker
				// ends the call with null and keeps the session unset.
				int iStart = StringUtils.indexOf(strHtml, "session_id: '", 0, true);
				if (iStart < 0) {
					return null;
				}
				int iEnd = strHtml.indexOf('\'', iStart);
				m_strSession = strHtml.substring(iStart, iEnd);
			}
		}

		if (m_strSession == null) {
			output = null;
		}
		else {
			if (m_iBuffer < 0) {
				String strUrl = m_strUrlRoot + "/cgi-bin/mjpeg?session_id=" + m_strSession;
				String strPost = "session_id=" + m_strSession + "&rcnt=0&list";
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, 15000, strPost);
				if (strHtml != null) {
					int iStart = 0;
					// Checks buffer_0, buffer_1, … in order, each search resuming after the
					// previous entry's ')'. The first entry whose text mentions both image/jpeg
					// and LIVE wins, e.g. buffer_1 if buffer_0 is not a live JPEG. A missing
					// buffer_i ends the scan with m_iBuffer still -1.
					for (int i=0;; ++i) {
						iStart = strHtml.indexOf("buffer_" + i, iStart);
						if (iStart < 0) {
							break;
						}
						int iEnd = strHtml.indexOf(')', iStart);
						String strValue = strHtml.substring(iStart, iEnd);
						if (strValue.contains("image/jpeg") && strValue.contains("LIVE")) {
							m_iBuffer = i;
							break;
						}
						iStart = iEnd;
					}
				}
			}
			if (m_iBuffer < 0) {
				output = null;
			}
			else if (bIsVisible == false) {
				// Closes any MJPEG stream so background refreshes use one-shot JPEG requests
				// instead.
				lostFocus();
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_strSession, m_iBuffer);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
				if (output == null) {
					m_strSession = null;
				}
			}
			else {
				// The stream is opened once and reused by later visible calls. A connection error
				// is only logged and leaves output null, which clears the session below.
				if (_s == null) {
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_strSession, m_iBuffer);
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						
						// Get proper end marker from headers if possible
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				if (_s != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} 
					catch (Exception e) {}
					// A failed read or an interrupt drops the connection so the next visible call
					// opens a fresh one.
					if (output == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
				if (output == null) {
					m_strSession = null;
				}
			}
		}

		return output;
	}

	/**
	 * Nulls both fields so getBitmap knows to reconnect.
	 */
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}

	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
}
