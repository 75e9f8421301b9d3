/*
 * Supplies one fixed snapshot address and the provider for this encoder setup. The CameraStubMjpeg
 * parent does the fetching.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Snapshots from the PelcoNet encoder in front of the dome.
 */
public class CameraPelcoNetWithSpectra extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/jpeg";
	
	public static final String CAMERA_PELCONET_SPECTRA = "PelcoNet w/ Spectra";
	
	static final int CAPABILITIES = 1;
	
	public CameraPelcoNetWithSpectra(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * No argument is used, so every call returns the same address: m_strUrlRoot followed by
	 * "/jpeg".
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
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
