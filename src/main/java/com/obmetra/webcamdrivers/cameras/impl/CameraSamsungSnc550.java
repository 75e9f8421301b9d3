package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Snapshots only.
 */
public class CameraSamsungSnc550 extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi";
	
	public static final String CAMERA_SAMSUNG_SNC550 = "Samsung SNC-550";
	
	static final int CAPABILITIES = 1;
	
	public CameraSamsungSnc550(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
