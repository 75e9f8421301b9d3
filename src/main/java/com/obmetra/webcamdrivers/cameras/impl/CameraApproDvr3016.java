/*
 * Three model names share one driver that adds no behaviour. All URL building and the capability
 * mask come from CameraApproVsSeries.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same per-channel MJPEG stream as the Appro VS Series.
 */
public class CameraApproDvr3016 extends CameraApproVsSeries {
	public static final String CAMERA_APPRO_DVR3016 = "Appro DVR-3016";
	public static final String CAMERA_VANTAGE_VDR009TC = "Vantage VDR009TC";
	public static final String CAMERA_SENSORMATIC_EDVR = "Sensormatic EDVR";

	/**
	 * Passing only category and model makes this provider report the parent's capabilities, so
	 * changing the parent changes all three models.
	 */
	public static class CameraProvider extends CameraApproVsSeries.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraApproDvr3016(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
