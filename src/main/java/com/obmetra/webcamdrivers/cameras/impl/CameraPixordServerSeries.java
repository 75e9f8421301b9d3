package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The Pixord image page of CameraPixord1xx2xxSeries, with the camera instance as the video source:
 * instance "3" gives /images3sif.
 */
public class CameraPixordServerSeries extends CameraPixord1xx2xxSeries
{
	static final String URL_PATH_IMAGE_CHANNEL = "/images%1$ssif";
	
	public static final String CAMERA_PIXORD_4000 = "Pixord 4000 Server Series";
	public static final String CAMERA_SPECO_DVR16IP = "Speco Tech DVR-16IP";
	
	static final int CAPABILITIES = 17;
	
	public CameraPixordServerSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE_CHANNEL, getCamInstance());
		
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
