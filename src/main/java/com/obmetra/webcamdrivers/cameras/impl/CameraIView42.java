/*
 * Adds a model label to CameraIViewPcCardDvr without overriding anything. Behavior and
 * capabilities come entirely from that parent, through the constructor and provider chains.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * I-View 4.2 serves the same numbered camera pages and images as the I-View PC Card DVR.
 */
public class CameraIView42 extends CameraIViewPcCardDvr
{
	public final static String CAMERA_IVIEW_42 = "I-View 4.2";

	/**
	 * Chaining to the parent's provider keeps the registered capabilities identical.
	 */
	public static class CameraProvider extends CameraIViewPcCardDvr.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
	}

	public CameraIView42(CameraProviderInterface provider, String strUrlRoot, String strLogin, String strPassword)
	{
		super(provider, strUrlRoot, strLogin, strPassword);
	}
}
