package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The video.cgi pages of CameraSamsung2, with the camera instance as the encoder channel, e.g.
 * channel=2.
 */
public class CameraSamsungSntVideoServer extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi?msubmenu=jpg&channel=%1$s";
	static final String URL_PATH_MJPEG = "/cgi-bin/video.cgi?msubmenu=mjpg&channel=%1$s";
	
	public static final String CAMERA_SAMSUNG_SNT = "Samsung SNT Video Server";
	
	static final int CAPABILITIES = 17;
	
	public CameraSamsungSntVideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		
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
