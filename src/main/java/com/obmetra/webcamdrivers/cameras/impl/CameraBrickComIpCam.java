/*
 * Controls several IP camera models by sending HTTP GET requests to CGI paths under
 * _strRealUrlRoot, inheriting everything else from CameraLevelOne0030. Each action builds one URL
 * and loads it with the instance's username and password and a 15000 ms timeout. It counts as a
 * success only if some text comes back. Home and preset commands depend on the provider's
 * make/model string: the LevelOne FCS-6010 gets its own home command and presets by name, while
 * all other models use preset numbers. The nested provider attaches CAPABILITIES and a setup note
 * to the model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraBrickComIpCam extends CameraLevelOne0030 {
	public static final String CAMERA_BRICKCOM_IPCAM = "BrickCom IP Camera";
	public static final String CAMERA_LEVELONE_FCS6010 = "LevelOne FCS-6010";
	public static final String CAMERA_TOPICA_311HMP = "Topica TOP-311HMP";
	public static final String CAMERA_TOPICA_767HMP = "Topica TOP-767HMP";
	static final int CAPABILITIES = 21263;
			
	public CameraBrickComIpCam(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public boolean gotoHomePosition() {
		String strMagkeModel = this.getProvider().getCameraMakeModel();
		// On the FCS-6010, home is the camera's own move=home command. Other models treat home as
		// server preset number 0.
		String strUrl = _strRealUrlRoot +
				(CAMERA_LEVELONE_FCS6010.equals(strMagkeModel) ?
				"/cgi-bin/ptz.cgi?move=home" :
				"/cgi-bin/ptz.cgi?gotoserverpresetno=0");
		String str = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return str != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strMagkeModel = this.getProvider().getCameraMakeModel();
		// iPreset is appended as given. On the FCS-6010 it is sent as a preset name, so preset 3
		// becomes gotoserverpresetname=3.
		String strUrl = _strRealUrlRoot +
				(CAMERA_LEVELONE_FCS6010.equals(strMagkeModel) ?
						"/cgi-bin/ptz.cgi?gotoserverpresetname=" :
						"/cgi-bin/ptz.cgi?gotoserverpresetno=") +
				iPreset;
		String str = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return str != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean ret = false;
		String strUrl = null;

		// Only the four listed directions build a URL. Any other PanDirection leaves strUrl null,
		// so no request is sent and the method returns false.
		switch(pan) {
		case Left:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=left";
			 break;

		case Right:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=right";
			 break;

		case Up:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=up";
			 break;

		case Down:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?move=down";
			 break;
		}

		if(null != strUrl) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			ret = (str != null);
		}
		
		return ret;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean ret = false;
		String strUrl = null;

		// Each key press asks for a fixed relative zoom step of 500 in or out. Other ZOOM values
		// send nothing and return false.
		switch(zoom) {
		case IN:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=500";
			 break;

		case OUT:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rzoom=-500";
			 break;
		}

		if(null != strUrl) {
			String str = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
			ret = (str != null);
		}

		return ret;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// The request carries only the high/low state. The iRelay index does not appear in the
		// URL.
		String strUrl = _strRealUrlRoot + "/cgi-bin/gpio.cgi?action=triggerDO&status=" + (value ? "high" : "low");
		String str = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);
		return str != null;
	}

	/**
	 * Button indices follow this array's order. For example, index 0 is FOCUS_DECR and index 7 is
	 * BRIGHTNESS_INCR.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		
		// Every label in g_extraLabels maps to a relative step or an auto setting: brightness
		// ±1000, focus ±2500, iris ±250.
		switch(extra) {
		case BRIGHTNESS_DECR:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=-1000";
			 break;

		case BRIGHTNESS_INCR:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rbrightness=+1000";
			 break;

		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=-2500";
			 break;

		case AUTO_FOCUS:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autofocus=on";
			break;

		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?rfocus=+2500";
			 break;

		case IRIS_DECR:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=-250";
			 break;

		case AUTO_IRIS:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?autoiris=on";
			break;

		case IRIS_INCR:
			strUrl = _strRealUrlRoot + "/cgi-bin/ptz.cgi?riris=+250";
			 break;
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), this.getPassword(), 15000);

		return strHtml != null;
	}

	/**
	 * Registers the model under the given category with the fixed CAPABILITIES value. The comment
	 * it returns tells the user which stream settings to enable on the camera.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings.";
		}
	}
}
