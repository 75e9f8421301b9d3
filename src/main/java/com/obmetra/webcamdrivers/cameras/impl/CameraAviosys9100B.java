/*
 * Two more model names one level further down the same inheritance chain. Nothing is overridden.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same paths and audio as the AVIOSYS 9000/9100 Series.
 */
public class CameraAviosys9100B extends CameraAviosys9000n9100Series {
	public static final String CAMERA_AVIOSYS_9100B = "AVIOSYS 9100B";
	public static final String CAMERA_GRANDTEC_GD425 = "Grandtec GD-425 4-Port Video Server";

	/**
	 * The capability mask passes up unchanged through CameraAviosys9000n9100Series.
	 */
	public static class CameraProvider extends CameraAviosys9000n9100Series.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * All constructor arguments reach the root driver without change.
	 */
	public CameraAviosys9100B(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
