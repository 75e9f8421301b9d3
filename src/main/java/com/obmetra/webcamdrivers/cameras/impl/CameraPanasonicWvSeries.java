/*
 * Fetches camera images over HTTP and sends one-shot control requests for presets, pan/tilt, zoom,
 * relay, focus and automatic modes. getBitmap either reads frames from one kept-open MJPEG
 * connection or downloads single JPEG snapshots. m_iCamUrlScale stays unknown (-1) until a first
 * snapshot has been timed, and once a stream attempt yields no frame, m_bUseMjpeg is set false, so
 * later calls on this object use snapshots. The stream fields _s, _is and endMarker are opened
 * lazily inside getBitmap and released together by lostFocus. Each control method reports success
 * as a non-null text response.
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

public class CameraPanasonicWvSeries extends CameraInterface.Stub {

	public static final String CAMERA_WV_SERIES = "Panasonic WV Series";
	public static final String CAMERA_WV_NP1004 = "Panasonic WV-NP1004";
	public static final String CAMERA_WV_SW155_175 = "Panasonic WV SW155/175";
	public static final String CAMERA_PANASONIC_BL_VT164WU = "Panasonic BL-VT164";
	public static final String CAMERA_WV_NS202 = "Panasonic WV-NS202";
	public static final String CAMERA_WV_NW964 = "Panasonic WV-NW964";
	public static final String CAMERA_DG_SC385 = "Panasonic DG-SC385";
	public static final String CAMERA_WV_SC385 = "Panasonic WV-SC385";

	static final String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
	static final String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$dx%2$d";

	static final int CAPABILITIES = 21263;

	/**
	 * Divisor applied to the requested width and height: -1 means not yet measured, so the next
	 * snapshot is timed; 1 asks for full size and 2 for half size.
	 */
	int m_iCamUrlScale = -1;
	/**
	 * Starts true and is only ever set false in this class, when a stream attempt produces no
	 * usable frame.
	 */
	boolean m_bUseMjpeg = true;

	/**
	 * Open stream connection, or null when none exists; a null value makes the MJPEG path open a
	 * new one.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary bytes read from the stream's response headers, used to split the stream into
	 * single JPEG frames.
	 */
	byte[] endMarker;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraPanasonicWvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setBitOptions(int bitOptions) {
		super.setBitOptions(bitOptions);

		// option bit 32 requests full resolution right away instead of timing a first snapshot
		m_iCamUrlScale = isOptionSet(32) ? 1 : -1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap out = null;

		// Snapshots are used when the view is hidden, when the scale is still unmeasured, or after
		// streaming was abandoned; lostFocus runs first so that no stream connection stays open
		// while snapshots are taken.
		if (!bIsVisible || m_iCamUrlScale < 0 || !m_bUseMjpeg) {
			lostFocus();
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			if (m_iCamUrlScale < 0) {
				// Example: the first call at 1280x720 requests full size; if the download takes
				// 3000 ms the scale becomes 2, so later requests ask for 640x360.
				String strUrl = m_strUrlRoot + String.format("/SnapshotJPEG?Resolution=%1$dx%2$d", iScreenWidth, iScreenHeight);

				long lTime = System.currentTimeMillis();
				out = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

				// slow cameras get half resolution requests from now on
				if (System.currentTimeMillis() - lTime > 2500)
					m_iCamUrlScale = 2;
				else
					m_iCamUrlScale = 1;
			} else {
				// Integer division truncates, so a width of 1279 at scale 2 requests 639.
				String strUrl = m_strUrlRoot + String.format("/SnapshotJPEG?Resolution=%1$dx%2$d", iScreenWidth / m_iCamUrlScale, iScreenHeight
						/ m_iCamUrlScale);
				out = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		} else {
			boolean bNewConn = false;
			// The connection is opened once and then reused, and each later call reads just the
			// next frame from it.
			if (_s == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iScreenWidth / m_iCamUrlScale, iScreenHeight / m_iCamUrlScale);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
							WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
					
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					// If createSocketResponse throws, _s stays null, and the code below falls back
					// to snapshots.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					out = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);

					// a gray first frame on a new stream is treated as a failed stream
					if (bNewConn && out != null) {
						// Only the first frame of a fresh connection is checked for being gray.
						if (CameraPanasonicBlKxSeries.isGray(out)) {
							out = null;
						}
					}
				} catch (Exception e) {
				}

				// Closing here also covers an interrupted thread that still got a frame;
				// m_bUseMjpeg stays true in that case, so the next call reopens the stream.
				if (out == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}

			if (out == null) {
				// fall back to snapshots
				m_bUseMjpeg = false;
				// With m_bUseMjpeg now false, this recursive call takes the snapshot branch, so
				// the recursion goes only one level deep.
				if (!Thread.currentThread().isInterrupted()) {
					out = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}

		return out;
	}
	
	@Override
	public void lostFocus() {
		// Clearing the fields is what makes the next streaming call build a new connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		// Home is requested as preset 0.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl?preset=0&Language=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl?preset=" + iPreset + "&Language=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bOut = false;
		String strUrl = null;
		// Directions without a case leave strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=-1&tilt=0&Language=0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=1&tilt=0&Language=0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=-1&Language=0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?pan=0&tilt=1&Language=0";
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOut = strHtml != null;
		}

		return bOut;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOut = false;
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/cgi-bin/directctrl?zoom=2";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/cgi-bin/directctrl?zoom=-2";
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bOut = strHtml != null;
		}

		return bOut;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		// iRelay is not used; bOn chooses "nc" and off chooses "no" for the single alarm terminal.
		String strUrl = m_strUrlRoot + "/cgi-bin/pioctrl?almtrm=" + (bOn ? "nc" : "no");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub out;

		String strMakeModel = getProvider().getCameraMakeModel();
		// These three models use a separate audio endpoint with a packing alignment of 1; every
		// other model uses the mixed-mode audio path.
		if (CAMERA_WV_NS202.equals(strMakeModel) || CAMERA_PANASONIC_BL_VT164WU.equals(strMakeModel) || CAMERA_WV_SW155_175.equals(strMakeModel)) {
			String strUrl = m_strUrlRoot + "/cgi-bin/audio?connect=start&protocol=http&mode=in";
			AudioPanasonicWvNpSeries audio = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
			audio.setPackingAlignment(1);

			out = audio;
		} else {
			String strUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";
			out = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
		}

		return out;
	}
	
	/**
	 * Array order sets the button index, so index 0 is FOCUS_DECR and index 6 is STOP.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.AUTO_TRACK,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/cgi-bin/directctrl?focus=-3";
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?af=on";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/cgi-bin/directctrl?focus=3";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=atpan";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=seq";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=off";
			break;
		case AUTO_TRACK:
			strUrl = m_strUrlRoot + "/cgi-bin/camctrl?atmode=attrack";
			break;
		default:
			break;
		}

		// Labels with no case above reach this call with strUrl still null.
		boolean bOut = (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null);

		return bOut;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// getBitmap behaves differently when bIsVisible is false: it always drops the stream and
		// loads a snapshot.
		return true;
	}
}
