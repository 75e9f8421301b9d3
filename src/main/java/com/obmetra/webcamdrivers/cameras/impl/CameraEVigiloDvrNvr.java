/*
 * Supplies snapshot and MJPEG URLs to the CameraStubMjpeg superclass by overriding its two URL
 * hooks. Both URLs insert the camera instance and ignore screen size and visibility.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEVigiloDvrNvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/video.jpg?camera=%1$s";
	/**
	 * The stream URL requests 5 frames per second for the selected camera.
	 */
	static final String URL_PATH_MJPEG = "/video.mjpg?camera=%1$s&fps=5";
	
	public static final String CAMERA_EVIGILO_DVR_NVR = "eVigilo DVR/NVR";
	
	static final int CAPABILITIES = 17;
	
	public CameraEVigiloDvrNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{		
		super(provider, strUrlRoot, strUsername, strPassword);
    }
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// For camera instance 1 this appends /video.jpg?camera=1 to the root URL.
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
