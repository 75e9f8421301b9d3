/*
 * Shows one video-server channel. While not visible it takes single JPEG snapshots; while visible
 * it keeps an MJPEG stream open. getBitmap picks the mode on each call. lostFocus closes the
 * stream, and a failed or interrupted read closes it too, so the next visible call reconnects.
 * setCamInstance sets the zero-based channel that fills both URL templates.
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

public class CameraStarDotExpressVideoServer extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "StarDot Express Video Server";
	
	static final int CAPABILITIES = 17;
	
	

	static final String TAG = CameraStarDotExpressVideoServer.class.getSimpleName();

	/**
	 * %1$d takes the zero-based channel, so channel index 2 gives /jpeg.cgi?2.
	 */
	static final String URL_PATH_IMAGE = "/jpeg.cgi?%1$d";
	static final String URL_PATH_MJPEG = "/nph-mjpeg.cgi?%1$d";
	
	
	/**
	 * Zero-based channel index set by setCamInstance. It stays 0 if never set.
	 */
	int m_iCamInstance;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	public CameraStarDotExpressVideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

	}
	
	/**
	 * Frame boundary read from the stream's response headers, with END_MARKER_BINARY passed
	 * alongside. It is reassigned on each new connection.
	 */
	byte[] endMarker;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Must enable HTTP Port on server (default is 22810)";
		}

	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The one-based instance text becomes a zero-based index: "3" gives 2.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}	

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		
		if (!bIsVisible) {
			this.lostFocus(); //shouldnt have a MJPEG left open if not visible, for performance
				
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
		
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), this.getPassword(), iScaleDown);
		}
		else {
		
			// A null _is means no stream is open, so one is opened here. On failure the exception
			// is only logged, and if no stream was obtained the call returns null.
			if (_is == null) {
		
				
				String strUrl = m_strUrlRoot + 
						String.format(URL_PATH_MJPEG, m_iCamInstance);
				
				try {
					
					_s = WebCamUtils.createSocketResponse(strUrl, 
							this.getUsername(), this.getPassword(), 
							null, WebCamUtils.READ_TIMEOUT, null, true);
					
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (_is != null) {
		
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				
				try {
					bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, 
						false, 
						iScaleDown, 
						endMarker,
						null, 0);
				}
				catch (Exception e) {
				}
				
				// A missing frame or a thread interrupt closes the stream, so the next visible
				// call opens a fresh one.
				if (bmp == null || Thread.currentThread().isInterrupted()) {
					this.lostFocus();
				}
			}
		}
		return bmp;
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
		return true; //snapshot in background, mjpeg in foreground
	}

	
}
