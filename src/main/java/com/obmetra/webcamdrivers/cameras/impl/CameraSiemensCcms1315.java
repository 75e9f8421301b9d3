package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Siemens CCMS1315: JPEG snapshots, MJPEG stream while visible.
 */
public class CameraSiemensCcms1315 extends CameraStubMjpeg
{
	public static final String CAMERA_SIEMENS_CCMS1315 = "Siemens CCMS1315";
	
	static final int CAPABILITIES = 1;
	
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/video.mjpg";
	
	public CameraSiemensCcms1315(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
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
