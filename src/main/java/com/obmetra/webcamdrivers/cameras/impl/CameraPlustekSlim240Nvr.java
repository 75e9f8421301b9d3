package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance is the NVR channel, e.g. ch=2.
 */
public class CameraPlustekSlim240Nvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?ch=%1$s";
	
	public static final String CAMERA_PLUSTEK_SLIM240 = "Plustek Slim 240 NVR";
	
	static final int CAPABILITIES = 17;
	
	public CameraPlustekSlim240Nvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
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
