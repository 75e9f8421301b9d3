/*
 * Registers the Revo model on CameraWebguard with no overrides, so it uses the standard WebGuard
 * password encoding and snapshot URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Revo R4DVR3: the snapshots and password encoding of CameraWebguard.
 */
public class CameraWebguardRevoR4Dvr3 extends CameraWebguard {
	public static final String CAMERA_REVO_R4DVR3 = "Revo R4DVR3";
	
	/**
	 * Only the category and model are forwarded; the capabilities come from CameraWebguard's
	 * provider.
	 */
	public static class CameraProvider extends CameraWebguard.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
	
	public CameraWebguardRevoR4Dvr3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
