/*
 * Serves single JPEG frames from one fixed snapshot path on the root, and the provider registers
 * the model with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Yoics Server: JPEG snapshots through the Yoics web server.
 */
public class CameraYoics extends CameraStubMjpeg
{
	public static final String CAMERA_YOICS_SERVER = "Yoics Server";
	
	static final int CAPABILITIES = 1;
	
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	
	public CameraYoics(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The same URL is returned for every call, whatever the screen size, visibility or Ch.#
		// value.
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
