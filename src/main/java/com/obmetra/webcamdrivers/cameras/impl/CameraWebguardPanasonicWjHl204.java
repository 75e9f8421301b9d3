/*
 * Keeps CameraWebguard's snapshot URL layout and replaces only the step that turns the password
 * into bytes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Panasonic WJ-HL204: a WebGuard DVR (CameraWebguard) with Panasonic's own password encoding.
 */
public class CameraWebguardPanasonicWjHl204 extends CameraWebguard {
	public static final String CAMERA_PANASONIC_WJ_HL204 = "Panasonic WJ-HL204";
	
	public static class CameraProvider extends CameraWebguard.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
	
	public CameraWebguardPanasonicWjHl204(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected byte[] encodePassword(String strPassword) {
		// Only the password bytes differ here; CameraWebguard's getJpegUrl still converts them to
		// hex and builds the same query.
		return PasswordUtils.encodeWebguardPanasonic(strPassword);
	}
}
