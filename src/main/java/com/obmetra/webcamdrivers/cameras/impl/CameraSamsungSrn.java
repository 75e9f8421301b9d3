/*
 * Reuses the SRD driver for SRN recorders, changing only the port label, logging in with plain
 * text only and numbering each command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungSrn extends CameraSamsungSrd
{
	public static final String CAMERA_SAMSUNG_SRN_DVR = "Samsung SRN NVR";
	public static final String TAG = CameraSamsungSrn.class.getSimpleName();

	public static class CameraProvider extends CameraSamsungSrd.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}

		public String getPortLabel()
		{
			return "TCP Port";
		}
	}

	public CameraSamsungSrn(CameraProviderInterface clazz, final String strUrlRoot, final String strUsername, final String strPassword)
	{
		super(clazz, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		// Skips the encoded login, so only the plain-text packet is sent, and writes sequence
		// bytes 1–3 at offset 41.
		_bTryObfuscatedLogin = false;
		_bCmdSeqCount = true;
	}
}
