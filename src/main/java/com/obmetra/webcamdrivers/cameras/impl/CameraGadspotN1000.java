/*
 * Drives a network camera through CGI paths under m_strUrlRoot: JPEG snapshots, MP4 audio and
 * video, and brightness, saturation and contrast changes. getBitmap first asks
 * getLastFrameFromAudioFfmpeg for a frame and only falls back to two HTTP requests when that gives
 * null. The three image-setting fields are read from the camera on the first extra-button press
 * and then changed locally, with each change sent back to the camera. getConfigValue parses the
 * settings list that the camera returns for that first read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraGadspotN1000 extends CameraInterface.Stub {
	public static final String CAMERA_GADSPOT_N1000 = "Gadspot N1000";
	public static final String CAMERA_TPLINK_SC3130 = "TP-Link TL-SC3130";
	public static final String CAMERA_TPLINK_SC3171 = "TP-Link TL-SC3171";

	/**
	 * Registers the model under a category with the shared CAPABILITIES flags and adds no
	 * behaviour of its own.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	
	static final String URL_PATH_REFRESH = "/cgi-bin/jpg/image";
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";
	static final int CAPABILITIES = 20481;	
	
	
	public CameraGadspotN1000(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		if(bm == null) {
			String strUrl = m_strUrlRoot + URL_PATH_REFRESH;
			String strUsername = getUsername();
			String strPassword = getPassword();
			// A null or blank username is replaced by the literal "PASS_BLANK_USERNAME", so the
			// refresh request and the image request send the same credentials.
			strUsername = (strUsername == null) || (strUsername.trim().length() == 0) ? "PASS_BLANK_USERNAME" : strUsername;
			
			// the refresh request has to succeed before the snapshot is fetched
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
			// A null page means the refresh failed, so no image is fetched and null is returned.
			if(strHtml != null) {
				strUrl = m_strUrlRoot + URL_PATH_IMAGE;
				// The scale-down factor comes from the shared scale state and depends on
				// bIsVisible.
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bm = WebCamUtils.loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown);
			}
		}
		return bm;
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/video.mp4";
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
		// Playback reads /video.mp4 and recording goes to the operator transmit CGI, both with the
		// camera's credentials, and video retrieval is switched on as well.
		AudioZavioMp4 audio = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return audio;						
	}
	// returns the trimmed value after "key=" up to the end of its line, or null if the key is not found
	public static String getConfigValue(String strConfig, String strKey) {
		String s = null;
		// The key is matched as a plain substring followed by '=', so "Contrast" also matches
		// "ImageSource.I0.Sensor.Contrast=40". The value starts after the '=' and runs to the next
		// newline or to the end of the text, which here gives "40".
		String strFind = strKey+"=";
		int iStart = strConfig.indexOf(strFind);
		if(iStart > 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf('\n', iStart);
			if(iEnd < 0) {
				iEnd = strConfig.length();
			}
			s = strConfig.substring(iStart, iEnd).trim();
		}
		return s;
	}
	
	/**
	 * These cache the camera's image settings on a 0..100 scale. -1 means they have not been read
	 * yet, and only m_iContrast is tested for that.
	 */
	int m_iBrightness = -1;
	int m_iSaturation = -1;
	int m_iContrast = -1;
    
	/**
	 * Array order defines the button indices passed to getExtraButtonLabel, with each setting's
	 * decrement placed before its increment.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
		
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,		
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean success = false;
		// read current image settings from the camera the first time
		if(m_iContrast == -1) {
			String strUrl = m_strUrlRoot + "/cgi-bin/operator/param?action=list&group=ImageSource.I0";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strHtml != null) {
				String strBrightness = getConfigValue(strHtml, "Brightness");
				m_iBrightness = StringUtils.toint(strBrightness, 50);
				
				String strSaturation = getConfigValue(strHtml, "Saturation");
				m_iSaturation = StringUtils.toint(strSaturation, 50);

				String strContrast = getConfigValue(strHtml, "Contrast");
				m_iContrast = StringUtils.toint(strContrast, 50);
			}
			// If the settings page could not be loaded, the press fails and the next press tries
			// the read again. A loaded page with a missing key passes 50 to toint as its default.
			if(m_iContrast == -1) {
				return success;
			}
		}
		String strParam = null;
		switch(extra) {
		// Each press moves one setting by 10 and clamps it to 0..100, so brightness 95 goes to 100
		// on increment and 5 goes to 0 on decrement. The cached value changes before the request
		// is sent, whatever the request's result.
		case BRIGHTNESS_DECR:
			m_iBrightness = Math.max(0, m_iBrightness-10);
			strParam = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness="+m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness = Math.min(100, m_iBrightness+10);
			strParam = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness="+m_iBrightness;
			break;
			
		case SATURATION_DECR:
			m_iSaturation = Math.max(0, m_iSaturation-10);
			strParam = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation="+m_iSaturation;
			
			break;
		case SATURATION_INCR:
			m_iSaturation = Math.min(100, m_iSaturation+10);
			strParam = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Saturation="+m_iSaturation;
			
			break;
			
		case CONTRAST_DECR:
			m_iContrast = Math.max(0, m_iContrast-10);
			strParam = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast="+m_iContrast;
			
			break;
		case CONTRAST_INCR:
			m_iContrast = Math.min(100, m_iContrast+10);
			strParam = "/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Contrast="+m_iContrast;
			
			break;
		}
		if(strParam != null) {
			String strCmdUrl = m_strUrlRoot + String.format(strParam, getUsername(), getPassword());
			String strText = WebCamUtils.loadWebCamTextManual(strCmdUrl, getUsername(), getPassword(), 15000);
			// Success only means the update request returned some text; the response body is not
			// inspected.
			success = (strText != null) ? true : false;
		}
		return success;
	}

	
}
