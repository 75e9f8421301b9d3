/*
 * Registers the Pacom model on CameraWebguard2, so it uses the same WebGuard snapshot URL and
 * password encoding.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * 4-channel WebGuard 2 DVRs: the snapshots and password encoding of CameraWebguard2.
 */
public class CameraWebguard2Ch4 extends CameraWebguard2 {
	public static final String CAMERA_PACOM_PDRH440 = "Pacom PDRH-440";
	
	/**
	 * Only the category and model are forwarded; the capabilities still come from CameraWebguard's
	 * provider.
	 */
	public static class CameraProvider extends CameraWebguard2.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
	
	public CameraWebguard2Ch4(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
