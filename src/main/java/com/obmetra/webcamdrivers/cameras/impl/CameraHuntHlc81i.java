/*
 * Fetches video frames from a network camera over HTTP CGI endpoints and sends pan, zoom, focus,
 * preset and relay commands to it. While the view is visible, getBitmap keeps one MJPEG stream
 * open in _s and _is across calls. It switches to single JPEG snapshots when that stream cannot be
 * opened, a new stream yields no first frame, or the view is hidden. lostFocus closes and clears
 * that shared stream state, so the next streaming call reconnects. Each control method builds a
 * SetPTZ.cgi or SetGPIO.cgi URL and makes one blocking request with a 15 second timeout.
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

public class CameraHuntHlc81i extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			// The Ch.# value reaches getBitmap as m_strCamInstance, where only "2" changes the
			// URL.
			return "Enter stream number in Ch.# field.";
		}
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	public static final String CAMERA_INVID_MK21 = "INVID MK21";
	public static final String CAMERA_INVID_VKS87 = "INVID VKS87";		
	public static final String CAMERA_HUNT_HLT87Z = "Hunt HLT-87Z";
	public static final String CAMERA_HUNT_HLV1CI = "Hunt HLV-1CI";
	public static final String CAMERA_HUNT_HLC81I = "Hunt HLC-81i";
	public static final String CAMERA_LUPUS_LE970 = "Lupus LE970";
	public static final String CAMERA_4XX = "Asoni 4xx Series";
	
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	static final String URL_PATH_IMAGE = "/GetImage.cgi";
	
    static final int CAPABILITIES = 21279;
	
	/**
	 * Set to false when a stream cannot be opened or a new stream's first read gives no frame, and
	 * nothing in this class sets it back, so from then on every frame is a snapshot.
	 */
	boolean m_bUseMjpeg = true;
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Built from the stream's response headers together with END_MARKER, and passed to every frame
	 * read so the reader can find where each JPEG ends.
	 */
	byte[] endMarker;
	
	public CameraHuntHlc81i(CameraProviderInterface cameraProvider,
	        String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			// A connection is opened only when none is held, and bNewConn records that this call
			// opened it.
			if (null == _s) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				// Appended with "&" because the MJPEG path already carries a query string, while
				// the snapshot path adds "?CH=2".
				if (StringUtils.equals("2", m_strCamInstance)) {
				    strUrl += "&CH=2";
				}
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					// With MJPEG switched off, later calls use snapshots, and if _s is still null
					// this call returns null.
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			if (null != _s) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	            // Exceptions are swallowed, so a failed read shows up only as a null frame.
	            try {output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);} catch (Exception e) {}
	            // Closing here makes the next visible call reconnect instead of reading a stream
	            // that is broken or left mid-frame.
	            if (null == output || Thread.currentThread().isInterrupted()) {
					lostFocus();
	            }
				// A stream that fails on its very first frame is treated as unusable. The
				// recursive call then takes the snapshot branch, because m_bUseMjpeg is now false,
				// so it recurses at most one level.
				if (bNewConn && null == output) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		} else {
			// Drops any open stream so it is not held while the view is hidden or snapshots are in
			// use.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			if (StringUtils.equals("2", m_strCamInstance)) {
			    strUrl += "?CH=2";
			}
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return output;
	}
	@Override
	public void lostFocus() {
		// Both fields are nulled so that the null check on _s in getBitmap opens a fresh
		// connection.
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}
	/**
	 * Array order sets the button index, so index 0 is FOCUS_DECR and index 5 is STOP.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Home";
		// The response is ignored and the method always returns true.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended as is, so preset 3 sends Dir=Point3.
		String strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Point" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Any direction not listed leaves strUrl null, so no request is sent and false is
		// returned.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Left"; break;
		case Right: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Right"; break;
		case Up: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Up"; break;
		case Down: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=Down"; break;
		}
		if (null != strUrl) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		return output;
	}
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		switch (dir) {
		case IN: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomIn"; break;
		case OUT: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=ZoomOut"; break;
		}
		if (null != strUrl) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			output = true;
		}
		return output;
	}
	public boolean setRelay(int iRelay, boolean value) {
		// iRelay is not used: every call sets Out1STA, and value true sends Out1STA=1.
		String strUrl = m_strUrlRoot + "/SetGPIO.cgi?Out1STA=" + (value ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return true;
	}
	public AudioStub createAudio() {
		AudioStub output = new AudioHunt(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		switch (extra) {
		case FOCUS_DECR: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusNear"; break;
		case FOCUS_INCR: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusFar"; break;
		case AUTO_FOCUS: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=FocusAUTO"; break;
		case PAN_HORZ: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStart"; break;
		case PATROL: strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStart"; break;
		// STOP sends PanStop here and then PatrolStop through the shared request below, so both
		// movements are stopped with two requests.
		case STOP:
			{
				strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PanStop";
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				strUrl = m_strUrlRoot + "/SetPTZ.cgi?Dir=PatrolStop";
			}
			break;
		}
		if (null != strUrl) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}
	/**
	 * Returns true, matching getBitmap, which streams only when bIsVisible is true and otherwise
	 * loads snapshots.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
