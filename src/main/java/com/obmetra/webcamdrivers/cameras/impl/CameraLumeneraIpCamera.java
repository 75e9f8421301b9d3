/*
 * Gets frames from a network camera in one of two ways: a persistent MJPEG stream that yields one
 * frame per call while the view is visible, or single JPEG snapshots in every other case. The open
 * response and its stream stay in fields between calls. lostFocus releases them, and getBitmap
 * also calls it after a failed read so the next call reconnects. If a new stream fails to connect
 * or to deliver its first frame, MJPEG is switched off for the life of this object.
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

public class CameraLumeneraIpCamera extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Lumenera IP Camera";

	final static String URL_PATH_IMAGE = "/cgi-usr/nph-image";
	final static String URL_PATH_MJPEG = "/cgi-usr/nph-video";

	final static int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
	    public CameraProvider(String strCategory, String strModel) {
	    	super(strCategory, strModel, CAPABILITIES);
	    }
	}

	public CameraLumeneraIpCamera(CameraProviderInterface camData, String strUrlRoot, String strUsername, String strPassword) {
		super(camData, strUrlRoot, strUsername, strPassword);
		// Sets the starting scale-down factors that getScaleState later supplies to each decode.
		getScaleState().setInitialScaleDown(4, 8);
		m_bUseMjpeg = true;
	}

	boolean m_bUseMjpeg;
	/**
	 * The open MJPEG response and its stream; both are null whenever no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	final static byte[] END_MARKER = "--lu".getBytes();
	/**
	 * Frame boundary bytes taken from the stream's response headers, with END_MARKER passed along;
	 * they are recomputed on every new connection.
	 */
	byte[] endMarker;

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmRet = null;
		if ( bIsVisible && m_bUseMjpeg ) {
			boolean bNewConn = false;
			if ( _is == null ) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iScreenWidth, iScreenHeight);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> listHeader = _s.getResponseHeadersMap();
	
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeader, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// A failed connection turns MJPEG off; this call returns null and later calls
					// take the snapshot branch.
					m_bUseMjpeg = false;
				}
			}
			if ( _is != null ) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bmRet = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e) {
				}
				// A missing frame or an interrupt closes the stream, so the next visible call
				// opens a fresh one.
				if ( bmRet == null || Thread.currentThread().isInterrupted() ) {
					lostFocus();
				}
	
				// If a brand-new stream cannot deliver even one frame, MJPEG is abandoned and the
				// method retries once through the snapshot branch. The recursion goes only one
				// level deep because the flag is now false.
				if ( bNewConn && bmRet == null ) {
					m_bUseMjpeg = false;
					if ( ! Thread.currentThread().isInterrupted() ) {
						bmRet = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		else {
			// Switching to snapshots closes any stream left open from MJPEG mode.
			lostFocus();  // may have switched from mjpeg to jpeg, clean up mjpeg
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bmRet;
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
		return true;
	}
}
