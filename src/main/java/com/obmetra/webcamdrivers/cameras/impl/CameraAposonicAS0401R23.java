/*
 * Adds only a model name and provider.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same GetStream.cgi channel stream as the A-S0401R1.
 */
public class CameraAposonicAS0401R23 extends CameraAposonicAS0401R1 {
	public static final String CAMERA_APOSONIC_AS0401R23 = "Aposonic A-S0401R23";

	/**
	 * Calls the parent provider's two-argument constructor, so the capability mask is whatever
	 * CameraAposonicAS0401R1 registers.
	 */
	public static class CameraProvider extends CameraAposonicAS0401R1.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * No URL hook is overridden, so every request path is inherited unchanged.
	 */
	public CameraAposonicAS0401R23(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
