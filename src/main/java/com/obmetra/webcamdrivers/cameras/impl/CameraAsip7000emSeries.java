/*
 * Drives an ASIP 7000EM series network camera over HTTP. The snapshot and MJPEG URLs are fixed
 * paths appended to the root URL, and the MJPEG base class uses them to fetch images. Preset, pan
 * and zoom each send one authenticated GET to CtlPTZ.cgi and count as successful when any reply
 * text comes back. The nested provider registers the model with its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAsip7000emSeries extends CameraStubMjpeg {
	public static final String CAMERA_MAKE_MODEL = "ASIP 7000EM Series";
	final static int CAPABILITIES = 269;
	final static String URL_PATH_IMAGE = "/Jpeg/Img.jpg";
	final static String URL_PATH_MJPEG = "/GetData.cgi?Camera=0&BandWidth=0";

	public CameraAsip7000emSeries(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrlSmallImage;
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlLiveStream = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrlLiveStream;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&GotoPreset=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;

		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Left&Speed=4";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Right&Speed=4";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Up&Speed=4";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=Down&Speed=4";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}

		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;

		switch(dir) {
		case IN:
			strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=ZoomIn&Speed=4";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/CtlPTZ.cgi?Camera=0&Dir=ZoomOut&Speed=4";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
