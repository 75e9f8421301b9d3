/*
 * Driver for a family of network cameras that share one CGI interface. It fetches frames over an
 * MJPEG stream and falls back to single JPEG snapshots. It sends home, preset, pan, relay,
 * night-mode, patrol and stop commands as HTTP requests under m_strUrlRoot, each with a timeout of
 * 15*1000. getBitmap keeps the open stream in _is and _s across calls, and lostFocus closes both
 * so that the next getBitmap reconnects. Once m_bUseMjpeg is cleared, every later frame on this
 * instance is a snapshot.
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

public class CameraTrendNetIp410n422Series extends CameraInterface.Stub  {
	public static final String CAMERA_TRENDNET_410 = "TRENDnet TV-IP410 Series";
	public static final String CAMERA_ENCORE_ENVCWI_G_PTG = "Encore ENVCWI-Gx/PTGx";
	public static final String CAMERA_AIRLINK_777 = "Airlink SkyIPCam 777 Series";
	public static final String CAMERA_DIGITUS_DN16025 = "Digitus DN-16025";
	public static final String CAMERA_7LINKS_ROBOCAMIII = "7Links RoboCam III";
	public static final String CAMERA_IPUX1310 = "IPUX ICS-1310";
	public static final String CAMERA_IPUX2330 = "IPUX ICS-2330";
	public static final String CAMERA_QNAP1013 = "QNAP ICS-1013";
	public static final String CAMERA_ICAM_ACTIVA_2800_3100 = "Activa ACT-2800/3100";

	public static final String CAMERA_TRENDNET_121 = "TRENDnet TV-IP121";
	public static final String CAMERA_TRENDNET_212 = "TRENDnet TV-IP212 Series";
	public static final String CAMERA_TRENDNET_252 = "TRENDnet TV-IP252 Series";
	public static final String CAMERA_TRENDNET_312 = "TRENDnet TV-IP312 Series";
	public static final String CAMERA_TRENDNET_422 = "TRENDnet TV-IP422 Series";
	
	/**
	 * Passed unchanged to the base provider by every CameraProvider built for these models.
	 */
	static final int CAPABILITIES = 21007;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	
	/**
	 * Order matters: getExtraButtonLabel resolves a button index against this array through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
			ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.STOP,
			ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};
	
	public CameraTrendNetIp410n422Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	// cleared once the mjpeg stream fails, falling back to single jpeg snapshots
	boolean m_bUseMjpeg = true;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (!m_bUseMjpeg) {
			// Closes any stream left over from before the fallback, so no socket stays open while
			// snapshots are used.
			lostFocus();
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor depends on visibility, so hidden views can be decoded at a
			// different size.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		} else {
			boolean bNewConn = false;
			// A connection is made only when none is open; otherwise the next frame is read from
			// the stream already in _is.
			if (_is == null) {
				bNewConn = true;
				
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The frame end marker comes from the response headers, with END_MARKER given
					// as the second argument.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// _is stays null here, so this call skips the read and returns null, and later
					// calls take the snapshot branch.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Read errors are swallowed and leave output null, which the checks below
					// handle.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {}
				// Dropping the stream when hidden, failed or interrupted means a later call opens
				// a fresh connection instead of reading from an idle one.
				if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				
				// a fresh stream that yields no frame: switch to snapshots and retry
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					
					// m_bUseMjpeg is already false, so this recursive call takes the snapshot
					// branch and recurses no further.
					if (!Thread.currentThread().isInterrupted()) {
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		return output;
	}
	
	/**
	 * A non-null _is means a stream is open; lostFocus resets both this field and _s to null.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	//==============================================
	// keypad/preset related
	//==============================================
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=h";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		// Returns true whatever the camera answers, including a null response.
		return true;
	}
	

	@Override
	public boolean gotoPreset(int iPreset) {
		// Callers number presets from 1 and the URL uses one less, e.g. preset 1 sends move=p0.
		String strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=p" + (iPreset-1);
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=right"; break;
		case Up: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=up"; break;
		case Down: strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=down"; break;
		default:
			break;
		}
		
		boolean output = false;
		// Any direction other than the four above sends nothing and returns false.
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = true;
		}
		return output;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bON) {
		boolean output = false;
		// iRelay is not used: every call sets the single alarm output to 1 or 0, and success means
		// the response was non-null.
		String strUrl = m_strUrlRoot + "/users/trigger.cgi?alarm=" + (bON ? 1 : 0);
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		output = (strHtml != null);
		return output;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = new AudioTrendNet422Series(m_strUrlRoot, getUsername(), getPassword());
		return output;
	}

	@Override
	public com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	boolean _bNightMode;
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
		case NIGHT_MODE:
			// The state is kept per instance and starts false, so the first press sends night=1
			// and the next sends night=0.
			_bNightMode = !_bNightMode;
			strUrl = m_strUrlRoot + "/users/trigger.cgi?night=" + (_bNightMode ? "1" : "0");
			break;
		case PATROL: {
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=patrol";
			break;
		}
		case STOP: {
			strUrl = m_strUrlRoot + "/users/ptctl.cgi?move=stop";
			break;
		}
		default:
			break;
		}
		
		boolean output = false;
		if (strUrl != null) {
			// Success means the camera returned a non-null response; labels not handled above send
			// nothing and return false.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			if (strHtml != null) {
				output = true;
			}
		}
		return output;
	}

}
