package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The liveimg.cgi page of the Sanyo cameras, with the camera instance as the channel, e.g. ch=2.
 */
public class CameraSanyoDvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/liveimg.cgi?ch=%1$s";
	
	public static final String CAMERA_SANYO_DVR = "Sanyo DVR";
	
	static final int CAPABILITIES = 17;
	
	public CameraSanyoDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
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
