/*
 * Drives a pan/tilt network camera over plain HTTP. Each action appends a fixed path to the
 * camera's URL root and makes one request through WebCamUtils with the stored username and
 * password. Still frames come from a JPEG path, with the size reduced by the shared scale state.
 * Movement and mode buttons send command paths and report success when any text comes back. The
 * nested provider registers the model with its capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraUnknownFoscamLookalike1 extends CameraInterface.Stub
{
	public static final String CAMERA_UNKNOWN_FOSCAM_LOOKALIKE1 = "WPA Wifi P/T IP Cam";
	static final String URL_PATH_IMAGE = "/image.jpg";
	static final int CAPABILITIES = 11;
	
	/**
	 * The order of this array decides which label each extra-button index returns through
	 * getExtraButtonLabel, so reordering it moves the buttons.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = 
		{
			ExtraButtons.EXTRA_LABEL.PAN_HORZ,
			ExtraButtons.EXTRA_LABEL.PAN_VERT,
			ExtraButtons.EXTRA_LABEL.OUTDOOR_MODE,
			ExtraButtons.EXTRA_LABEL.INDOOR_MODE,
			ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
		};
	
	public CameraUnknownFoscamLookalike1(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor depends on whether the view is visible, so a hidden view can fetch
		// the frame at a different size; the factor goes to the loader along with the URL.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bmap = WebCamUtils.loadWebCamBitmapManual(strUrl,
				getUsername(), getPassword(), iScaleDown);
		return bmap;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cmmd=290301"; 
		String s = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000);
		// Success only means some text came back; the response body is never inspected.
		return s != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		String strUrl = null;
		// Only the four cardinal directions map to a command. Any other PanDirection leaves strUrl
		// null, so no request is made and false is returned.
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/cmmd=290001";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cmmd=290002";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cmmd=290003";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cmmd=290004";
			break;
		default:
			break;
		}
		boolean bRet = false;
		if (strUrl != null)
		{
			String s = WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);
			bRet = s != null;
		}
		return bRet;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strPath = null;
		switch (label)
		{
		case NIGHT_MODE:
			strPath = "/cmmd=1D01";
			break;
		case INDOOR_MODE:
			// This single path carries two command codes joined by an ampersand, and both are sent
			// in one request.
			strPath = "/cmmd=1E00&1D00";
			break;
		case OUTDOOR_MODE:
			strPath = "/cmmd=1E01";
			break;
		case PAN_HORZ:
			strPath = "/cmmd=290404";
			break;
		case PAN_VERT:
			strPath = "/cmmd=290405";
			break;
		default:
			break;	
		}
		String strUrl = m_strUrlRoot + strPath;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 
				15000);
		// As with panning, a non-null reply counts as success, whatever the camera answered.
		return strHtml != null;
	}

	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
