/*
 * Reuses the parent driver's login, streaming and logout flow, pointed at alternate endpoint
 * paths.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSpecoThSamsung extends CameraSpecoThMpeg4 {

	public static final String CAMERA_SAMSUNG_AR6160 = "Samsung GVI AR-6160";

	public CameraSpecoThSamsung(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	
		// Replacing the three paths after the parent constructor works because the parent reads
		// them only when it builds request URLs.
		_strUrlLoginPath = "/auth/login_vplus";
		_strUrlVideoPath = "/video_vplus.vdo";
		_strUrlLogoutPath = "/Forcekick_vplus.set";
	}
	
	public static class CameraProvider extends CameraSpecoThMpeg4.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
}
