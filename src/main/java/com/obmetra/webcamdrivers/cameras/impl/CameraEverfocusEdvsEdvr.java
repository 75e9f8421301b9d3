/*
 * Adds one model name on the parent's snapshot handling. Its provider extends ClassStub directly,
 * and since this class declares no CAPABILITIES, the value it passes is the one inherited from the
 * parent class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Loads the Everfocus mobile snapshot of the chosen channel, as CameraEverfocusEcorDvr does.
 */
public class CameraEverfocusEdvsEdvr extends CameraEverfocusEcorDvr {
	public static final String CAMERA_EVERFOCUS_EDVS_EDVR = "Everfocus EDVS/EDVR";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraEverfocusEdvsEdvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
