/*
 * Supplies one fixed snapshot address for this camera series and the provider that registers it,
 * on top of CameraStubMjpeg, which does the fetching.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Single JPEG snapshots from a fixed path on the web port.
 */
public class CameraHawkingTechNc200n220Series extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/image.jpg";
	
	public static final String CAMERA_HAWKING_NC200 = "Hawking Tech NC200 Series";
	
	static final int CAPABILITIES = 1;
	
	public CameraHawkingTechNc200n220Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * All three arguments are ignored, so the result is always m_strUrlRoot followed by
	 * "/image.jpg".
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	/**
	 * Registers under the given category and model names with this class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
