/*
 * Registers the TV-IP201 name on top of CameraTrendNetIp100n200Series, whose URL handling,
 * provider setup and capabilities are used unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Driver for TRENDnet TV-IP201 series cameras, which speak the TV-IP100/200 protocol of
 * CameraTrendNetIp100n200Series.
 */
public class CameraTrendNetIp201Series extends CameraTrendNetIp100n200Series {
	public static final String CAMERA_TRENDNET_201 = "TRENDnet TV-IP201 Series";
	
	/**
	 * Only the category and model are forwarded; the parent provider supplies the capabilities.
	 */
	public static class CameraProvider extends CameraTrendNetIp100n200Series.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
	
	public CameraTrendNetIp201Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
