/*
 * Supplies one fixed snapshot address for these camera series and the provider that registers both
 * labels. CameraStubMjpeg does the loading.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Snapshots of the first video source at SIF size.
 */
public class CameraPixord1xx2xxSeries extends CameraStubMjpeg
{
	/**
	 * The path takes no size or channel argument, so the picture size is set by the path alone.
	 */
	static final String URL_PATH_IMAGE = "/images1sif";
	
	public static final String CAMERA_PIXORD_100 = "Pixord 100 Series";
	public static final String CAMERA_PIXORD_200 = "Pixord 200 Series";
	
	static final int CAPABILITIES = 1;
	
	public CameraPixord1xx2xxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Screen size and visibility are ignored, so every call returns m_strUrlRoot followed by the
	 * fixed path.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
	}
	
	/**
	 * Registers either label with this class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
