/*
 * Drives a camera only through HTTP GET requests. Each frame is a fresh JPEG download from a fixed
 * path, and each pan, zoom, preset, home or extra-button action sends one ptzCtl command URL.
 * Success is reported as whether any text response came back, and the response content is never
 * inspected. Pan and zoom presses are wrapped in downCmdStart/downCmdEnd, while releases call
 * upCmdStart(200) and then send the same cmd=255 request whatever the direction. No per-call state
 * is kept here beyond what the base class holds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvsSysMpix2 extends CameraInterface.Stub {

	
	/**
	 * The request carries no size parameters; the scale-down factor is passed to the loader
	 * instead.
	 */
	static final String URL_PATH_IMAGE = "/jpg/image.jpg";
	
	static final int CAPABILITIES = 271;
	
	/**
	 * The order of these six labels is the order handed to ExtraButtons.getExtraButtonLabel for
	 * index lookups, and extraButtonKeyDown maps each label to its own command.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_IRIS,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR
	};

	public CameraAvsSysMpix2(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "In the camera settings, enable Dual-Codec and MJPEG.";
		}
	}
	public static final String CAMERA_AVS_MPIX2 = "AVS Systems MPix 2.0";
	public static final String CAMERA_CNB_NETWORK_CAMERA = "CNB Network Camera";

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The factor depends on visibility, so foreground and background fetches can request
		// different scales from the same URL.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap b = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return b;
	}
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=44&id=1";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Any non-null response, even an error page body, counts as success, with a 15000 timeout
		// passed to the helper.
		return (null != strHtml ? true: false);
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		// iPreset is appended unchecked; for example, 3 yields ...&pr=3.
		String strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=43&id=1&pr=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (null != strHtml ? true: false);
	}
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bReturn = false;
		String strUrl = null;
		String strHtml = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and false
		// is returned without calling downCmdStart.
		switch (pan) {
			case Left:	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=69&id=1"; break;
			case Right:	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=71&id=1"; break;
			case Up: 	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=65&id=1"; break;
			case Down:	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=67&id=1"; break;
		}
		if (strUrl != null) {
			// downCmdStart runs before the request and downCmdEnd receives its outcome, so the
			// base class sees each press paired with its result.
			downCmdStart();
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bReturn = (strHtml != null) ? true : false;
			downCmdEnd(bReturn);
		}
		return bReturn;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Called before the stop request; the pan direction is not used, since one stop command
		// ends all movement.
		upCmdStart(200);
		boolean bReturn = false;
		String strUrl = null;
		String strHtml = null;
		// cmd=255 stops any movement
		strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bReturn = (strHtml != null) ? true : false;
		return bReturn;
	}
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bReturn = false;
		String strUrl = null;
		String strHtml = null;
		// A ZOOM value other than IN or OUT leaves strUrl null and returns false without touching
		// the down-command bracketing.
		switch (dir) {
			case IN: strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=55&id=1"; break;
			case OUT: strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=53&id=1"; break;
		}
		if (strUrl != null) {
			downCmdStart();
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bReturn = (strHtml != null) ? true : false;
			downCmdEnd(bReturn);
		}
		return bReturn;
	}

	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		// Same release sequence as panKeyUp: upCmdStart(200) first, then the shared cmd=255 stop,
		// with dir ignored.
		upCmdStart(200);
		boolean bReturn = false;
		String strUrl = null;
		String strHtml = null;
		strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=255&id=1";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		bReturn = (strHtml != null) ? true : false;
		return bReturn;
	}
   	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Resolves a button position through g_extraLabels, so reordering that array changes which
		// label each index gets.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
			case FOCUS_DECR:	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=59&id=1"; break;
			case AUTO_FOCUS:	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=34&id=1"; break;
			case FOCUS_INCR:	strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=57&id=1"; break;
			case IRIS_DECR:		strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=63&id=1"; break;
			case AUTO_IRIS:		strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=36&id=1"; break;
			case IRIS_INCR:		strUrl = m_strUrlRoot + "/cgi-bin/ptzCtl?cmd=61&id=1"; break;
		}
		// Unlike pan and zoom, extra-button presses are sent directly without
		// downCmdStart/downCmdEnd bracketing.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bReturn = (null != strHtml ? true: false);
		return bReturn;
	}
}
