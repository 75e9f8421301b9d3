/*
 * Returns one fixed snapshot script path from getJpegUrl, so every model sharing this class is
 * polled the same way regardless of screen size or visibility. The nested provider passes this
 * class's capability value to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Single JPEG snapshots from a fixed path, shared by the DynaColor-built cameras sold under other brands.
 */
public class CameraDynaColorIpCamera extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/jpg/image.cgi";
	
	public static final String CAMERA_DYNACOLOR_DYNAHAWK = "DynaColor DynaHawk Camera";
	
	static final int CAPABILITIES = 1;
	
	public CameraDynaColorIpCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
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
