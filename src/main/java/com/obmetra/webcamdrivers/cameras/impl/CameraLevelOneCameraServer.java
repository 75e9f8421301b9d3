/*
 * Builds the snapshot address for one input of the server and supplies the provider. getJpegUrl is
 * the only override of CameraStubMjpeg.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Camera server with several video inputs: the camera instance picks the input, e.g. cam=2.
 */
public class CameraLevelOneCameraServer extends CameraStubMjpeg
{
	/**
	 * %1$s takes the camera instance as text.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg?cam=%1$s";
	
	public static final String CAMERA_LEVELONE_FCS500X = "LevelOne FCS-500x Camera Server";
	
	static final int CAPABILITIES = 17;
	
	public CameraLevelOneCameraServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Width, height and visibility are unused. With the instance "2", this gives m_strUrlRoot +
	 * "/cgi-bin/video.jpg?cam=2"; a null instance gives "cam=null".
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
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
