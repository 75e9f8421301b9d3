/*
 * Gives the still and stream addresses for one DVR channel and supplies the provider that
 * registers the model. getJpegUrl and getMjpegUrl both insert getCamInstance into their path. The
 * two addresses therefore always name the same channel, and CameraStubMjpeg does the loading.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Hunt's GetData.cgi stream and GetImage.cgi snapshots (as on CameraHuntHlc81i), with the camera
 * instance as the CH channel.
 */
public class CameraHuntDvr08CH extends CameraStubMjpeg
{
	/**
	 * Both templates use %1$s for the same instance text.
	 */
	static final String URL_PATH_IMAGE = "/GetImage.cgi?CH=%1$s";
	static final String URL_PATH_MJPEG = "/GetData.cgi?Status=0&CH=%1$s";
	
	public static final String CAMERA_HUNT_DVR08CH = "Hunt DVR-08CH";
	
	static final int CAPABILITIES = 17;
	
	public CameraHuntDvr08CH(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * With the instance "3", this gives m_strUrlRoot + "/GetImage.cgi?CH=3".
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}

	/**
	 * With the same instance "3", the stream address is m_strUrlRoot +
	 * "/GetData.cgi?Status=0&CH=3". The query text is fixed apart from CH.
	 */
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
		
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
