/*
 * Gives a still address and a stream address on the same video endpoint, and supplies the
 * provider. The only difference between them is the added server_push=on flag.
 * CameraJvcWebVNetworks inherits this class and keeps the still address while dropping the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Streams the server-push JPEG video while visible and loads single JPEGs otherwise.
 */
public class CameraJvcVnSeries extends CameraStubMjpeg
{
	/**
	 * Both paths share this endpoint and encoding, so a change to one usually belongs in the
	 * other.
	 */
	static final String URL_PATH_IMAGE = "/api/video?encode=jpeg";
	static final String URL_PATH_MJPEG = "/api/video?encode=jpeg&server_push=on";
	
	public static final String CAMERA_JVC_VN = "JVC VN Series";
	
	static final int CAPABILITIES = 1;
	
	public CameraJvcVnSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Screen size and visibility are unused.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	/**
	 * The returned value is fixed as well. Overriding this method is how subclasses change or
	 * remove the stream.
	 */
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
	
	/**
	 * Subclass providers chain here, so they share this CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
