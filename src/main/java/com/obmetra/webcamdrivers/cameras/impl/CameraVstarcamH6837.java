/*
 * Controls a network camera over HTTP CGI requests sent with the stored username and password:
 * snapshots, preset recall, pan steps, a relay, image settings and an RTSP URL for audio and
 * video. getBitmap prefers the last frame decoded from the stream and falls back to a snapshot
 * request. Shared state is the cached RTSP URL plus brightness, contrast and mode, which are read
 * once from get_params.cgi, then changed locally and pushed back on each extra-button press. Most
 * control calls count any non-null reply as success; setRelay also needs a reply starting with
 * "ok".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {

	final static String TAG = CameraVstarcamH6837.class.getSimpleName();
	
	public static final String CAMERA_VSTARCAM_H6837 = "H6837WI";
	public static final String MICRONET_SP5220 = "Micronet SP5220";
	public static final String CAMERA_EASYSE_H3 = "EasySE H3";
	
	/**
	 * Registers a model under a category with the fixed CAPABILITIES value, and gives the user a
	 * note about audio needing the RTSP port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) {
			
			super(strCategory, 
					strModel, 
					CAPABILITIES);	
		}

		@Override
		public String getComment() {
			return "Audio requires RTSP port. Audio can take some time to start.";
		}
	}

	final static int CAPABILITIES = 4621;
	
	/**
	 * RTSP URL cached by getRtspPlaybackUrl; stays null until a port lookup succeeds, so failed
	 * lookups are retried on the next call.
	 */
	String _strUrlRtsp;
	
	/** URL path to grab a snapshot image */
	final static String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?1";
	
	
	/**
	 * Constructor
	 */
	public CameraVstarcamH6837(CameraProviderInterface cameraProvider, String strIpWebCam, String strWebCamUsername, String strWebCamPassword) {
		
		super(cameraProvider, strIpWebCam, strWebCamUsername, strWebCamPassword);
		
	}
	
	 @Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		// Falls back to the snapshot CGI only when no stream frame is available, scaling the image
		// down by an amount that depends on whether the view is visible.
		Bitmap ret = getLastFrameFromAudioFfmpeg();// use the stream's last frame when available
		if(ret == null) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iSampleScaleDown = getScaleState().getScaleDown(bIsVisible);
			ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iSampleScaleDown);
		}

		return ret;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		
		boolean ret = false;
		
		// Preset recall goes through decoder_control with command 15 and the preset number in
		// "sit", e.g. preset 3 gives "?command=15&sit=3".
		String strUrl = m_strUrlRoot +  "/cgi-bin/decoder_control.cgi?command="
				+ 15 + "&sit=" + iPreset;

		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		ret = strText != null;
	
		return ret;
	}
	
	@Override
	public boolean panKeyDown(PanDirection eDirection) {
		
		boolean ret = false;
		
		String strUrl = null;
		
		// Only Up, Down, Left and Right build a URL (commands 1, 2, 3 and 6, with onestep=0); any
		// other direction leaves strUrl null and the method returns false without a request.
		switch(eDirection) {
		
			case Up:
				strUrl = m_strUrlRoot +  "/cgi-bin/decoder_control.cgi?onestep=" + 0 + "&command=" + 1;
				break;
			case Down:
				strUrl = m_strUrlRoot +  "/cgi-bin/decoder_control.cgi?onestep=" + 0 + "&command=" + 2;
				break;
			case Left:
				strUrl = m_strUrlRoot +  "/cgi-bin/decoder_control.cgi?onestep=" + 0 + "&command=" + 3;
				break;			
			case Right:
				strUrl = m_strUrlRoot +  "/cgi-bin/decoder_control.cgi?onestep=" + 0 + "&command=" + 6;
				break;		
			}

		if(strUrl != null) {
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = strText != null;
		}
		
		
		return ret;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		
		boolean ret = false;

		String strUrl;

		// Sends command 94 to switch on and 95 to switch off; success here needs the reply to
		// start with "ok", not merely to arrive.
		strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=" + ((bOn)?94:95);
		
			
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		ret = strText != null && strText.startsWith("ok");
		
		return ret;
	}
	
	@Override
	public String getRtspPlaybackUrl() {
		
		if(_strUrlRtsp == null) {
			
			String strUrl = m_strUrlRoot + "/cgi-bin/viewer_info.cgi?stream=slave";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			// Reads the port from a reply such as `"serverPort": 554,`, giving 554; a missing or
			// unparsable value yields -1 and nothing is cached.
			int iPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, "serverPort\": ", ","), -1);
			if(iPort > 0) {
				strUrl = WebCamUtils.changePort(m_strUrlRoot 
					+ "/slave.sdp"
					, iPort
					);
				
				strUrl = strUrl.replaceFirst("https://", "rtsp://");
				strUrl = strUrl.replaceFirst("http://", "rtsp://");
				
				_strUrlRtsp = strUrl;
			}
		}
		
		return _strUrlRtsp;
	}
	
	@Override
	public AudioStub createAudio() {
		// Passes this camera as the playback URL callback, so the audio object obtains its stream
		// address through getRtspPlaybackUrl.
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;
	}
	
	/**
	 * Button index maps to label by position in this array, through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	final static EXTRA_LABEL [] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.AC_MODE
		,EXTRA_LABEL.OUTDOOR_MODE
		,EXTRA_LABEL.BRIGHTNESS_DECR
		,EXTRA_LABEL.BRIGHTNESS_INCR
		,EXTRA_LABEL.CONTRAST_DECR
		,EXTRA_LABEL.CONTRAST_INCR
		,EXTRA_LABEL.PAN_HORZ
		,EXTRA_LABEL.PATROL
		,EXTRA_LABEL.STOP
	};
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	/**
	 * -1 marks values not yet read from the camera; updateCustomState tests only m_iContrast to
	 * decide whether to fetch.
	 */
	int m_iBrightness = -1;
	int m_iContrast = -1;
	int m_iMode = -1;
	/**
	 * Returns the text between "name=" and the next ';', e.g. "vbright=96;" gives "96"; returns
	 * null when the key is not found after index 0.
	 */
	public static String getConfigValue(String strConfig, String strName) {
	
		String ret = null;
		
		String strSplit = strName + "=";
		int iIdxA = strConfig.indexOf(strSplit);
		if(iIdxA > 0) {
			iIdxA += strSplit.length();
			int iIdxB = strConfig.indexOf(';', iIdxA);
			
			ret = strConfig.substring(iIdxA, iIdxB);
		}
		
		return ret;
	}
	
	/**
	 * Fetches settings only on first use; a failed request leaves contrast at -1 and returns
	 * false, so the caller aborts and the next press retries. Unparsable values default to 96, 96
	 * and 0.
	 */
	public boolean updateCustomState() {
		boolean ret = true;
		
		if(m_iContrast == -1) {
			
			
			String strUrl = m_strUrlRoot + "/get_params.cgi";
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strResponse != null) {
			
				String strBrightness = getConfigValue(strResponse, "vbright");
				m_iBrightness = StringUtils.toint(strBrightness, 96);
				
				String strContrast = getConfigValue(strResponse, "vcontrast");
				m_iContrast = StringUtils.toint(strContrast, 96);
				
				String strMode = getConfigValue(strResponse, "mode");
				m_iMode = StringUtils.toint(strMode, 0);
			}
			
			ret = m_iContrast != -1;
		}
		
		return ret;
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL eButton) {
		
		boolean ret = false;
		
		String strUrl = null;
		
		switch(eButton) {
		
			case AC_MODE:
				
				if(!updateCustomState())
					return false;
				
				// Cycles mode 0, 1, 2 and back to 0; e.g. mode 2 becomes 0.
				m_iMode = (m_iMode + 1) % 3;
				
				strUrl = m_strUrlRoot +  "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
				break;
				
			case OUTDOOR_MODE:
				
				m_iMode = 2;
				strUrl = m_strUrlRoot +  "/cgi-bin/camera_control.cgi?param=3&value=" + m_iMode;
				break;
				
			case BRIGHTNESS_DECR:
				
				if(!updateCustomState())
					return false;
				// Steps brightness by 16 within 16..240, e.g. 96 drops to 80 and 16 stays 16.
				m_iBrightness = Math.max(16, m_iBrightness - 16);
				strUrl = m_strUrlRoot +  "/cgi-bin/camera_control.cgi?param=1&value=" + (m_iBrightness);
				break;
				
			case BRIGHTNESS_INCR:
				
				if(!updateCustomState())
					return false;
				m_iBrightness = Math.min(240, m_iBrightness + 16);
				strUrl = m_strUrlRoot +  "/cgi-bin/camera_control.cgi?param=1&value=" + (m_iBrightness);
				break;
				
			case CONTRAST_DECR:
				if(!updateCustomState())
					return false;
				// Contrast moves by 1 within 0..6; a defaulted 96 becomes 95 here, while
				// CONTRAST_INCR clamps it to 6.
				m_iContrast = Math.max(0, m_iContrast - 1);
				strUrl = m_strUrlRoot +  "/cgi-bin/camera_control.cgi?param=2&value=" + (m_iContrast);
				break;
				
			case CONTRAST_INCR:
				if(!updateCustomState())
					return false;
				m_iContrast = Math.min(6, m_iContrast + 1);
				strUrl = m_strUrlRoot +  "/cgi-bin/camera_control.cgi?param=2&value=" + (m_iContrast);
				break;

			case PAN_HORZ:// command 10
				strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=10";
				break;		
				
			case PAN_VERT:// command 11
				strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=11";
				break;		
				
			case PATROL:// command 12
				strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=12";
				break;
				
			case STOP:// command 0 is stop
		
				strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?command=0";
				break;
		}
	
		if(strUrl != null) {
			// Every button that built a URL reports success as any non-null reply; the stored
			// value has already changed even if the request fails.
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			ret = strText != null;
		}
		
		return ret;
	}
	
}
