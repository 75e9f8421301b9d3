package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * One driver for the models named below, which share the same snapshot and stream pages.
 */
public class CameraPlanexCsTx04 extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/image.jpg";
	static final String URL_PATH_MJPEG = "/video.cgi";
	
	public static final String CAMERA_PLANEX_CS_TX04 = "Planex CS-TX04";
	public static final String CAMERA_GEMBIRD_CAM78IP = "Gembird CAM78IP";
	public static final String CAMERA_EMINENT_EM4484 = "Eminent EM4484";
	public static final String CAMERA_LEVELONE_FCS1020 = "LevelOne FCS-1020";
	
	static final int CAPABILITIES = 1;
	
	public CameraPlanexCsTx04(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		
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
