/*
 * Three more model names for the parent's snapshot handling. The provider extends the parent's
 * provider and so inherits its capability value, and the camera passes all four arguments on
 * unchanged, so username and password reach the parent exactly as given.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Polls single JPEG snapshots. The credentials travel in the query, as on the Shixin cameras
 * (CameraShixinIp06_3Series), e.g. "/snapshot.jpg?user=admin&pwd=1234".
 */
public class CameraCip06Series extends CameraShixinIp06_3Series {
	public static final String CAMERA_CIP_06 = "CIP-06";
	public static final String CAMERA_UNKNOWN_IP_06 = "Unknown IP-06";
	public static final String CAMERA_SHIXIN_IP_510 = "Shixin IP-510";

	public static class CameraProvider extends CameraShixinIp06_3Series.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraCip06Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
