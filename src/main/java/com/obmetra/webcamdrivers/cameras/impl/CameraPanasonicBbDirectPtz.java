/*
 * Adapts the Panasonic BL/KX driver for BB cameras that accept direct positioning. Panning sends a
 * point within a 320x240 frame, zooming sends tele or wide commands, and audio is read from a
 * mixed-mode audio URL. Each control request goes through WebCamUtils with the stored credentials
 * and a 15000 ms timeout, and it succeeds when any text is returned. The nested provider adds a
 * setup note asking for MJPEG.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPanasonicBbDirectPtz extends CameraPanasonicBlKxSeries {
	public static final String CAMERA_BB_DIRECT_PTZ = "Panasonic BB w/Direct PTZ";
	
	static final int CAPABILITIES = 21263;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "You must setup your camera to use MJPEG for Single Camera Refresh Rate.";
		}
	}
	
	public CameraPanasonicBbDirectPtz(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// We've only implemented up, down, left, right
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		String strUrl = null;

		// direct positioning: click point offset from the center of a 320x240 view
		switch(pan) {
		case Left:
			// The centre of 320x240 is (160,120). Left sends x=80 and Right sends x=240, a quarter
			// width either side. Up sends y=60 and Down sends y=180, a quarter height either side.
			strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=80&NewPosition.y=120&Language=0";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=240&NewPosition.y=120&Language=0";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=160&NewPosition.y=60&Language=0";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/nphControlCamera?Direction=Direct&Width=320&Height=240&NewPosition.x=160&NewPosition.y=180&Language=0";
			break;
		}
		
		// This null check lets directions with no case fall through to false without any network
		// call.
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null? true : false;
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;

    	// Only IN and OUT map to URLs. Any other value leaves strUrl null and returns false.
    	switch(dir) {
    	case IN:
    		strUrl = m_strUrlRoot + "/nphControlCamera?Direction=ZoomTele";
    		break;
		case OUT:
    		strUrl = m_strUrlRoot + "/nphControlCamera?Direction=ZoomWide";
    		break;
    	}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null? true : false;
		}
    		
		return output;
	}
	
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/nphAudio?Mode=Mixed";

		// A new audio object is built on every call from the mixed-mode URL and the current
		// credentials.
		AudioStub output = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
