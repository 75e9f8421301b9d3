package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Uses the AVIOSYS snapshot and stream pages, as CameraVeoVidiOriteSweex does.
 */
public class CameraRimax7200 extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	static final String URL_PATH_MJPEG = "/GetData.cgi";
	
	public static final String CAMERA_RIMAX_7200 = "Rimax 7200";
	public static final String CAMERA_AVIOSYS_9060_IO_MP = "AVIOSYS Kamera 9060 I/O/MP";
	
	static final int CAPABILITIES = 1;
	
	public CameraRimax7200(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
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
