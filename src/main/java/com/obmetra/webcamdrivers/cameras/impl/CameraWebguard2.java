/*
 * Registers the SYSCOM model on CameraWebguard and inherits its snapshot URL, password encoding
 * and provider setup unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * WebGuard 2 DVRs: the snapshots and password encoding of CameraWebguard.
 */
public class CameraWebguard2 extends CameraWebguard {
	public static final String CAMERA_SYSCOM_ED_CD_HD_NC = "SYSCOM ED/CD/HD/NC";
	
	/**
	 * Only the category and model are forwarded; CameraWebguard's provider fixes the capabilities.
	 */
	public static class CameraProvider extends CameraWebguard.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
	
	public CameraWebguard2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
