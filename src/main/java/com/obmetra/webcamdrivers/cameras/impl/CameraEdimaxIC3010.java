/*
 * Serves camera frames in two modes, chosen by visibility on each getBitmap call. When the view is
 * hidden, it drops any open stream and fetches one JPEG snapshot. When the view is visible, it
 * opens a long-lived MJPEG connection on first use and reads one frame per call. The fields _s,
 * _is and endMarker hold that connection's state between calls, and lostFocus is the single place
 * that tears it down. The class also builds the audio playback and record URLs, and turns the
 * extra picture buttons into parameter-update requests.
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

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraEdimaxIC3010 extends CameraInterface.Stub {
	/******************************************************
	 * public static strings
	 ******************************************************
	 */
	public final static String CAMERA_EDIMAX_3010 = "Edimax IC-3010";
	public final static String CAMERA_ROSEWILL_RXS3211 = "Rosewill RXS-3211";
	public final static String CAMERA_SITECOM_WL405 = "Sitecom 150N WL-405";
	public final static String CAMERA_HAWKING_TECH_HNC290 = "Hawking Tech HNC290";
	public final static String CAMERA_SAVIMICRO_IP350W = "Savitmicro IP350W";
	public final static String CAMERA_AIRLINK_AIC600W = "Airlink AIC600W";

	/******************************************************
	 * protected static strings
	 ******************************************************
	 */
	static final String URL_PATH_MJPEG = "/mjpg/video.mjpg";
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";

	/******************************************************
	 * Class static vars
	 ******************************************************
	 */
	static final int CAPABILITIES = 4097;
	/**
	 * Button index maps to label by position in this array through
	 * ExtraButtons.getExtraButtonLabel. Each label here has a matching case in extraButtonKeyDown,
	 * so a new entry needs a new URL there too.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, 
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, 
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR, 
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR, 
		ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR, 
		ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR, 
	};
	/******************************************************
	 * Class vars
	 ******************************************************
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame stream taken from _s once at connect time; it is read by every visible getBitmap call
	 * until lostFocus nulls it.
	 */
	InputStream _is;
	/**
	 * Frame boundary bytes derived once per connection from the response headers, with
	 * END_MARKER_BINARY passed alongside them.
	 */
	byte[] endMarker;

	/*****************************************************
	 * CameraEdimaxIC3010 Class Methods
	 *****************************************************/
	public CameraEdimaxIC3010(CameraProviderInterface provider, String strUrlRoot,
			String username, String password) {
		super(provider, strUrlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bm = null;
		// A hidden view closes the MJPEG connection first, so no stream stays open while single
		// snapshots are loaded.
		if (!bIsVisible) {
			// IF IM LOSING FOCUS THEN SHUT DOWN
			lostFocus();
			// URL_PATH_IMAGE has no format specifiers, so String.format ignores the credential
			// arguments and returns the path unchanged. Credentials are passed separately to the
			// loader.
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, getUsername(),
							getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		} else {
			// Connects lazily: only the first visible call, or the first one after lostFocus,
			// opens the stream. Later calls reuse it.
			if (_s==null) {
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, getUsername(),
								getPassword());
				try {
					_s = WebCamUtils
							.createSocketResponse(strUrl, getUsername(),
									getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER_BINARY);
				} catch (Exception e) {
					// The failure is only logged, and bm stays null. If _s is still null, the next
					// visible call tries again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// Reads exactly one frame from the shared stream, so each call advances the
					// MJPEG stream by one image.
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(
							_is, false, 
							iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
					bm = null;
				}
				// A failed read or an interrupted thread closes the connection, which forces a
				// fresh connect on the next visible call instead of reading from a broken stream.
				if (bm == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		return bm;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);			
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}


	@Override
	public AudioStub createAudio() {
		// Both audio endpoints hang off the same root as the video; the receive URL is used for
		// playback and the transmit URL for recording.
		String strUrlPlayback = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";
		AudioStub audio = new AudioEdimaxGsm0610(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return audio;
	}
	
	/*****************************************************
	 * extra button support
	 *****************************************************/
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
		case BRIGHTNESS_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusBrightness=1";
			break;
		case BRIGHTNESS_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusBrightness=1";
			break;
		case SATURATION_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSaturation=1";
			break;
		case SATURATION_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSaturation=1";
			break;
		case SHARPNESS_DECR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.minusSharpness=1";
			break;
		case SHARPNESS_INCR:
			strUrl = m_strUrlRoot + "/camera-cgi/admin/param.cgi?action=update&ImageSource.I0.Sensor.plusSharpness=1";
			break;
		default:
			break;
		}
		boolean isSuccess = false;
		// The fourth argument is 15*1000 = 15000. Any non-null response body counts as success,
		// whatever its content.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (strHtml != null) {
			isSuccess = true;
		}
		return isSuccess;
	}	
	
	/*************************
	 * CameraEdimaxIC3010 Provider
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
