/*
 * Gives the base class two fixed addresses, a single-picture path through getJpegUrl and a stream
 * path through getMjpegUrl, both ignoring screen size and visibility. The nested provider passes
 * this class's capability value to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Streams VIDEO.CGI while visible and loads IMAGE.JPG snapshots otherwise. Serves the DCS-900/920/1000
 * and their Conceptronic, Elro and Genius twins.
 */
public class CameraDlinkDcs900to1kSeries extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	static final String URL_PATH_MJPEG = "/VIDEO.CGI";
	
	public static final String CAMERA_DLINK_900 = "DLink DCS-900 Series";
	
	static final int CAPABILITIES = 1;
	
	public CameraDlinkDcs900to1kSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The path is upper case and appended to the root as given, so the root must not end with
		// a slash.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Returns the same stream address on every call; which of the two methods runs is left to
		// the base class.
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
