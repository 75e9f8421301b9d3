/*
 * Drives a camera through HTTP paths under /-wvhttp-01-/. Frames come either from one long-lived
 * MJPEG stream or from one-shot image requests, and pan, tilt, zoom, presets and the relay are GET
 * requests that count as successful whenever a text response comes back. getBitmap opens the
 * stream lazily and keeps the socket, input stream and end marker in fields across calls, and
 * lostFocus closes them so a later visible call reopens. Once opening the stream throws, or a
 * fresh stream yields no frame, m_bUseMjpeg is cleared and later calls fetch single images. Preset
 * positions are downloaded once and cached in _arrPresets.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraCanonVbC50iSeries extends CameraInterface.Stub {
	public static final String CAMERA_CANON_VB_C10 = "Canon VB-C10";
	public static final String CAMERA_MAKE_MODEL = "Canon VB-C50i/C50iR Series";

	/**
	 * %1$d is the width and %2$d the height, so 640 and 480 give
	 * "/-wvhttp-01-/GetOneShot?image_size=640x480".
	 */
	static final String URL_PATH_IMAGE = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d";
	/**
	 * Adding frame_count=0 to the one-shot request gives the continuous stream read by getBitmap;
	 * it takes the same width and height arguments.
	 */
	static final String URL_PATH_MJPEG = URL_PATH_IMAGE + "&frame_count=0";
	static final int CAPABILITIES = 4879;
	
	/**
	 * Selects the stream path in getBitmap; it is cleared on stream failure and only the
	 * constructors set it back to true.
	 */
	boolean m_bUseMjpeg;
	String _arrPresets[];
	/**
	 * Step sizes sent as relative "d+"/"d-" values by panKeyDown and zoomKeyDown; subclass
	 * constructors overwrite them.
	 */
	int _iPanOffset, _iTiltOffset, _zoomOffset;

	/**
	 * The open stream: _s, _is and endMarker are set together when getBitmap connects, and
	 * lostFocus nulls _s and _is so the next call knows to reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraCanonVbC50iSeries(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);	
	    getScaleState().setInitialScaleDown(1, 1);
		
		m_bUseMjpeg = true;
		_iPanOffset = 500;
		_iTiltOffset = 400;
		_zoomOffset = 400;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		// Only visible calls use the stream; background calls close any open stream and take a
		// single image instead.
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_s == null) {
				bNewConn = true;
				// The size goes into the URL only when connecting, so a new screen size takes
				// effect after the stream is closed and reopened.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iScreenWidth, iScreenHeight);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
		            List<Header> headers = _s.getResponseHeadersMap();
		            // Frame boundaries come from the response headers, with END_MARKER_BINARY
		            // passed to the helper.
		            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch (Exception e2) {
		            Log.d(TAG, "create mjpeg connection failed", e2);
		            // If createSocketResponse throws, _s stays null, this call returns null, and
		            // every later call takes the single-image branch.
		            m_bUseMjpeg = false;
				}
			}
			if (_s != null) {
		        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		        
	            try {
					// Read errors are swallowed and leave bitmap null, which the checks below
					// treat as a lost stream.
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} 
	            catch (Exception e) {}
	            // Closing here means the next visible call reconnects, provided MJPEG is still
	            // enabled.
	            if (bitmap == null || Thread.currentThread().isInterrupted()) {
	            		lostFocus();
	            }
	            
	            // a fresh MJPEG connection that yields nothing falls back to single images
	            if (bNewConn && bitmap == null) {
	            	// With the flag cleared, the recursive call goes straight to the single-image
	            	// branch, so it recurses only one level.
	            	m_bUseMjpeg = false;
	            	if (! Thread.currentThread().isInterrupted())
	            		bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	            }
			}
		}
		else {
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
	        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
	public boolean gotoHomePosition() {
		boolean bSuccess = false;
		String strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=0&tilt=0&zoom=6000";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (strHtml != null) {
			bSuccess = true;
		}
		return bSuccess;
	}	

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bSuccess = false;
		if (_arrPresets == null) {
			String strUrl = m_strUrlRoot + "/-wvhttp-01-/GetPresetList";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			// A failed or unrecognised reply returns without caching, so the list is requested
			// again on the next call.
			if (strHtml == null || strHtml.contains("number_of_camera_positions") == false)
				return false;
			
			// collect pan/tilt/zoom of each preset from the preset list
			_arrPresets = new String[10];
			// Each pass finds the next "pan=" and then the "tilt=" and "zoom=" after it, taking
			// each value up to the end of its line; pan=100, tilt=-50, zoom=3000 become
			// "pan=100&tilt=-50&zoom=3000". The loop stops at the first missing "pan=", leaving
			// later slots null.
			int iLast = 0;
			for (int i = 0; i < _arrPresets.length; i++) {
				iLast = strHtml.indexOf("pan=", iLast);
				if (iLast < 0)
					break;
				iLast += "pan=".length();
				int iEnd = strHtml.indexOf("\n", iLast);
				String strPan = strHtml.substring(iLast, iEnd).trim();
				iLast = iEnd;
				
				iLast = strHtml.indexOf("tilt=", iLast) + "tilt=".length();
				iEnd = strHtml.indexOf("\n", iLast);
				String strTilt = strHtml.substring(iLast, iEnd).trim();
				iLast = iEnd;

				iLast = strHtml.indexOf("zoom=", iLast) + "zoom=".length();
				iEnd = strHtml.indexOf("\n", iLast);
				// The zoom value can sit on the last line with no newline after it, so the value
				// then runs to the end of the text.
				if (iEnd < 0)
					iEnd = strHtml.length();
				String strZoom = strHtml.substring(iLast, iEnd).trim();
				iLast = iEnd;

				String strSetting = "pan=" + strPan + "&" + "tilt=" + strTilt + "&" + "zoom=" + strZoom;
				_arrPresets[i] = strSetting;
			}
		}
		
		// Preset numbers are 1-based: preset 1 reads slot 0, and a slot left null by the parser
		// makes the call return false.
		if (iPreset <= _arrPresets.length) {
			String strSetting = _arrPresets[iPreset - 1];
			if (strSetting != null) {
				String strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?" + strSetting;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				if (strHtml != null) {
					bSuccess = true;
				}
			}
		}
		return bSuccess;
	}
		
	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		case Left:
			// Left sends a negative relative pan and Up a positive relative tilt; with the default
			// offset 500, Left requests "pan=d-500".
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=d-" + _iPanOffset;
			break;
		case Right:
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=d+" + _iPanOffset;
			break;
		case Up:
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?tilt=d+" + _iTiltOffset;
			break;
		case Down: 
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?tilt=d-" + _iTiltOffset;
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (strHtml != null) {
				bSuccess = true;
			}
		}
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		case IN:
			// Zooming in sends a negative relative zoom and zooming out a positive one, by
			// _zoomOffset.
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?zoom=d-" + (_zoomOffset);
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?zoom=d+" + (_zoomOffset);
			break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (strHtml != null) {
				bSuccess = true;
			}
		}
		return bSuccess;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean bSuccess = false;
		// The relay number is not part of the request; ON or OFF is passed as the b parameter of a
		// still.jpg request.
		String strUrl = m_strUrlRoot + "/-wvhttp-01-/still.jpg?b=" + (value ? "ON" : "OFF");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (strHtml != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/-wvaudio-01-/send?t=win-n-300";
		AudioStub audio = new AudioCanonVbc60(strUrlPlayback, getUsername(), getPassword());
		return audio;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True because visible calls stream MJPEG while background calls fetch single images.
		return true;
	}
}
