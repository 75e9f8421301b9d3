/*
 * Gives the base class two fixed addresses under separate folders, a single-picture path through
 * getJpegUrl and a stream path through getMjpegUrl, both ignoring screen size and visibility. The
 * nested provider passes this class's capability value to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Streams mjpg.cgi while visible and loads jpeg.cgi snapshots otherwise.
 */
public class CameraDlinkDcs950Series extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/image/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/video/mjpg.cgi";
	
	public static final String CAMERA_DLINK_950 = "DLink DCS-950 Series";
	
	static final int CAPABILITIES = 1;
	
	public CameraDlinkDcs950Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The root is joined as given, so a trailing slash on it would produce a double slash.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Returns the same stream address on every call; choosing between this and the snapshot
		// path is left to the base class.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
