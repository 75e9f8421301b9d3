/*
 * Serves WebcamXP cameras by number. getJpegUrl and getMjpegUrl fill the same Ch.# value into
 * parallel .jpg and .cgi paths, and the provider shows a hint asking the user for that number.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * WebcamXP: each camera the server shares has its own JPEG and MJPEG path, numbered as in Ch.#.
 */
public class CameraWebcamXp extends CameraStubMjpeg
{
	public static final String CAMERA_WEBCAMXP = "WebcamXP";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/cam_%1$s.jpg";
	static final String URL_PATH_MJPEG = "/cam_%1$s.cgi";
	
	public CameraWebcamXp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Root R with Ch.# 2 gives R/cam_2.jpg here and R/cam_2.cgi from getMjpegUrl, so both
		// modes address the same camera.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// This hint text matches the %1$s placeholder used by both paths.
			return "Enter camera number in Ch.# field.";
		}
	}
}
