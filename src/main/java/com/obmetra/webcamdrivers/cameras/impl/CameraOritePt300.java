/*
 * Drives an Orite PT-300 network camera by building MoveCam.cgi request URLs under the camera's
 * root URL and sending each one with the stored username and password and a 15000 ms timeout. A
 * request counts as successful whenever any text comes back; the content of the reply is never
 * checked. The class reuses its parent driver and only turns MJPEG on in the constructor. The
 * nested provider registers the model with its capability value, and the extra buttons map through
 * a fixed label array to patrol and stop commands.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraOritePt300 extends CameraAviosys9000n9100Series {
	public static final String CAMERA_ORITE_PT300 = "Orite PT-300";

	static final int CAPABILITIES = 4111;

	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=false";
	
	// boundary prefix of the MJPEG stream parts
	static final byte[] END_MARKER = "--WIN".getBytes();

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraOritePt300(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// Set after the super call, so it replaces any value the parent constructor assigned.
		m_bUseMjpeg = true;
	}
	
	@Override
	public boolean gotoHomePosition() {
    	// Home uses step 0, so the request ends in "Dir=Home&Step=0".
    	final int SPEED = 0;

    	String strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Home&Step=" + SPEED;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
    	// The preset number is appended unchecked; for example, preset 3 sends "...&Num=3".
    	String strUrl = m_strUrlRoot + "/MoveCam.cgi?PresetPoint&Move&Num=" + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	// We've only implemented up, down, left, right
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
    	final int SPEED = 10;

		// Each of the four directions moves with step 10. Any other direction leaves strUrl null,
		// so no request is sent and false is returned.
		switch(pan) {
		case Left:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Left&Step=" + SPEED;
			break;
		case Right:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Right&Step=" + SPEED;
			break;
		case Up:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Up&Step=" + SPEED;
			break;
		case Down:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Down&Step=" + SPEED;
			break;
		}
		
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null? true : false;
		}
		
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	/**
	 * Array order fixes the button indexes: index 0 is PAN_HORZ, 1 is PAN_VERT, 2 is PATROL and 3
	 * is STOP.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
		ExtraButtons.EXTRA_LABEL.PAN_VERT, 
		ExtraButtons.EXTRA_LABEL.PATROL, 
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
    	boolean output = false;
    	
		String strUrl = null;

		// Each label sends its own Dir value with step 0. Labels outside the array reach the
		// default branch, send nothing and return false.
		switch(extra) {
		case PAN_HORZ:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolX&Step=0";
			break;
		case PAN_VERT:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolY&Step=0";
			break;
		case PATROL:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=PatrolP&Step=0";
			break;
		case STOP:
	    	strUrl = m_strUrlRoot + "/MoveCam.cgi?Dir=Stop&Step=0";
			break;
		default:
			break;
		}
		
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null? true : false;
		}

    	return output;
	}
}
