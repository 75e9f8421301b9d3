/*
 * Drives a network camera with pan, tilt, zoom, presets and a relay, using HTTP GET requests.
 * Frames come as single JPEG snapshots while not visible and from a persistent MJPEG stream while
 * visible. lostFocus closes the stream, and a read that yields no frame or meets an interrupt also
 * closes it, so the next visible call reconnects. Each control method sends one request and
 * reports success when the reply text is non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraStarDotNetcamSCnXL extends CameraInterface.Stub {

	public static final String CAMERA_STARDOT_NETCAM_XL = "StarDot NetCam XL";
	public static final String CAMERA_STARDOT_NETCAM_SC = "StarDot NetCam SC";
	
	static final int CAPABILITIES = 781;
	
	

	static final String TAG = CameraStarDotNetcamSCnXL.class.getSimpleName();

	/**
	 * Neither path contains format specifiers, so String.format returns them unchanged.
	 */
	static final String URL_PATH_IMAGE = "/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/nph-mjpeg.cgi";
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	
	public CameraStarDotNetcamSCnXL(CameraProviderInterface provider, String strUrlRoot, String strUsername,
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
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		
		if (!bIsVisible) {
		
			this.lostFocus(); //shouldnt have a MJPEG left open if not visible, for performance
			
			String strUrl = m_strUrlRoot + 
				String.format(URL_PATH_IMAGE);
		
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), this.getPassword(), iScaleDown);
		}
		else {
		
			// A null _is means no stream is open, so one is opened here. On failure the exception
			// is only logged, and if no stream was obtained the call returns null.
			if (_is == null) {
		
				
				String strUrl = m_strUrlRoot + 
						String.format(URL_PATH_MJPEG);
				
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
	public boolean gotoPreset(int iPreset) {

		// Presets are one-based for callers but zero-based on the camera, so preset 1 sends
		// ptz.cgi?go&0.
		String strUrl = m_strUrlRoot + "/ptz.cgi?go&" + Integer.toString(iPreset-1);
		
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		
		String strUrl = null;
		
		// Each of the four directions maps to one fixed move command. Any other direction leaves
		// strUrl null and returns false without sending a request.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/ptz.cgi?left&750";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/ptz.cgi?right&750";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/ptz.cgi?up&750";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/ptz.cgi?down&750";
				break;
		}
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = text != null;
		}
		
		
		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		
		String strUrl = null;
		
		// Each zoom direction maps to one fixed command. Any other value leaves strUrl null and
		// returns false without sending a request.
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/ptz.cgi?in&750";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/ptz.cgi?out&750";
				break;
		}
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = text != null;
		}
		
		
		return bRet;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		
		// The relay state is sent as 1 for on and 0 for off, and success means only that a reply
		// was received.
		String strUrl = m_strUrlRoot + "/io.cgi?relay=" + (value ? "1" : "0");
		
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true; //snapshot in background, mjpeg in foreground
	}

	
}
