/*
 * Builds a JPEG snapshot URL per channel. getJpegUrl fills Ch.# into the snapshot CGI query, and
 * the provider registers the model with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Vonnic DKSY0804D DVR: JPEG snapshots of the channel in Ch.#.
 */
public class CameraVonnicDksy0804d extends CameraStubMjpeg
{
	public static final String CAMERA_VONNIC_DKSY0804D = "Vonnic DKSY0804D";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?ch=%1$s";
	
	public CameraVonnicDksy0804d(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Root R with Ch.# 6 gives R/cgi-bin/snapshot.cgi?ch=6. Screen size and visibility are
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
