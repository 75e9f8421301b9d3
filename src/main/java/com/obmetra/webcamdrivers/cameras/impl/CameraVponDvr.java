/*
 * Drives a multi-channel DVR over HTTP. Snapshots are fetched as JPEGs from per-channel paths, and
 * pan, zoom, focus and preset commands are GET requests to cam_ctrl.htm that carry the channel in
 * Video_Source. setCamInstance must run before getBitmap, because it sets the zero-based channel
 * index that the snapshot path uses. Control commands take the instance string from the base class
 * instead. Each control call counts as successful when any response text comes back, and the reply
 * is not parsed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVponDvr extends CameraInterface.Stub {
	public static final String CAMERA_VPON_DVR = "VPON DVR";

	/**
	 * The order here fixes which extra button index maps to which focus label, and
	 * extraButtonKeyDown builds a URL for exactly these two labels.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, };

	static final String URL_PATH_JPEG = "/snapshot%1$d.jpg";
	static final String URL_PATH_JPEG_SMALL = "/snapshot_hq%1$d.jpg";

	/**
	 * Passed unchanged to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 287;
	int _iCamInstance;

	public CameraVponDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Stores the parsed instance minus one, so a toint result of 1 gives /snapshot0.jpg in
		// getBitmap.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screens narrower than 320 take URL_PATH_JPEG_SMALL: width 240 with index 0 yields
		// /snapshot_hq0.jpg, while a width of 320 or more yields /snapshot0.jpg.
		final String s = ((iScreenWidth < 320) ? URL_PATH_JPEG_SMALL : URL_PATH_JPEG);
		// Both patterns reference only %1$d, so width and height are extra format arguments that
		// Formatter ignores.
		final String strUrl = m_strUrlRoot + String.format(s, _iCamInstance, iScreenWidth, iScreenHeight);
		// The scale-down factor comes from the shared scale state and depends on whether the view
		// is visible.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean gotoHomePosition() {
		// Home is preset 0, which sends the same request as gotoPreset(0).
		final String strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_0_call=1", getCamInstance());
		final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success means only that some text came back, and the body is not inspected.
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		final String strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_preset_%2$d_call=1", getCamInstance(), iPreset);
		final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl;
		boolean output = false;
		strUrl = null;

		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_left=1", getCamInstance());
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_right=1", getCamInstance());
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_up=1", getCamInstance());
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_down=1", getCamInstance());
				break;

		}
		// A direction without a case leaves strUrl null, so no request is sent and false is
		// returned.
		if (strUrl != null) {
			final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl;
		boolean output = false;
		strUrl = null;

		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomin=1", getCamInstance());
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_zoomout=1", getCamInstance());
				break;
		}
		// Same guard as in panKeyDown, for any zoom value the switch does not handle.
		if (strUrl != null) {
			final String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
			case FOCUS_DECR:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_fnear=1", getCamInstance());
				break;
			case FOCUS_INCR:
				strUrl = m_strUrlRoot + String.format("/cam_ctrl.htm?Video_Source=%1$s&Speed=1&camctrl_ffar=1", getCamInstance());
				break;

		}
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = (strHtml != null);
		return output;
	}

	/**
	 * Registers this model with the CAPABILITIES value for the given category and model.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
