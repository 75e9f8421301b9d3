/*
 * Builds a JPEG snapshot URL per channel. getJpegUrl fills Ch.# into the CGI path, and the
 * provider registers the model with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * DVR-9108B: JPEG snapshots of the channel in Ch.#.
 */
public class CameraUnknownDvr9108Bweb extends CameraStubMjpeg
{
	public static final String CAMERA_UNKNOWN_DVR9108B = "DVR-9108B";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=%1$s";
	
	public CameraUnknownDvr9108Bweb(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Root R with Ch.# 4 gives R/cgi-bin/net_jpeg.cgi?ch=4. Screen size and visibility are
		// ignored.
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
