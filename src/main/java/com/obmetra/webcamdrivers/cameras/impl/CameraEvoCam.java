/*
 * Returns one fixed picture path from getJpegUrl, so each poll fetches whatever image the server
 * is currently publishing. The nested provider passes this class's capability value to ClassStub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The EvoCam web server publishes its current picture as webcam.jpg.
 */
public class CameraEvoCam extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/webcam.jpg";
	
	public static final String CAMERA_EVOCAM = "EvoCam";
	
	static final int CAPABILITIES = 1;
	
	public CameraEvoCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility are ignored; the root must not end with a slash.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
