/*
 * Reuses CameraJvcVnSeries's still address and provider, and overrides only the stream address.
 * getJpegUrl is inherited, so snapshots still use the video endpoint without the server-push flag.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Takes single JPEGs from the VN video path; these servers get no server-push stream.
 */
public class CameraJvcWebVNetworks extends CameraJvcVnSeries
{
	public static final String CAMERA_JVC_WEB_VNETWORKS = "JVC Web V.Networks";
	
	public CameraJvcWebVNetworks(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The parent's server_push URL is replaced with null for every screen size and visibility.
	 */
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return null;
	}
	
	/**
	 * Chains to the parent's provider, so the same CAPABILITIES apply.
	 */
	public static class CameraProvider extends CameraJvcVnSeries.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
	}
}
