package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Siemens CCIS1425: the snapshot and stream paths of the Siemens CCMS1315 (CameraSiemensCcms1315).
 */
public class CameraSiemensCcis1425 extends CameraSiemensCcms1315
{
	public static final String CAMERA_SIEMENS_CCIS1425 = "Siemens CCIS1425";
	
	public CameraSiemensCcis1425(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	public static class CameraProvider extends CameraSiemensCcms1315.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
	}
}
