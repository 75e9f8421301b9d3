/*
 * Drives a network camera over HTTP through /cgi-bin/video.cgi and /cgi-bin/ptz.cgi. When the view
 * is visible, getBitmap reads frames from an MJPEG stream kept open across calls; when it is not
 * visible, getBitmap closes that stream and fetches one JPEG snapshot. The shared stream state
 * (_is, _s and endMarker) is opened lazily and released by lostFocus. lostFocus also runs after a
 * failed read or an interrupt, so the next visible call reconnects. Each PTZ method sends one GET
 * and succeeds only when the reply text equals "OK"; key-down calls are wrapped in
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

public class CameraSamsung2 extends CameraInterface.Stub {
	static final int CAPABILITIES = 271;
	static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?msubmenu=jpg";
	static final String URL_PATH_MJPEG= "/cgi-bin/video.cgi?msubmenu=mjpg";
	
	
	public static final String CAMERA_SNx = "Samsung SN?-???? Camera";
	public static final String CAMERA_SAMSUNG2 = "Samsung Camera (2)";
	
	/**
	 * The open stream and its socket response; both are null when disconnected and are always
	 * closed and cleared together in lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Frame boundary for the current stream, set whenever a new stream is opened.
	 */
	byte endMarker[];

	public CameraSamsung2(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// True since visible calls stream and background calls fetch snapshots.
		return true;
	}

	
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isVisible) {
		Bitmap out = null;
		
		if (!isVisible) {
			
			// in the background only single JPEG snapshots are fetched
			lostFocus();
			
			
			String url = m_strUrlRoot;
			url += String.format("/cgi-bin/video.cgi?msubmenu=jpg", screenWidth, screenHeight);

			// The scale factor is taken from the scale state for the background case and passed to
			// the decoder to shrink the snapshot.
			int scaleDown = getScaleState().getScaleDown(isVisible);

			out = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scaleDown);
		} else {
			
			// Connects only when no stream is open, so visible calls reuse one connection until it
			// fails.
			if (_is == null) {
				String url = m_strUrlRoot;
				url += String.format("/cgi-bin/video.cgi?msubmenu=mjpg", screenWidth, screenHeight);

				try {
					_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);

					_is = _s.getInputStream();
					final List<Header> respHeaders = _s.getResponseHeadersMap();
					// The boundary is computed from the response headers together with END_MARKER.
					endMarker = CameraUtils.getEndMarkerFromHeaders(respHeaders, END_MARKER);
				} catch (Exception e) {
					// The failure is only logged; with _is still null this call returns null and
					// the next visible call retries.
					Log.d(TAG, "create mjpeg connection failed", e);
				}							
			}
			
			if (_is != null)
			{
				int scaleDown = getScaleState().getScaleDown(isVisible);
				try {
					// Exceptions are swallowed, leaving out null so the check below drops the
					// connection.
					out = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				} catch (Exception e){}
				
				// A null frame or an interrupt closes the stream, so the next visible call starts
				// a new one rather than reading a broken stream.
				if (out == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			}
		return out;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String model) {
			super(category, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must use admin user account.";
		}
	}




	// PTZ CONTROLS /////////////////
	
	@Override
	public boolean gotoHomePosition() {
		boolean bSuccess = false;
		String url = m_strUrlRoot;
		url += "/cgi-bin/ptz.cgi?movepresetno=0";
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		// The comparison is exact: a null reply or one such as "OK" followed by a newline gives
		// false. Preset 0 serves as home.
		bSuccess="OK".equals(result);
		
		return bSuccess;
	}

	@Override
	public boolean gotoPreset(int presetNum) {
		boolean bSuccess = false;
		String url = m_strUrlRoot;
		url += "/cgi-bin/ptz.cgi?movepresetno=" + presetNum;
		
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		bSuccess="OK".equals(result);
		
		return bSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
		String url = null;
		// Directions other than these four leave url null, so nothing is sent and false is
		// returned.
		switch (dir) {
		case Left:
			url = m_strUrlRoot + "/cgi-bin/ptz.cgi?move=left&speed=1";
			break;
		case Right:
			url = m_strUrlRoot + "/cgi-bin/ptz.cgi?move=right&speed=1";
			break;
		case Up:
			url = m_strUrlRoot + "/cgi-bin/ptz.cgi?move=up&speed=1";
			break;
		case Down:
			url = m_strUrlRoot + "/cgi-bin/ptz.cgi?move=down&speed=1";
			break;
		}
		
		if (url != null)
		{
			// downCmdStart before the request and downCmdEnd with its result keep the pair
			// balanced.
			downCmdStart();			
			String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			bSuccess="OK".equals(result);
			
			downCmdEnd(bSuccess);
		}

		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		boolean bSuccess = false;
		
		// upCmdStart(200) runs before the stop, which is sent for every direction.
		upCmdStart(200);
		
		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?move=stop";
		
		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		
		bSuccess="OK".equals(result);
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean bSuccess = false;
		String url = null;
		// Only IN and OUT build a URL; otherwise no request is sent and false is returned.
		switch (dir) {
		case IN: {
			url = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=in";
		}
			break;
		case OUT:
			url = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=out";
			break;
		}

		if (url != null)
		{
			downCmdStart();			
			String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			bSuccess="OK".equals(result);
			
			downCmdEnd(bSuccess);
		}

		return bSuccess;

	}

	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		boolean bSuccess = false;
		
		// The zoom stop goes out whatever dir is, after upCmdStart(200).
		upCmdStart(200);
		
		String url = m_strUrlRoot + "/cgi-bin/ptz.cgi?zoom=stop";

		String result = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

		bSuccess="OK".equals(result);
		
		return bSuccess;
	}



}
