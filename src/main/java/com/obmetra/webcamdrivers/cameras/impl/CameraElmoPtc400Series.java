/*
 * Lists one more model name on the parent's snapshot path. The provider extends the parent's
 * provider and inherits its capability value, and the constructor only forwards its arguments.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Takes its snapshots the way the PTC-200 series does.
 */
public class CameraElmoPtc400Series extends CameraElmoPtc200Series
{
	public static final String CAMERA_ELMO_PTC400 = "Elmo PTC-400 Series";
	
	public CameraElmoPtc400Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	public static class CameraProvider extends CameraElmoPtc200Series.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
	}
}
