/*
 * Serves single JPEG frames. getJpegUrl returns the root plus one fixed image path, and the
 * provider registers the model with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * TinyCAM for PDA: JPEG snapshots from the PDA's web server.
 */
public class CameraTinyCam extends CameraStubMjpeg
{
	public static final String CAMERA_TINYCAM_PDA = "TinyCAM for PDA";
	
	static final int CAPABILITIES = 1;
	
	static final String URL_PATH_IMAGE = "/image.jpg";
	
	public CameraTinyCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Every call returns the same URL, whatever the screen size, visibility or channel.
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
