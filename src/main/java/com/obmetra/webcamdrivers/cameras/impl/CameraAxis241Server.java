/*
 * Drives an Axis server-style PTZ camera by building ptz.cgi and port.cgi URLs on the inherited
 * URL root and sending them with the stored username and password. Preset moves fetch the server's
 * preset list once, cache it in _presets and map a 1-based preset number onto it. Pan key-down
 * starts a continuous move and key-up sends a zero-speed move, so callers pair the two. One
 * trigger-options extra button expands to the trigger list, whose entries switch I/O ports 1 and
 * 2.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

public class CameraAxis241Server extends CameraAxis2400Server {
	
	public static final String CAMERA_MAKE_MODEL = "Axis 241S Server";

	public static final String CAMERA_AXIS_Q7XXX = "Axis Q7xxx Video Encoder";
	public static final String CAMERA_AXIS_P7214 = "Axis P7214 Video Encoder";
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
			new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS, };
	
	public CameraAxis241Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// A null cache makes the first gotoPreset call query the server's preset list.
		_presets = null;
	}
	
	// server preset numbers, looked up once and indexed by 1-based preset
	ArrayList<Integer> _presets;
	@Override
	public boolean gotoPreset(int presetNumber) {
		// A failed query leaves _presets null, so the lookup is retried on the next call; a
		// successful query is cached even if it found no entries.
		if (_presets == null) {
			String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&query=presetposcam", getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null) {
				_presets = new ArrayList<Integer>();
				int iStart = 0;
				// Reads at most ten presetposno entries in response order; list entry k serves
				// preset number k+1.
				for (int i=0; i<10; i++) {
					iStart = StringUtils.indexOf(strHtml, "presetposno", iStart, true);
					if (iStart < 0)
						break;
					int iEnd = strHtml.indexOf("=", iStart);
					String strValue = strHtml.substring(iStart, iEnd);
					int iValue = StringUtils.toint(strValue, i+1);
					_presets.add(iValue);
				}
			}
		}

		// Example: with a cached list [5, 7, 9], preset 2 is sent as server preset 7, while preset
		// 4 is past the list and is sent unchanged as 4.
		int i = presetNumber;
		if (_presets != null && i-1 < _presets.size()) {
			i = _presets.get(i-1);
		}
		
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno=" + i, getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The response is ignored, so this reports success whatever the camera did.
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Pan uses speed 75 and tilt uses 50, negative for left and down; any other direction
		// builds no URL and returns false without contacting the camera.
		switch (pan) {
		case Left: {
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=-75,0&camera=" + getCamInstance();
		} break;
		case Right: {
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=75,0&camera=" + getCamInstance();
		} break;
		case Up: {
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,50&camera=" + getCamInstance();
		} break;
		case Down: {
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,-50&camera=" + getCamInstance();
		} break;
		default:
			break;
		}
		if (strUrl != null) {
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			downCmdEnd(output);
		}
		return output;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		upCmdStart(200);
		// Zero pan and tilt speeds stop the move begun in panKeyDown, whichever direction is
		// passed.
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,0&camera=" + getCamInstance();
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		// Only the trigger-options label opens a sub-list; any other label yields null.
		if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsTriggers;
		}
		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean fHandled = false;
		String strUrl = null;
		switch (extra) {
		case TRIGGER_ON:
		case TRIGGER_OFF: {
			boolean fOn = extra == ExtraButtons.EXTRA_LABEL.TRIGGER_ON;
			// '/' switches the port on and '\' switches it off.
			strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=1:" + (fOn? "/" : "\\");
			break;
		}
		case TRIGGER2_ON:
		case TRIGGER2_OFF: {
			boolean fOn = extra == ExtraButtons.EXTRA_LABEL.TRIGGER2_ON;
			strUrl = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=2:" + (fOn? "/" : "\\");
			break;
		}
		}
		// Labels other than the four trigger ones report not handled; a trigger counts as handled
		// only when the camera returned a non-null response.
		if (strUrl != null) {
			String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (html != null) {
				fHandled = true;
			} else {
				fHandled = false;
			}
		}
		return fHandled;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) { super(strCategory, strModel, 21279); }
	}

}
