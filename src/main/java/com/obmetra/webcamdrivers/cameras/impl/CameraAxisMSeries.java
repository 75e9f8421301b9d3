/*
 * Drives Axis M series cameras by reusing the CameraAxis behaviour and adding light control
 * through two extra buttons. Pressing light on or light off sends a lightcontrol.cgi request to
 * the camera, and every other extra-button label goes to the parent class. The class also reports
 * that its background and foreground bitmap methods differ.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraAxisMSeries extends CameraAxis {
	static public final String CAMERA_AXIS_M_SERIES = "Axis M Series IP Cam";

	public static class CameraProvider extends CameraAxis.CameraProvider {
		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel);
		}
		
		@Override
		public String getComment() {
			return "For audio, select the g726 audio codec in camera's settings and password type to 'encrypted and unencrypted'.";
		}
	}

	public CameraAxisMSeries(CameraProviderInterface camData, String strUrlRoot, String strUsername, String strPassword) {
		super(camData, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;
		switch (label) {
			case LIGHT_ON:
				strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-100";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot + "/axis-cgi/io/lightcontrol.cgi?action=L1:-0";
				break;
			default:
				break;
		}
		boolean bRv = false;
		if (strUrl != null) {
			// The response text is discarded, so a true result means only that the request was
			// issued, not that the camera switched the light.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);	
			bRv = true;
		} else {
			// Labels other than the two light buttons get the CameraAxis handling, so the base
			// extra buttons keep working.
			bRv =  super.extraButtonKeyDown(label);
		}
		return bRv;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
