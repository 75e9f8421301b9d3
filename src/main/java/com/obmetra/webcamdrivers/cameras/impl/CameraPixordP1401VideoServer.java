package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Single-input video server: one snapshot path, no channel.
 */
public class CameraPixordP1401VideoServer extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg";
	
	public static final String CAMERA_PIXORD_P1401 = "Pixord P-1401 Video Server";
	
	static final int CAPABILITIES = 1;
	
	public CameraPixordP1401VideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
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
