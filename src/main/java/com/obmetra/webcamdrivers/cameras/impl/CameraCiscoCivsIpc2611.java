/*
 * Drives one network camera model by building HTTP URLs from the root URL. It reads MJPEG video
 * from a fixed path and gets audio from an H.264 RTSP source via AudioRtspFfmpeg. It sets output 1
 * through setRelay and output 2 through two extra buttons, and each call counts any non-null reply
 * as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraCiscoCivsIpc2611 extends CameraStubMjpeg {
	public static final String CAMERA_CISCO_CIVS_IPC_2611 = "Cisco CIVS-IPC-2611";

	static final String URL_PATH_MJPEG = "/img/video.mjpeg";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {return "For audio, select H.264+MJPEG. Audio may take some time to start.";}
	}

	static final int CAPABILITIES = 4609;
	
	/**
	 * This array's order is what getExtraButtonLabel passes to ExtraButtons to match button
	 * positions to labels.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF
		, ExtraButtons.EXTRA_LABEL.TRIGGER_ON
	};

	public CameraCiscoCivsIpc2611(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Runs after the superclass constructor, so it overrides _headers with browser-style
		// request headers.
		_headers = WebCamUtils.getFirefoxRequestHeader();
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility do not change the URL; every call returns the same fixed
		// stream path.
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		
		return strUrl;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn) {
		String strUrl;
		// The bOn flag becomes 1 or 0 for output_1; no other part of the URL changes.
		strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" + (bOn ? "1" : "0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // Success means only that some text came back within the timeout; the reply body is not
        // checked.
        return strHtml != null;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;
		String strUrl = m_strUrlRoot + "/img/h264media.sav";
		AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// The H.264 source also carries video, so the audio object is asked to retrieve it.
		output.setRetrieveVideo(true);
		audio = output;
		return audio;
	}

	
	// Extra Buttons
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonPosition) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonPosition); 
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
    	boolean bHandled = false;
		String strUrl = null;
    	
        switch (extraLabel) {
        case TRIGGER_OFF:
    		strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=0";
        	break;
        case TRIGGER_ON:
    		strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_2=1";
        	break;
        default:
        	break;
        }

        // Labels other than the two triggers leave strUrl null, so no request is sent and false is
        // returned.
        if(strUrl != null) {
    		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bHandled = strHtml != null;
        }
        
        return bHandled; 

    }
}
