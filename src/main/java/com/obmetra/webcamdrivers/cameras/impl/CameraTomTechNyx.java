/*
 * Reuses the XQ driver unchanged under another model name, so its snapshot URL, provider setup and
 * CAPABILITIES all come from CameraTomTechXQ.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * TomTech NYX DVR: the channel snapshots of the TomTech XQ DVR (CameraTomTechXQ).
 */
public class CameraTomTechNyx extends CameraTomTechXQ
{
	public static final String CAMERA_TOMTECH_NYX = "TomTech NYX DVR";
	
	public CameraTomTechNyx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Only the category and model are passed on, because the capabilities are fixed inside the XQ
	 * provider.
	 */
	public static class CameraProvider extends CameraTomTechXQ.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
	}
}
