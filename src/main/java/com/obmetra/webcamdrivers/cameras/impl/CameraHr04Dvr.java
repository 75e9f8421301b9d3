/*
 * Builds a per-channel snapshot address for this DVR and supplies its provider. The channel comes
 * from getCamInstance, so the same host gives a different picture for each camera instance.
 * CameraHr04Dvr2 reuses this URL building and changes only what is stored as the instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance fills %1$s, e.g. ch=2. Firmware 5.5.4 and later is CameraHr04Dvr2.
 */
public class CameraHr04Dvr extends CameraStubMjpeg
{
	/**
	 * The %1$s slot takes the camera instance as text, unchanged.
	 */
	static final String URL_PATH_IMAGE = "/image.jpg?ch=%1$s";
	
	public static final String CAMERA_HR04_DVR = "HR04 DVR";
	
	static final int CAPABILITIES = 17;
	
	public CameraHr04Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * With the instance "2", the result is m_strUrlRoot + "/image.jpg?ch=2". A null instance is
	 * printed as "null" by String.format.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}
	
	/**
	 * Uses this class's CAPABILITIES, which CameraHr04Dvr2's provider inherits through its
	 * constructor chain.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
