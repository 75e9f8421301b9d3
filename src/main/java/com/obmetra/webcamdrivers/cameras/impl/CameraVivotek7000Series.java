/*
 * Gets frames from a camera in three ways, tried in order. First it uses the last video frame from
 * the RTSP stream that createAudio starts. If there is none, it reads from an MJPEG stream held
 * open across calls, but only while visible. Otherwise it fetches one still JPEG per call. Pan,
 * zoom, presets, home and relay are plain CGI requests with a 15-second timeout. Once MJPEG fails,
 * m_bUseMjpeg stays false for this object, so later calls go straight to still images.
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

public class CameraVivotek7000Series extends CameraInterface.Stub {

	public static final String CAMERA_VIVOTEK_7xxx = "Vivotek 7xxx Series";

	public static final String CAMERA_ABUS_7230_v2 = "ABUS Digi-Lan TV7230 v2";
	public static final String LEVEL1_5030 = "LevelOne 5030";
	public static final String LEVEL1_5011 = "LevelOne 5011";
	public static final String LEVEL1_3021 = "LevelOne 3021";
	public static final String LINKSYS_PVC300 = "Linksys PVC300";
	public static final String DLINK_DCS_5220 = "DLink DCS-5220";
	public static final String TOSHIBA_IK_WD01A = "Toshiba IK-WD01A";
	public static final String CISCO_PVC300 = "Cisco PVC300";
	public static final String CAMERA_ABUS_7206 = "ABUS Digi-Lan TV7206";

	static final int CAPABILITIES = 4879;

	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	static final String URL_PATH_MJPEG = "/video.mjpg";

	/**
	 * Cache of preset names for presets 1 to 20; gotoPreset indexes it with iPreset - 1.
	 */
	String[] _presetNames = new String[20];
	boolean m_bUseMjpeg;

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame boundary for the MJPEG parser, read from the stream's response headers when the
	 * connection opens.
	 */
	byte[] endMarker;

	public CameraVivotek7000Series(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword, 2);

		String strMakeModel = cameraProvider.getCameraMakeModel();

		// Models whose name contains "7161" or "LevelOne" start with MJPEG turned off.
		m_bUseMjpeg = !strMakeModel.contains("7161")
				&& !strMakeModel.contains("LevelOne");
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmp = getLastFrameFromAudioFfmpeg();
		if (bmp == null) {
			if (bIsVisible && m_bUseMjpeg) {
				boolean bNewConn = false;

				if (_is == null) {
					bNewConn = true;

					final String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
								getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();

						List<Header> headers = _s.getResponseHeadersMap();
						// Reads the boundary from the headers and passes END_MARKER in as the
						// default.
						endMarker = CameraUtils.getEndMarkerFromHeaders(
								headers, END_MARKER);
					} catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
						// A failed connect turns MJPEG off for good; _is stays null, so this call
						// returns null.
						m_bUseMjpeg = false;
					}
				}

				if (_is != null) {
					final int iScaleDown = getScaleState().getScaleDown(
							bIsVisible);
					try {
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
								false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {

					}

					// Closes the stream after a failed read or an interrupt, so the next call
					// opens a new connection.
					if (bmp == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}

					// a fresh mjpeg connection that yields nothing falls back to still images
					if (bNewConn && bmp == null) {
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted()) {
							// MJPEG is now off, so this recursive call takes the still-image
							// branch and recurses only once.
							bmp = getBitmap(iScreenWidth, iScreenHeight,
									bIsVisible);
						}
					}
				}

			} else {
				lostFocus();

				// URL_PATH_IMAGE has no format specifiers, so the width and height arguments leave
				// it unchanged.
				final String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_IMAGE, iScreenWidth,
								iScreenHeight);

				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
						getPassword(), iScaleDown);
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
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot
				+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=home";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset must be between 1 and 20, or the array index throws.
		String strPresetName = _presetNames[iPreset - 1];
		if (strPresetName == null) {
			// A failed lookup leaves the slot null, so the name is fetched again on the next call.
			_presetNames[iPreset - 1] = strPresetName = CameraUtils
					.getPresetName(m_strUrlRoot, getUsername(), getPassword(),
							CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset);
		}

		if (strPresetName == null) {
			// With no name found, the number is used; preset 3 sends recall=3.
			strPresetName = Integer.toString(iPreset);
		}

		String strUrl = m_strUrlRoot
				+ "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall="
				+ strPresetName;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		String strUrl = null;

		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&move=down";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = true;
		}

		return bRet;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		String strUrl = null;

		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=tele";
			break;
		case OUT:
			strUrl = m_strUrlRoot
					+ "/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1&zoom=wide";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = true;
		}

		return bRet;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Only output do0 is set; iRelay has no effect on the request.
		String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0="
				+ (value ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public AudioStub createAudio() {
		final String strUrl = m_strUrlRoot + "/live.sdp";
		// Opens the RTSP session on /live.sdp with video retrieval turned on.
		AudioRtspFfmpeg a = new AudioRtspFfmpeg(strUrl, getUsername(),
				getPassword());
		a.setRetrieveVideo(true);
		return a;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Audio through RTSP may take some time to start.";
		}
	}
}
