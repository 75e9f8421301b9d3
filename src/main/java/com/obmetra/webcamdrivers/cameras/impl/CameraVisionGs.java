/*
 * Builds a JPEG snapshot URL per camera. getJpegUrl fills Ch.# into the cam query of the image
 * path, and the provider registers the model with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * VisionGS Server: JPEG snapshots of the camera in Ch.#.
 */
public class CameraVisionGs extends CameraStubMjpeg
{
	public static final String CAMERA_VISIONGS_SERVER = "VisionGS Server";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/image.jpg?cam=%1$s";
	
	public CameraVisionGs(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Root R with Ch.# 1 gives R/image.jpg?cam=1. Screen size and visibility are ignored.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
