/*
 * Builds the snapshot address for one input of the video server and supplies the provider.
 * getJpegUrl is the only override of CameraStubMjpeg.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Video server: the camera instance is the video input, e.g. ch=2.
 */
public class CameraPiczel350x extends CameraStubMjpeg
{
	/**
	 * %1$s is filled with the camera instance text.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/image.cgi?ch=%1$s";
	
	public static final String CAMERA_PICZEL_350X = "Piczel 3500/3505";
	
	static final int CAPABILITIES = 17;
	
	public CameraPiczel350x(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Screen size and visibility are unused. With the instance "2", the result is m_strUrlRoot +
	 * "/cgi-bin/image.cgi?ch=2"; a null instance gives "ch=null".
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
