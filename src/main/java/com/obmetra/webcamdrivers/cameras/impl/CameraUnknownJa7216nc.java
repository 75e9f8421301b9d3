/*
 * Reads one channel of a multi-channel DVR. Streams use a view CGI and stills use a snapshot CGI,
 * and both pick the channel from the camera instance. Both also carry the username and password as
 * query parameters. Visible views are handed to the RTSP base class, while hidden views fetch a
 * single JPEG.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownJa7216nc extends CameraStubRtsp
{
	public static final String CAMERA_UNKNOWN_JA7216NC = "JA7216NC DVR";
	static final int CAPABILITIES = 4113;
	static final String URL_PATH_VIDEO = "/cgi-bin/view.cgi?chn=%1$d&u=%2$s&p=%3$s";
	static final String URL_PATH_JPEG = "/cgi-bin/snapshot.cgi?chn=%1$d&u=%2$s&p=%3$s";

	public CameraUnknownJa7216nc(CameraProviderInterface cp, String strUrlRoot,
			String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		// Instance numbers start at one but chn starts at zero: instance "3" gives chn=2, and the
		// fallback of 1 given to toint gives chn=0.
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, 
				iCamInstance, getUsername(), getPassword());
		return strUrl;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		Bitmap bmap = null;
		// A hidden view fetches one snapshot, reduced by the scale-down for the hidden state. A
		// visible view goes through the CameraStubRtsp getBitmap, which can draw on the address
		// from getRtspUrl.
		if (!bIsVisible)
		{
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, 
					iCamInstance, getUsername(), getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmap = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			bmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		return bmap;
	}

	// ------------------------------------------------------------------------
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
