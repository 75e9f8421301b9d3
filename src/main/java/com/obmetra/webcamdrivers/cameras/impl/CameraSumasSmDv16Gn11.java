/*
 * Builds the snapshot address for this DVR family. The framework calls getJpegUrl, which appends
 * the channel-numbered CGI path to the configured root. The nested provider registers the model
 * with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Sumas SM-DV16GN11 DVR: JPEG snapshots of the channel in Ch.#.
 */
public class CameraSumasSmDv16Gn11 extends CameraStubMjpeg
{
	public static final String CAMERA_SUMAS_SM_DV16GN11 = "Sumas SM-DV16GN11";
	/**
	 * A second model name that this driver serves with the same URL scheme.
	 */
	public static final String CAMERA_ACTIVE_VISION_SX360_2 = "Active Vision SX-360(2)";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?chn=%1$s";
	
	public CameraSumasSmDv16Gn11(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// Screen size and visibility are ignored. With root R and Ch.# 3, the result is R followed
		// by /cgi-bin/snapshot.cgi?chn=3.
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
