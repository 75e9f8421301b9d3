/*
 * Drives a group of network cameras that share Axis-style CGI paths, building on CameraAxis.
 * getBitmap first returns any frame the audio/ffmpeg path already holds. Otherwise it fetches a
 * single JPEG snapshot while the view is hidden, and keeps an MJPEG stream open in _is/_s while it
 * is visible. lostFocus closes that stream when the view is hidden or a frame read fails, and the
 * next visible call reopens it. Pan, relay and extra-button commands are single authenticated GETs
 * with a 15-second timeout, and createAudio picks an audio class by make/model string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CameraPlanetIcaHm230 extends CameraAxis {
	public static final String CAMERA_PLANET_ICA_HM230 = "Planet ICA-HM230";
	public static final String CAMERA_PLANET_ICA_HM100 = "Planet ICA-HM100";
	public static final String CAMERA_AIRLIVE_OD600HD = "AirLive OD-600HD";
	public static final String CAMERA_AIRLIVE_WN2600HD = "AirLive WN/POE-2600HD";
	public static final String CAMERA_AIRLIVE_IP200 = "AirLive IP-200";
	public static final String CAMERA_TOPICA_788HMP = "Topica TOP-788HMP";
	public static final String CAMERA_ALINK_IPC3 = "A-Link IPC3";
	public static final String CAMERA_ROSEWILL_RXS3323 = "Rosewill RXS-3323";
	public static final String CAMERA_PLANET_ICA_108W = "Planet ICA-108W";
	public static final String CAMERA_SAVITMICRO_VIJE = "Savitmicro VIJE Series";
	public static final String CAMERA_SAVITMICRO_IP2000HW = "Savitmicro IP-2000HW";
	
	
	
	/**
	 * Registers one make/model under this driver with the shared CAPABILITIES mask; getComment
	 * supplies the setup hint shown to the user.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Select g726 audio codec in camera's settings. Audio can take some time to start. Some models are very slow to respond to pan/tilt commands.";
		}
	}

	static final int CAPABILITIES = 54031;

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	public CameraPlanetIcaHm230(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
		
		// Only the ICA-HM230 model string adds a speed parameter to pan URLs; every other model
		// sharing this class sends the bare move command.
		_bUsePtzSpeed = provider.getCameraMakeModel().equals(CAMERA_PLANET_ICA_HM230);
	}

	final static String URL_PATH_IMAGE = "/image.cgi?resolution=%1$dx%2$d";
	

	
	/**
	 * The open MJPEG stream and its socket response. A non-null _is means a live stream that later
	 * visible calls reuse until lostFocus clears both.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Fallback boundary passed to getEndMarkerFromHeaders when the response headers do not supply
	 * one.
	 */
	final static byte[] END_MARKER = "--==".getBytes();
	final static String URL_PATH_MJPEG = "/video.cgi?resolution=%1$dx%2$d";
	/**
	 * Frame boundary for the current stream, taken from that connection's response headers.
	 */
	byte[] endMarker;

	
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
	
		Bitmap output = null;
		
		// When the audio pipeline already has a decoded frame, no HTTP video request is made at
		// all.
		output = getLastFrameFromAudioFfmpeg();
		if (output != null) {
			return output;
		}
		
		// limit to 640x480 unless option 32 allows larger resolutions
		int iWidth = iScreenWidth;
		int iHeight = iScreenHeight;
		// Only the width is tested. A 1280x720 screen requests 640x480 unless option 32 is set,
		// while 600x900 passes through unchanged.
		if (iScreenWidth > 640) {
			if (!isOptionSet(32)) {
				iWidth = 640;
				iHeight = 480;
			}
		}

		// Closes any live stream first so the MJPEG connection is not held while only snapshots
		// are needed.
		if (!bIsVisible) {
			lostFocus();
			
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, iWidth, iHeight);

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),
					iScaleDown);
			
		} else {
			// Connects only when no stream is open. If this fails, the error is logged, output
			// stays null and the next call tries again.
			if (_is == null) {
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, iWidth, iHeight);
				try {
					_s = WebCamUtils.createSocketResponse(
							strUrl,
							getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					
					List<Header> headers = _s.getResponseHeadersMap();
					// The boundary must come from this connection's headers, because each
					// reconnect can answer with its own.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown,
							endMarker, null, 0);
				} catch (Exception e) {
				}
				// If a frame is null, then something went wrong with the
				// stream; we should close the stream to free up resources
				if (output == null
						|| Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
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
	


	boolean _bUsePtzSpeed;
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
			break;
		}
		if (strUrl != null) {
			if (_bUsePtzSpeed) {
				// For example, a left pan on the HM230 becomes ptz.cgi?move=left&speed=10.
				strUrl += "&speed=" + 10;
			}
			// the response is not checked; the command counts as sent
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
					15000);
			output = true;
		}
		return output;
	}



	@Override
	public boolean setRelay(int iRelay, boolean bNc) {
		String strUrl = m_strUrlRoot;
		// only one output is switched, whatever relay index is given
		strUrl += "/axis-cgi/io/output.cgi?action=1:" + (bNc ? "/" : "\\");

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				15000);
		// Any non-null body counts as success; its content is not inspected.
		boolean bOutput = strHtml != null;
		return bOutput;
	}


	@Override
	public AudioStub createAudio() {
		AudioStub output;
		
		String strMakeModel = getProvider().getCameraMakeModel();
		// These two models get AudioPlanetIcaHm230, which reads from the h264 media path with
		// video retrieval turned on. All others use AudioAxisSeries with single-part playback.
		if (CAMERA_SAVITMICRO_IP2000HW.equals(strMakeModel) || CAMERA_AIRLIVE_IP200.equals(strMakeModel)) {
			
			String strUrlRoot = m_strUrlRoot;
			String strUrlGetAudio = strUrlRoot + "/h264/media.amp?resolution=vga";
			String strUrlPutAudio = strUrlRoot + "/audio/toserver.cgi";
			AudioPlanetIcaHm230 a = new AudioPlanetIcaHm230(strUrlGetAudio, strUrlPutAudio,
					getUsername(), getPassword());
			a.setRetrieveVideo(true); 
			output = a;
		} else {
			String strUrl = m_strUrlRoot;
			
			String strUrlPlayback = strUrl + "/audio/fromserver.cgi" + "?httptype=singlepart";
			String strUrlRecord = strUrl + "/audio/toserver.cgi";
			output = new AudioAxisSeries(strUrlPlayback, strUrlRecord,
					getUsername(), getPassword());
		}
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraLabelIndex) {
		// Built once: the base CameraAxis labels are copied and PAN_HORZ is appended. Because the
		// list is one longer than the array given to toArray, toArray allocates a new array and
		// the base array is left unchanged.
		if (g_extraLabels == null) {
			ArrayList<ExtraButtons.EXTRA_LABEL> list = new ArrayList<ExtraButtons.EXTRA_LABEL>();
			for (ExtraButtons.EXTRA_LABEL el : CameraAxis.g_extraLabels) {
				list.add(el);
			}
			list.add(ExtraButtons.EXTRA_LABEL.PAN_HORZ);
			g_extraLabels = list.toArray(CameraAxis.g_extraLabels);
		}
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraLabelIndex);
	}
	static ExtraButtons.EXTRA_LABEL[] g_extraLabels = null;

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean output = false;

		String strUrl = null;

		// PAN_HORZ, LIGHT_ON and LIGHT_OFF are answered here; LIGHT_ON turns the IR-cut filter on
		// and LIGHT_OFF turns it off. Any other label goes to CameraAxis.
		if (label == ExtraButtons.EXTRA_LABEL.PAN_HORZ) {
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?speed=10&autopan=on";
		} else if (label == ExtraButtons.EXTRA_LABEL.LIGHT_ON) {
			strUrl = m_strUrlRoot + "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=yes";
		} else if (label == ExtraButtons.EXTRA_LABEL.LIGHT_OFF) {
			strUrl = m_strUrlRoot + "/config.cgi?action=update&ImageSource.I0.DayNight.IrCutFilter=no";
		} else {
			output = super.extraButtonKeyDown(label);
		}

		// Only URLs built above reach this point, so a result from CameraAxis is returned
		// unchanged.
		if (strUrl != null) {
			final int timeout = 15000;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), timeout);
			if (strHtml != null) {
				output = true;
			} else {
				output = false;
			}
		}

		return output;
	}

}
