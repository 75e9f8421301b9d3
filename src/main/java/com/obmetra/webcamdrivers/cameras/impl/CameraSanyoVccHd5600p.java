package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Pages and audio as CameraSanyoVccSeries. The HD model streams H.264, so there is no server-push
 * stream: every picture is a single snapshot.
 */
public class CameraSanyoVccHd5600p extends CameraSanyoVccSeries
{
	public static final String CAMERA_SANYO_VCC_HD5600P = "Sanyo VCC-HD5600P";
	
	public CameraSanyoVccHd5600p(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
