/*
 * Builds the snapshot address for one camera behind the recorder and supplies the provider.
 * getJpegUrl inserts getCamInstance, and CameraStubMjpeg fetches the image.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance is the NVR camera number, e.g. camera=2.
 */
public class CameraNetgearNvr30 extends CameraStubMjpeg
{
	/**
	 * %1$s takes the camera instance text.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.cgi?camera=%1$s";
	
	public static final String CAMERA_NETGEAR_NVR_30 = "Netgear NVR v3.0";
	
	static final int CAPABILITIES = 17;
	
	public CameraNetgearNvr30(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Width, height and visibility are unused. With the instance "3", the result is m_strUrlRoot +
	 * "/snapshot.cgi?camera=3"; a null instance gives "camera=null".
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
