/*
 * Drives a family of DVRs over HTTP. getBitmap pulls frames from one long-lived MJPEG connection
 * per instance, while the other overrides send single SetPTZ.cgi requests for presets, panning and
 * zooming. The socket response, its input stream and the frame end marker live in fields, so each
 * getBitmap call reads only the next frame. lostFocus closes and clears them, which makes the next
 * getBitmap call reconnect. Control requests don't touch the stream and count as successful when
 * the DVR returns any text within 15 seconds.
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

public class CameraBvusaDvr extends CameraInterface.Stub {
	final static String TAG = CameraBvusaDvr.class.getSimpleName();

	public static final String CAMERA_BVUSA_204E = "BVUSA DVR-204E";
	public static final String CAMERA_DEFENDER_SN500 = "Defender SN500 DVR";
	public static final String CAMERA_WELLVISION_DVR608 = "Well Vision DVR608";
	public static final String CAMERA_HUNT_HDR_PRO = "HUNT HDR PRO DVR";
	public static final String CAMERA_SVAT_CV501 = "SVAT CV501";
	public static final String CAMERA_ACTIVE_VISION_SX1200 = "Active Vision SX-1200";

	/**
	 * Filled with the camera instance and the requested width and height; for example, instance
	 * "2" at 640x480 gives /GetData.cgi?CH=2&Codec=jpeg&Size=640x480.
	 */
	final static String URL_PATH_MJPEG = "/GetData.cgi?CH=%1$s&Codec=jpeg&Size=%2$dx%3$d";

	public CameraBvusaDvr(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Connection state shared between getBitmap and lostFocus; a null _s means no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		Bitmap output = null;
		// The frame size enters the URL only here, so later calls with other screen sizes keep the
		// size of the open stream until it is closed and reopened.
		if (_s == null) {
			final String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, getCamInstance(),
							iScreenWidth, iScreenHeight);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
						getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
						true);
				_is = _s.getInputStream();
				final List<Header> headers = _s.getResponseHeadersMap();
				// Frames are split on a marker taken from the response headers, and END_MARKER is
				// passed in alongside them.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
						END_MARKER);
			} catch (Exception e) {
				// If the connection itself fails, _s stays null, so the read below is skipped,
				// null is returned and the next call tries again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_s != null) {
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			// Closing the stream when the view is hidden, when no frame arrived, or when the
			// thread was interrupted means the next call opens a fresh connection instead of
			// reading a stale or broken one.
			if (!bIsVisible || output == null
					|| Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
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
		// Home is preset 0, appended as a number after the formatted POINTER= prefix.
		final String strUrl = m_strUrlRoot
				+ String.format(
						"/SetPTZ.cgi?CH=%1$s&CMD=GOPRESET&POINTER=", getCamInstance())
				+ 0;
		final String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean gotoPreset(final int iPreset) {
		final String strUrl = m_strUrlRoot
				+ String.format(
						"/SetPTZ.cgi?CH=%1$s&CMD=GOPRESET&POINTER=", getCamInstance())
				+ iPreset;
		final String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean panKeyDown(final PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Only the four listed directions produce a URL; any other PanDirection leaves strUrl
		// null, and the method returns false without sending a request.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=LEFT";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=RIGHT";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=UP";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=DOWN";
			break;
		}
		if (strUrl != null) {
			// The %1$s placeholder is filled after the root has been prepended; for example,
			// instance "1" with Left gives .../SetPTZ.cgi?CH=1&SPEED=3&CMD=LEFT.
			strUrl = String.format(strUrl, getCamInstance());
			final String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			// Success means only that some response text came back; its content is not checked.
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(final ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Follows the same pattern as panKeyDown: IN and OUT map to ZOOMIN and ZOOMOUT, and any
		// other value returns false.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=ZOOMIN";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/SetPTZ.cgi?CH=%1$s&SPEED=3&CMD=ZOOMOUT";
			break;
		}
		if (strUrl != null) {
			strUrl = String.format(strUrl, getCamInstance());
			final String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	/**
	 * Capability flags passed unchanged to the provider base class.
	 */
	static final int CAPABILITIES = 287;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You must enable the Mobile Viewer (iPhone setting) in DVR settings and might need admin account.";
		}
	}
}
