/*
 * Builds the snapshot address for one DVR channel and supplies the provider. Only getJpegUrl of
 * CameraStubMjpeg is overridden.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance is the DVR channel, e.g. chn=2.
 */
public class CameraMicrosevenM7Dvr extends CameraStubMjpeg
{
	/**
	 * %1$s takes the camera instance as entered, with no offset.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?chn=%1$s";
	
	public static final String CAMERA_MICROSEVEN_M7_DVR = "Microseven M7 DVR";
	
	static final int CAPABILITIES = 17;
	
	public CameraMicrosevenM7Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Screen arguments are ignored. With the instance "2", the result is m_strUrlRoot +
	 * "/cgi-bin/snapshot.cgi?chn=2"; a null instance becomes "chn=null".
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
