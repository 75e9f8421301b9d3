/*
 * Builds a JPEG snapshot URL per channel by filling the channel into the image path.
 * CameraTomTechNyx inherits both this URL and the provider setup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * TomTech XQ DVR: JPEG snapshots of the channel in Ch.#.
 */
public class CameraTomTechXQ extends CameraStubMjpeg
{
	public static final String CAMERA_TOMTECH_XQ = "TomTech XQ DVR";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/jpg/image.jpg?ch=%1$s";
	
	public CameraTomTechXQ(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Root R with Ch.# 5 yields R/jpg/image.jpg?ch=5. Screen size and visibility are ignored.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
