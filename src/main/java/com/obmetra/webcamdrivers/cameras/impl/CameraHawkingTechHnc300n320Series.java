/*
 * Gives the two addresses this camera needs and the provider that registers it. getJpegUrl and
 * getMjpegUrl override CameraStubMjpeg, which owns the connection. Both addresses hang off the
 * same m_strUrlRoot, so the host and port the user enters serve both the stream and the stills.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Streams VIDEO.CGI while visible and loads IMAGE.JPG snapshots otherwise. Unlike the HNC230 it speaks
 * HTTP on the web port.
 */
public class CameraHawkingTechHnc300n320Series extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	static final String URL_PATH_MJPEG = "/VIDEO.CGI";
	
	public static final String CAMERA_HAWKING_HNC300 = "Hawking Tech HNC300 Series";
	
	static final int CAPABILITIES = 1;
	
	public CameraHawkingTechHnc300n320Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The still path never changes with screen size or visibility.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	/**
	 * The video path is fixed too; unlike the DVR drivers here, no channel is inserted.
	 */
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
	
	/**
	 * Passes this class's CAPABILITIES with the category and model names.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
