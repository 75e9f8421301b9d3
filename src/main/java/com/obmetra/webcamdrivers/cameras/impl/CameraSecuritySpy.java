/*
 * Controls a SecuritySpy camera over HTTP: it fetches video frames, sends pan/tilt, preset and
 * motion-mode commands, and opens an audio stream. getBitmap follows one of two paths. When the
 * view is hidden, it fetches one JPEG. When the view is visible, it reads from a persistent MJPEG
 * connection. The fields _is, _s and endMarker hold that connection between calls, and lostFocus
 * releases it so the next visible call reconnects. Each command method counts the call a success
 * when the request returns any non-null text.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraSecuritySpy extends CameraInterface.Stub {
	public static final String	CAMERA_MAKE_MODEL	= "SecuritySpy";

	/**
	 * Passed to the provider base class by CameraProvider below.
	 */
	static final int			CAPABILITIES		= 4127;

	/**
	 * Placeholders are the camera instance (%1$s), then the width (%2$d) and height (%3$d)
	 * requested from the server.
	 */
	static final String			URL_PATH_MJPEG		= "/++video?cameraNum=%1$s&width=%2$d&height=%3$d";
	static final String			URL_PATH_IMAGE		= "/++image?cameraNum=%1$s&width=%2$d&height=%3$d";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	static final String			TAG					= CameraSecuritySpy.class.getSimpleName();

	public CameraSecuritySpy(CameraProviderInterface provider, String strUrlPath, String strUsername, String strPassword) {
		super(provider, strUrlPath, strUsername, strPassword);
	}

	/**
	 * These fields stay set from the first successful visible getBitmap call until lostFocus
	 * clears them, so later frames reuse the same open connection.
	 */
	InputStream								_is;
	WebCamUtils.CreateSocketResponse		_s;
	/**
	 * The frame boundary chosen for the current MJPEG response; it is only meaningful while _is is
	 * open.
	 */
	byte[]									endMarker;
	static final byte						END_MARKER[]	= "--ss".getBytes();

	/**
	 * The order of this array is the order ExtraButtons uses to map an index to a label in
	 * getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL	g_extraLabels[]	= { ExtraButtons.EXTRA_LABEL.MOTION_OFF, ExtraButtons.EXTRA_LABEL.MOTION_ON, };

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		// Closing the stream first means that returning to the visible path starts a fresh MJPEG
		// connection.
		if (bIsVisible == false) {
			// background: single jpeg, and close any open mjpeg stream
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			// A new connection is opened only when no stream is held; if opening fails, _is stays
			// null, this call returns null and the next call retries.
			if (_is == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iScreenWidth, iScreenHeight);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The response headers and the default "--ss" marker are handed over together
					// to decide how frames are delimited in this stream.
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
					// a failed read leaves bitmap null and resets the stream below
				}
				// Dropping the connection on a failed read or an interrupt keeps a broken or
				// abandoned stream from being reused on the next call.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The stream is closed before the socket response that owns it, and both references are
		// nulled so getBitmap sees that no connection exists.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * Go to camera pan/tilt home. Return true on success.
	 */
	@Override
	public boolean gotoHomePosition() {
		boolean success = false;
		String strUrl = m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=7", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			success = true;
		}
		return success;
	}

	/**
	 * Go to pan/tilt preset. Return true on success.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean success = false;
		// The preset number is offset by 11, so for example preset 1 sends command=12 and preset 3
		// sends command=14.
		String strUrl = m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=" + (11 + iPreset), getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			success = true;
		}
		return success;
	}

	/**
	 * Handle pan key down event. Return true on success.
	 */
	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strUrl = null;
		switch (panDirection) {
		case Up:
			strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=3";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=4";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=1";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/++ptz/command?cameraNum=%1$s&command=2";
			break;
		default:
			break;
		}

		boolean bSuccess = false;
		if (strUrl != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, and only for the four
			// handled directions; any other direction sends nothing and returns false.
			downCmdStart();
			strUrl = String.format(strUrl, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (strHtml != null) {
				bSuccess = true;
			}
			downCmdEnd(bSuccess);
		}
		return bSuccess;
	}

	/**
	 * Handle pan key up event. Return true on success.
	 */
	@Override
	public boolean panKeyUp(PanDirection panDirection) {

		// handle tilt/pan up after delay
		upCmdStart(200);

		// stop
		String strUrl = m_strUrlRoot + String.format("/++ptz/command?cameraNum=%1$s&command=99", getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		// The result depends only on the stop request; the delayed handling set up by
		// upCmdStart(200) does not affect it.
		boolean success = true;
		if (strHtml == null) {
			success = false;
		}

		return success;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrlPath = m_strUrlRoot + "/++audio?cameraNum=" + getCamInstance(); 
		// The audio URL carries only the camera instance, with no size parameters.
		AudioStub audio = new AudioRawPcm(strUrlPath, getUsername(), getPassword());
		return audio;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iData) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iData);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean success = false;
		String strUrl = null;
		switch (label) {
		case MOTION_OFF:
			strUrl = m_strUrlRoot + String.format("/++ssControlPassiveMode?cameraNum=%1$s", getCamInstance());
			break;
		case MOTION_ON:
			strUrl = m_strUrlRoot + String.format("/++ssControlActiveMode?cameraNum=%1$s", getCamInstance());
			break;
		default:
			break;
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			success = true;
		}
		return success;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returns true because getBitmap uses different requests for hidden (single image) and
		// visible (MJPEG stream) views.
		return true;
	}
}
