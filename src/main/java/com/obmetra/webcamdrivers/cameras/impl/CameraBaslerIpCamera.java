/*
 * Gets frames from a Basler IP camera in one of two ways. When the view is hidden, it closes any
 * open stream and fetches a single JPEG snapshot. When the view is visible, it keeps an MJPEG
 * connection open in _s and _is and reads one frame per call, split at an end marker taken from
 * the response headers. A failed read or an interrupted thread closes the stream through
 * lostFocus, so the next visible call connects again. The stream number comes from setCamInstance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraBaslerIpCamera extends CameraInterface.Stub {
	static final int CAPABILITIES = 17;	

	static public final String CAMERA_MAKE_MODEL = "Basler IP Camera";
	
	static final String TAG = CameraBaslerIpCamera.class.getSimpleName();
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
    	@Override
        public String getComment() {
            // The Ch.# field holds the value that setCamInstance turns into the stream number used
            // in the URLs.
            return "Enter stream number in Ch.# field.";
        }
    	@Override
        public boolean isDvr() {
            return false;
        }
    }

    final static String URL_PATH_IMAGE = "/cgi-bin/jpeg?stream=%1$d";
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    final static String URL_PATH_MJPEG = "/cgi-bin/mjpeg?stream=%1$d";
	int m_iCamInstance;
	public CameraBaslerIpCamera(CameraProviderInterface camData, String strUrlRoot, String strUsername, String strPassword) {
		super(camData, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 2);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The field is 1-based but the stream number in the URL is 0-based, so "3" becomes stream
		// 2. Text that does not parse falls back to 1, which gives stream 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	/**
	 * The frame end marker of the current MJPEG connection, set each time a new connection is
	 * opened.
	 */
	byte[] endMarker;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (!bIsVisible) {
			lostFocus();
		    String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);			
		} else {
			if (_s == null) {
			    String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);
				try {
					// If this throws, the failure is logged and _s stays null, so this call
					// returns null and the next visible call tries to connect again.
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
				try {
					// Read errors are swallowed and leave bitmap null, which causes the close just
					// below.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The input stream is closed before the socket response, and both fields are set to null
		// so that getBitmap opens a new connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

}
