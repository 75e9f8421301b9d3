/*
 * Registers two more model names on CameraKodicom4400Diginet, whose login, data handling and
 * provider setup are inherited unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * WebDVR Diginet 5.x: the WebDiginet login and data ports of CameraKodicom4400Diginet.
 */
public class CameraWebDiginet5 extends CameraKodicom4400Diginet {
	public static final String CAMERA_WEBDVR_DIGINET_50 = "WebDVR Diginet 5.0";
	public static final String CAMERA_KODICOM_DIGINET_52 = "Kodicom Diginet 5.2";
	
	/**
	 * Only the category and model are forwarded; the parent provider sets the capabilities.
	 */
	public static class CameraProvider extends CameraKodicom4400Diginet.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraWebDiginet5(CameraProviderInterface iCameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(iCameraProvider, strUrlRoot, strUsername, strPassword);
	}
}
