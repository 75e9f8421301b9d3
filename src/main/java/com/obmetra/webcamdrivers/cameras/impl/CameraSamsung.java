/*
 * Drives a network camera over HTTP. While the view is visible and MJPEG is enabled, frames come
 * from an MJPEG stream that stays open across calls; otherwise each call fetches one JPEG
 * snapshot. The stream state (_is, _s and endMarker) is opened lazily on the first streaming
 * getBitmap and released by lostFocus. getBitmap also calls lostFocus after a failed read, on an
 * interrupt, and before snapshots, so the next streaming call reconnects. Each PTZ method sends
 * one GET to ptz.cgi and counts any non-null text reply as success; key-down calls are wrapped in
 * downCmdStart/downCmdEnd and key-up calls begin with upCmdStart(200).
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

public class CameraSamsung extends CameraInterface.Stub {
	static final int CAPABILITIES = 271;
	static final String URL_PATH_IMAGE = "/video?submenu=jpg";
	static final String URL_PATH_MJPEG= "/video?submenu=mjpg";
	
	
	public static final String CAMERA_MAKE_MODEL = "Samsung Camera";
	
	/**
	 * Defaults to streaming; setBitOptions recomputes it, and getBitmap checks it on every call to
	 * choose streaming or snapshots.
	 */
	boolean _bUseMjpeg = true;

	/**
	 * The open MJPEG stream and the socket response it comes from; both are null when no stream is
	 * open, and lostFocus closes and clears them together.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Frame boundary bytes for the current stream, recomputed each time a new connection is
	 * opened.
	 */
	byte endMarker[];
	
	
	public static final String CAMERA_SAMSUNG_SNC_B5395 = "Samsung SNC-B5395";

	static final byte[] END_MARKER = "--Sa".getBytes();

	public CameraSamsung(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	@Override
	public void setBitOptions(int bitmask) {
		super.setBitOptions(bitmask);
		
		// option bit 32 turns off MJPEG streaming
		_bUseMjpeg = !isOptionSet(32);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isVisible) {
		Bitmap out = null;
		
		// For example, isVisible false or option bit 32 set sends the call to the snapshot branch.
		if (isVisible && _bUseMjpeg) {
			
			// Connects only when no stream is open, so successive visible calls keep reading
			// frames from the same connection.
			if (_is == null) {
				String url = m_strUrlRoot + URL_PATH_MJPEG;

				try {
					_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

					_is = _s.getInputStream();
					final List<Header> respHeaders = _s.getResponseHeadersMap();
					// The boundary comes from the response headers together with END_MARKER, and
					// is then used to split frames in readBitmapFromInputStreamMjpeg.
					endMarker = CameraUtils.getEndMarkerFromHeaders(respHeaders, END_MARKER);
				} catch (Exception e) {
					// The failure is only logged; while _is stays null this call returns null and
					// the next visible call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}							
			}
			
			if (_is != null)
			{
				int scaleDown = getScaleState().getScaleDown(isVisible);
				try {
					// Read exceptions are swallowed and leave out null, which triggers the
					// reconnect path below.
					out = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				} catch (Exception e){}
				
				// A missing frame or an interrupt drops the connection so a broken or abandoned
				// stream is not read again; the next streaming call reopens it.
				if (out == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		} else {
			
			// Closes any open stream so it does not sit idle while snapshots are fetched.
			lostFocus();
			
			String url = m_strUrlRoot + URL_PATH_IMAGE;
			
			int scaleDown = getScaleState().getScaleDown(isVisible);
			
			
			 out = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scaleDown);
		}
		return out;
		
	}	
	
	@Override
	public void lostFocus() {
		// Both fields are nulled after closing, which is what makes getBitmap open a fresh
		// connection next time.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}
	}


	@Override
	public String getUrlWebAdmin() {
		
		String url = m_strUrlRoot;
		url += "/live_view.cgi";

		return url;
	}

	// PTZ CONTROLS /////////////////
	
	@Override
	public boolean gotoHomePosition() {
		// Preset 0 is used as the home position; success only means that some text came back
		// within the 15000 timeout.
		boolean bSuccess = false;
		String url = m_strUrlRoot;
		url += "/ptz.cgi?movepresetno=0";
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		// TODO check response
		
		if (result != null)
			bSuccess = true;
		
		return bSuccess;
		
	}

	@Override
	public boolean gotoPreset(int presetNum) {
		boolean bSuccess = false;
		String url = m_strUrlRoot;
		url += "/ptz.cgi?movepresetno=" + presetNum;
		
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		// TODO check response
		
		if (result != null)
			bSuccess = true;
		
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
		String url = null;
		// Any other direction leaves url null, so no request is sent, downCmdStart is not called
		// and false is returned.
		switch (dir) {
		case Left:
			url = m_strUrlRoot + "/ptz.cgi?move=left&speed=1";
			break;
		case Right:
			url = m_strUrlRoot + "/ptz.cgi?move=right&speed=1";
			break;
		case Up:
			url = m_strUrlRoot + "/ptz.cgi?move=up&speed=1";
			break;
		case Down:
			url = m_strUrlRoot + "/ptz.cgi?move=down&speed=1";
			break;
		}
		
		if (url != null)
		{
			// downCmdStart runs before the request and downCmdEnd receives its outcome, keeping
			// each start paired with an end.
			downCmdStart();			
			String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			
			// TODO check results
			
			if (result != null)
				bSuccess = true;
			
			downCmdEnd(bSuccess);
		}

		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		boolean bSuccess = false;
		
		// The same stop request is sent whatever dir is; upCmdStart(200) runs first.
		upCmdStart(200);
		
		String url = m_strUrlRoot + "/ptz.cgi?move=stop";
		
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		// TODO check results
		
		if (result != null)
			bSuccess = true;
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean bSuccess = false;
		String url = null;
		// Only IN and OUT build a URL; otherwise nothing is sent and false is returned.
		switch (dir) {
		case IN: {
			url = m_strUrlRoot + "/ptz.cgi?zoom=in";
		}
			break;
		case OUT:
			url = m_strUrlRoot + "/ptz.cgi?zoom=out";
			break;
		}

		if (url != null)
		{
			downCmdStart();			
			String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

			// TODO check results
			
			if (result != null)
				bSuccess = true;
			
			downCmdEnd(bSuccess);
		}

		return bSuccess;

	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		boolean bSuccess = false;
		
		// The zoom stop is sent regardless of dir, after upCmdStart(200).
		upCmdStart(200);
		
		String url = m_strUrlRoot + "/ptz.cgi?zoom=stop";

		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

		// TODO check results
		
		if (result != null)
			bSuccess = true;
		
		return bSuccess;
	}



}
