/*
 * Streams frames from a DVR channel, using a multipart MJPEG connection while visible and
 * single-image requests otherwise. The channel from setCamInstance is shifted to zero-based and
 * placed in both URL templates. The open socket response and its stream persist across getBitmap
 * calls and give one frame per call. lostFocus closes them whenever the view is hidden, a read
 * fails or the thread is interrupted, so the next visible call reconnects.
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

public class CameraNeugentLPmjpeg extends CameraInterface.Stub {

	static final String TAG = CameraNeugentLPmjpeg.class.getSimpleName();
	
	public static final String CAMERA_MAKE_MODEL = "Neugent LP mjpeg DVR"; 
	static final int CAPABILITIES = 17; 
	
	/**
	 * Default boundary handed to CameraUtils when the frame end marker is derived from the
	 * stream's response headers.
	 */
	static final byte[] END_MARKER = "--MJ".getBytes();

	/**
	 * The two templates differ only in the multipart flag; the visible path uses this one and the
	 * hidden path the next.
	 */
	static final String URL_PATH_MJPEG = "/cgi-bin/stream_jpeg.cgi?channel=%1$s&fps=1&multipart=1";
	static final String URL_PATH_IMAGE = "/cgi-bin/stream_jpeg.cgi?channel=%1$s&fps=1&multipart=0";
		
	int m_iCamInstance;
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	
	public CameraNeugentLPmjpeg(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String camInstance) {
		// For example Ch.# "1" becomes channel 0 and "3" becomes 2; a value that does not parse
		// falls back to 1 and so to channel 0.
		super.setCamInstance(camInstance);
		// Device channels are zero based
		m_iCamInstance = StringUtils.toint(camInstance, 1)-1;
	}	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
			int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = null;
		String resolution = "QCIF";
		if (bIsVisible && iScreenWidth > 192) {
			if (iScreenWidth > 368) {
				resolution = "VGA";  
			} else {
				resolution = "CIF";	
			}
		}
		if (!bIsVisible) {
			// Closing any open stream before the still request keeps the hidden path from holding
			// a connection.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance, resolution);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			// A new connection is opened only when no stream is held; otherwise the existing one
			// keeps being read.
			if (_is == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance, resolution);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
		
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0); 
				} catch (Exception e) {
					bitmap = null;
				}
				// Dropping the connection on a missing frame or an interrupt makes the next
				// visible call start a new stream.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return bitmap;
	}	

	@Override
	public void lostFocus() {
		// Clearing both fields is what tells getBitmap to reconnect.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}	
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	} 
	
}
