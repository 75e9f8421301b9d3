/*
 * Builds the snapshot address for one recorder channel and supplies the provider. getJpegUrl
 * inserts getCamInstance into a fixed path, and CameraStubMjpeg does the loading.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance is the recorder channel, e.g. ch=2.
 */
public class CameraMeritLilinPdr400 extends CameraStubMjpeg
{
	/**
	 * %1$s receives the camera instance text unchanged.
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg?ch=%1$s";
	
	public static final String CAMERA_MERIT_PDR400 = "Merit Lilin PDR-400";
	
	static final int CAPABILITIES = 17;
	
	public CameraMeritLilinPdr400(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Width, height and visibility are unused. With the instance "4", the result is m_strUrlRoot +
	 * "/snap.jpg?ch=4", and a null instance is printed as "null".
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
