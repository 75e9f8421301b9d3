/*
 * Adds two more model names that reuse the parent's per-channel snapshot address unchanged. The
 * provider extends the parent's provider and inherits its capability value, and the constructor
 * only forwards its arguments.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same snapshot path as the Convision IP Video Server.
 */
public class CameraConvisionV100VideoServer extends CameraConvisionIpVideoServer {
	public static final String CAMERA_CONVISION_V100_200 = "Convision V100/200 Video Server";
	public static final String CAMERA_CONVISION_V_SERIES = "Convision V Series Video Server";

	public static class CameraProvider extends CameraConvisionIpVideoServer.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraConvisionV100VideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
