/*
 * Gets camera frames over HTTP. getBitmap first uses any frame from getLastFrameFromAudioFfmpeg.
 * Otherwise it keeps an MJPEG stream open while visible, or fetches single snapshots while hidden.
 * The stream lives in _s, _is and endMarker, which getBitmap opens and lostFocus closes and
 * clears. createAudio builds an RTSP source, and the extra buttons send light and motion settings
 * as plain GET requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraYCam extends CameraInterface.Stub {
	public static final String CAMERA_YCAM = "Y-Cam";
	public static final String CAMERA_YCAM_BULLET_SD = "Y-Cam Bullet SD";	
	public static final String CAMERA_YCAM_AAC = "Y-Cam (aac)";
	static final int CAPABILITIES = 4097;
	static final byte[] END_MARKER = "--vi".getBytes();
	static final String URL_PATH_MJPEG = "/stream.jpg";
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	
	/**
	 * Opened lazily by getBitmap and released by lostFocus; both are null whenever no stream
	 * connection is open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	byte[] endMarker;
    
    @Override public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
	
	
	public CameraYCam(CameraProviderInterface classInstance, String strUrlRoot, String strUsername, String strPassword) {
		super(classInstance, strUrlRoot, strUsername, strPassword);
	}
	
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// HTTP is used only when this yields null.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		
		if(bitmap == null) {
			// A hidden view drops the open stream first, so each background call costs one
			// snapshot request instead of holding a socket.
			if(bIsVisible == false) {
				lostFocus();
				
				String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);			
				
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			} else {
				// Connect only when no stream is open; later visible calls keep reading frames
				// from the same connection, and a failed connect leaves _s null so the next call
				// retries.
				if(_s == null) {
					String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
				        List<Header> headers = _s.getResponseHeadersMap();
				        // The frame boundary is worked out from this response's headers and
				        // END_MARKER, so it is recomputed on every reconnect.
				        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch(Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
	
				if(_s != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch(Exception e) { }
					// A failed read or an interrupted thread closes the stream, so the next call
					// opens a fresh connection instead of reading from a broken one.
					if(bitmap == null || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}					
			}
		}
		
		return bitmap;
	}
	@Override public void lostFocus() { 
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

		
	@Override public AudioStub createAudio() {
		// The stream path depends on NetworkUtils.wasHasSpeed().
		String strUrl = m_strUrlRoot + (NetworkUtils.wasHasSpeed() ? "/live_mpeg4.sdp" : "/live_mpeg4_1.sdp");
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval is turned on unless option 32 is set.
		if(isOptionSet(32) == false) {
			audio.setRetrieveVideo(true);
		}
		return audio;
	}

	

	
	
	static final EXTRA_LABEL[] g_extraLabels = { 
		EXTRA_LABEL.LIGHT_OPTIONS, 
		EXTRA_LABEL.MOTION_OPTIONS
	};
	@Override public EXTRA_LABEL getExtraButtonLabel(int category) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, category); }
	
	static final EXTRA_LABEL[] g_extraLabelsLight = { 
		EXTRA_LABEL.LIGHT_OFF, EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_AUTO
	};
	
	/**
	 * Returns null for any label other than the two categories in g_extraLabels.
	 */
	@Override public EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
		EXTRA_LABEL[] buttons = null;
		if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraLabel)) buttons = g_extraLabelsLight;
		else if(EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraLabel)) buttons = ExtraButtons.g_extraLabelsMotion;
		return buttons;
	}

	
	@Override public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		boolean result;
		
		String strUrl = null;
		
		switch(extraLabel) {
		    case LIGHT_OFF: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0"; break;
		    case LIGHT_ON: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1"; break;
		    case LIGHT_AUTO: strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2"; break;
		    case MOTION_OFF: strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=0"; break;
		    case MOTION_ON: strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=1"; break;
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some response text came back; its content is not checked.
		result = strHtml != null;
		
		return result;
	}

	
	
	
    /**
     * Registers the driver under CAPABILITIES and shows a setup note about the audio codec.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
   	 public CameraProvider(String cameraMake, String cameraModel) { super(cameraMake, cameraModel, CAPABILITIES); }
   	 @Override public String getComment() { return "Select AAC audio codec in camera settings. Audio may take some time to start."; }
   }
}
