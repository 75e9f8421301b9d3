/*
 * Drives a camera with a selectable stream number. Frames come from an MJPEG stream or from single
 * JPEG snapshots, and both URLs take getCamInstance() as the stream number. Pan, home and preset
 * moves are sent as ptzset CGI requests, and each reports success only when a text response comes
 * back. getBitmap keeps the stream open in _is and _s between calls, and lostFocus closes it.
 * setBitOptions recomputes MJPEG use from option bit 32 each time the options change.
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

public class CameraZavioB7210 extends CameraInterface.Stub {
	public static final String CAMERA_ZAVIO_B7210 = "Zavio B7210";
	public static final String CAMERA_ZAVIO_F3206 = "Zavio F3206";
	final static int CAPABILITIES = 31;
	/**
	 * %1$s is replaced with getCamInstance(); an instance of 2 gives "/stream?uri=video.pro2".
	 */
	final static String URL_PATH_MJPEG = "/stream?uri=video.pro%1$s";
	final static String URL_PATH_IMAGE = "/cgi-bin/view/image?pro_%1$s";
	
	public CameraZavioB7210(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(2, 4);
	}

	/**
	 * Cleared when a connection fails; only setBitOptions restores it.
	 */
	boolean m_bUseMjpeg = true;
	
	@Override
	public void setBitOptions(int bitOptions) {
		super.setBitOptions(bitOptions);
		
		// Each call turns MJPEG back on unless bit 32 is set, which undoes any earlier fallback to
		// snapshots.
		m_bUseMjpeg = !isOptionSet(32);
	}
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// No option check is needed here because m_bUseMjpeg already reflects bit 32.
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_is == null) {
				bNewConn = true;
				final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					// _is stays null, so this call returns null and later calls fetch snapshots
					// until setBitOptions runs again.
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			
			if (_is != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					// Reads a single part with no retry; an exception leaves output null, which
					// closes the stream below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {

				}
				
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				
				// A fresh connection that yields no frame disables MJPEG, so the single recursive
				// call takes the snapshot branch.
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			

		} else {
			// Closes any open stream so it does not stay open during snapshot polling.
			lostFocus();
			// An instance of 2 gives "/cgi-bin/view/image?pro_2".
			final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
	public boolean gotoHomePosition() {
		// PTZ requests always use stream=2, whatever getCamInstance returns.
		final String strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=home";
		String respTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return respTxt != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		final String strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&gotoserverpresetno=" + iPreset;
		String respTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return respTxt != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String s = null;
		// Any PanDirection other than these four leaves s null, so no request is sent and false is
		// returned.
		switch (pan) {
		case Left:
			s = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=left&move=repeat";
			break;
		case Right:
			s = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=right&move=repeat";
			break;
		case Up:
			s = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=up&move=repeat";
			break;
		case Down:
			s = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=down&move=repeat";
			break;
		}
		
		if (s != null) {
			final String strUrl = s;
			String respTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = respTxt != null;
		}
		
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {

		// One stop request ends movement in any direction, so the pan argument is not used.
		final String strUrl = m_strUrlRoot + "/cgi-bin/view/ptzset?stream=2&move=stop";
		String respTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return respTxt != null;
	}

	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}


}
