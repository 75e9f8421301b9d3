/*
 * Builds each snapshot address from the current camera instance, so one recorder root yields a
 * different camera for each instance value. Screen size and visibility are ignored, and the nested
 * provider reports this class's capability value to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The camera instance fills %1$s, e.g. camera=2.
 */
public class CameraExacqVisionDvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/image.jpg?camera=%1$s";
	
	public static final String CAMERA_EXACQVISION_DVR = "ExacqVision DVR";
	
	static final int CAPABILITIES = 17;
	
	public CameraExacqVisionDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The instance is inserted as text; a null instance would format as the word null.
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
