/*
 * Returns one fixed upper-case snapshot path from getJpegUrl, ignoring screen size and visibility,
 * and offers no stream path of its own. The nested provider passes this class's capability value
 * to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Single IMAGE.JPG snapshots, the path of the Genius 300 on CameraDlinkDcs900to1kSeries.
 */
public class CameraGenius300R extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	
	public static final String CAMERA_GENIUS_300R = "Genius 300R";
	
	static final int CAPABILITIES = 1;
	
	public CameraGenius300R(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The root is joined as given, so it must not end with a slash.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
