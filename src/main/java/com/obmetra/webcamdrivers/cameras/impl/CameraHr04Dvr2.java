/*
 * Reuses CameraHr04Dvr's snapshot URL and provider and changes only the stored camera instance.
 * Because the change happens in setCamInstance, getJpegUrl in the parent already sees the lowered
 * channel and needs no override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

/**
 * Firmware 5.5.4 and later numbers its channels from 0, so the 1-based camera instance is
 * lowered by one before it fills the snapshot path.
 */
public class CameraHr04Dvr2 extends CameraHr04Dvr
{
	public static final String CAMERA_HR04_DVR_V554 = "HR04 DVR v5.5.4+";
	
	public CameraHr04Dvr2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Example: the user enters "1"; "0" is stored, and the parent then builds "/image.jpg?ch=0".
	 */
	@Override
	public void setCamInstance(String strCamInstance)
	{
		// 1-based, 0-based
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	/**
	 * Chains to CameraHr04Dvr.CameraProvider, so this model registers with the same CAPABILITIES
	 * value.
	 */
	public static class CameraProvider extends CameraHr04Dvr.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
	}
}
