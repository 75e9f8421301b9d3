/*
 * Drives a network camera through HTTP CGI requests and an RTSP stream. getBitmap first takes a
 * frame from the audio pipeline; otherwise, while visible, it reads an MJPEG stream on a port
 * learned from the camera's settings page, keeping the socket open across calls until lostFocus
 * closes it. After an MJPEG failure it switches for good to single JPEG snapshots. Pan, zoom,
 * preset, relay, focus and IR light commands are one-off requests. createAudio builds an RTSP URL
 * on the port that getBitmap read, or on 554.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraLevelOneType5 extends CameraInterface.Stub {
	public static final String CAMERA_ALLNET_2295 = "Allnet ALL2295";
	public static final String CAMERA_BEWARD_BD_SERIES = "Beward BD Series";
	public static final String CAMERA_LEVELONE_TYPE5 = "LevelOne 1131/1141/3071/3081/5051";

	static final int CAPABILITIES = 4879;

	static final String URL_PATH_IMAGE = "/cgi-bin/jpg/image.cgi";
	/**
	 * Fallback boundary passed to getEndMarkerFromHeaders when the response headers are used to
	 * find the frame separator.
	 */
	static final byte[] END_MARKER = "--nes".getBytes();

	/**
	 * Zero until the settings page has been read; createAudio then substitutes 554.
	 */
	int _iRtspPort;
	/**
	 * Once cleared, nothing in this class sets it back, so every later frame comes from the
	 * snapshot path.
	 */
	boolean m_bUseMjpeg = true;

	public CameraLevelOneType5(CameraProviderInterface parentProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(parentProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Stream state shared by getBitmap and lostFocus: non-null _is means an open MJPEG connection
	 * that the next call reuses.
	 */
	InputStream _is;
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	String m_strMjpegUrl;

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		// The camera is polled only when this yields null.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();

		if (bitmap == null) {
			// Option 32 also stops createAudio from retrieving video.
			if (bIsVisible && m_bUseMjpeg && !isOptionSet(32)) {
				// The settings page is read only once per instance. Its RTSP port is also what
				// createAudio uses, and createAudio falls back to 554 if this branch has not run.
				if (m_strMjpegUrl == null) {
					// read the mjpeg and rtsp ports from the camera settings page
					String strUrl = m_strUrlRoot + "/cgi-bin/ret.cgi";
					String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					// If the field is missing, the default applies. For example, a page containing
					// jpegoverhttpport" value="8010" yields port 8010, and a page without it
					// yields 8008.
					int iPort = StringUtils.toint(StringUtils.getValueBetween(s, "jpegoverhttpport\" value=\"", "\""), 8008);
					m_strMjpegUrl = WebCamUtils.changePort(m_strUrlRoot, iPort);
					_iRtspPort = StringUtils.toint(StringUtils.getValueBetween(s, "reconnectRTSPport\" value=\"", "\""), 554);
					// The recursive call sees m_bUseMjpeg false and takes the snapshot branch, so
					// recursion is at most one level deep.
					if (m_strMjpegUrl == null) {
						if (m_bUseMjpeg) {
							m_bUseMjpeg = false;
							if (!Thread.currentThread().isInterrupted()) {
								bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
								return bitmap;
							}
						}
						// Reached only when the thread is interrupted, since m_bUseMjpeg was true
						// on entry.
						return null;
					}
				}
				if (_is == null) {
					String strUrl = m_strMjpegUrl;
					try {
						// On failure the exception is only logged and _is stays null, which leads
						// to the snapshot fallback below.
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> responseHeaders = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
					} catch (Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {}
					// Closing here makes the next visible call open a fresh connection instead of
					// reading a broken stream.
					if (bitmap == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
				// Covers both a failed connect and a failed read; one retry via the snapshot path.
				if (bitmap == null) {
					if (m_bUseMjpeg) {
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted()) {
							bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
				}
			} else {
				// No MJPEG connection stays open while the camera is hidden or in snapshot mode.
				lostFocus();
				// URL_PATH_IMAGE has no format specifiers, so the width and height are ignored and
				// the path is used unchanged.
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		// Nulling the fields is what tells getBitmap to reconnect.
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=home";
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some reply text arrived; its content is not checked.
		return s != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return s != null;
	}

	@Override
	public boolean panKeyDown(PanDirection d) {
		boolean b = false;
		String strUrl = null;

		switch (d) {
		case Left:  strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right"; break;
		case Up:    strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up"; break;
		case Down:  strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down"; break;
		}

		// Any other direction leaves the URL null and returns false without a request.
		if (strUrl != null) {
			String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			b = s != null;
		}

		return b;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM d) {
		boolean b = false;
		String strUrl = null;

		switch (d) {
		// Relative steps of 1000 in either direction.
		case IN:  strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=1000"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-1000"; break;
		}

		if (strUrl != null) {
			String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			b = s != null;
		}

		return b;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// iRelay is not used; bOn picks "/" for on and "\\" for off.
		String strUrl = m_strUrlRoot + "/cgi-bin/io/output.cgi?action=1:" + (bOn? "/" : "\\");
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return s != null;
	}

	@Override
	public AudioStub createAudio() {
		if (_iRtspPort == 0) {
			_iRtspPort = 554;
		}
		// The path is set first, then the port is swapped, then the scheme is converted to RTSP
		// with credentials.
		String strUrl =	m_strUrlRoot + "/h264_2";
		strUrl = WebCamUtils.changePort(strUrl, _iRtspPort);
		strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		AudioStub caa = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		if (!isOptionSet(32)) {
			//	retrieve video from the rtsp stream as well
			((AudioRtspFfmpeg)caa).setRetrieveVideo(true);
		}
		return caa;
	}

	/**
	 * The array order fixes which index getExtraButtonLabel maps to each label.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) {
		String strUrl = null;

		switch (el) {
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on"; break;
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500"; break;

		case LIGHT_OFF: strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3"; break;
		case LIGHT_ON : strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4"; break;
		}

		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return s != null;
	}

	/**
	 * Registers the model under the shared CAPABILITIES value; the comment text tells users which
	 * stream settings audio depends on.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Audio uses H.264 stream 2, so in camera settings, select 'h264+h264+mjpeg', RTSP(TCP), disable H.264 CBR mode, and lower resolution/framerate.";
		}
	}
}
