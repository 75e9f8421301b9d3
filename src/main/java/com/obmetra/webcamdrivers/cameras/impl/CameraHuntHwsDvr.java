/*
 * Builds the snapshot address for one recorder channel and supplies the provider. getJpegUrl
 * inserts getCamInstance into a fixed path, and CameraStubMjpeg does the rest.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Hunt's GetImage.cgi snapshots with the camera instance as the CH channel.
 */
public class CameraHuntHwsDvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/GetImage.cgi?CH=%1$s";
	
	public static final String CAMERA_HUNT_HWS04HD = "Hunt HWS-04HD";
	
	static final int CAPABILITIES = 17;
	
	public CameraHuntHwsDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Screen size and visibility are ignored. With the instance "4", the result is m_strUrlRoot +
	 * "/GetImage.cgi?CH=4".
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}
	
	/**
	 * Registers with this class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
