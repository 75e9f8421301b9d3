package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance is the DVR channel, e.g. ch=2.
 */
public class CameraRifatronMmDvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/jpeg.cgi?ch=%1$s";
	
	public static final String CAMERA_RIFATRON_MM = "Rifatron MM Series DVR";
	public static final String CAMERA_RIFATRON_HD1 = "Rifatron HD1 Series DVR";
	public static final String CAMERA_RIFATRON_MH = "Rifatron MH Series DVR";
	public static final String CAMERA_DW_VMAX_D1_MOBILE = "Digital Watchdog VMAX-D1 Mobile";
	
	static final int CAPABILITIES = 17;
	
	public CameraRifatronMmDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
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
