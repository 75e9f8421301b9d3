/*
 * Gets frames from a webcam server. It prefers a continuous MJPEG stream and, once a stream read
 * fails, switches to single snapshots for the rest of the object's life. Snapshot calls are gated
 * by loginOk, which caches a successful check in _lastLogin. _is, _s and endMarker hold the open
 * stream until lostFocus releases them.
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

public class CameraYawCam extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Yawcam Webcam";
	static final int CAPABILITIES = 1;
	
	/**
	 * Time in milliseconds of the last successful login check or snapshot; 0 forces the next
	 * loginOk to ask the server.
	 */
	long _lastLogin;
	/**
	 * Only getBitmap ever sets this, and only to false, so the snapshot fallback is permanent.
	 */
	boolean _bUseMjpeg = true;
    
	static final String URL_PATH_MJPEG = "/video.mjpg?q=30&fps=33&id=0.5";
	static final String URL_PATH_IMAGE = "/out.jpg?id=0.5";
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	byte[] endMarker;
    
    @Override public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
	
	
	public CameraYawCam(CameraProviderInterface classInstance, String strUrlRoot, String strUsername, String strPassword) {
		super(classInstance, strUrlRoot, strUsername, strPassword);
	}
	
	public boolean loginOk() {
		boolean ok;
		long currTime = System.currentTimeMillis();
		
		// a successful login is trusted for 15 seconds
		if(currTime - _lastLogin < 15000L) {
			ok = true;
		} else {
			String strUrl = m_strUrlRoot + "/get?id=0.5";
			// Credentials go in the query string only for a non-blank username; this request
			// passes no HTTP credentials.
			if(getUsername() != null && getUsername().trim().length() > 0) {
				strUrl += String.format("&u=%1$s&p=%2$s", getUsername(), getPassword());
			}
			
			String html = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			// A null response, or text containing "404" or "ok", counts as logged in.
			if(html == null || html.contains("404") || html.contains("ok")) {
				_lastLogin = currTime;
				ok = true;
			} else {
				ok = false;
			}
		}
		
		return ok;
	}

	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
		if(_bUseMjpeg) {
			if(_s == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
			        List<Header> headers = _s.getResponseHeadersMap();
			        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				} catch(Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if(_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, endMarker, null, -1);
				} catch(Exception e) { }
			}			
			
			// On the first failed stream read, close the stream and retry once in snapshot mode.
			// The recursion cannot repeat because _bUseMjpeg is now false. An interrupted thread
			// gets null instead.
			if(_bUseMjpeg && bitmap == null) {
				_bUseMjpeg = false;
				lostFocus();
				bitmap = !Thread.currentThread().isInterrupted() ? getBitmap(iScreenWidth, iScreenHeight, bIsVisible) : null;
				return bitmap;
			}
			return bitmap;
		}
		
		if(loginOk()) {
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);			

			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			// A loaded snapshot extends the login window; a failure resets it so the next call
			// checks login again.
			if(bitmap != null) {
				_lastLogin = System.currentTimeMillis();
			} else {
				_lastLogin = 0;
			}
		}

		return bitmap;
	}
	@Override public void lostFocus() { 
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	 public CameraProvider(String cameraMake, String cameraModel) { super(cameraMake, cameraModel, CAPABILITIES); }
    }

}
