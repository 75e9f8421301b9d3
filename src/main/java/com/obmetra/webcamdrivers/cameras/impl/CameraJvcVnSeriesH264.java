/*
 * Adds a model label to CameraJvcVnT216vpru with no overrides, so video handling and capabilities
 * are all inherited.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The H.264 VN models send the getstream.cgi video that CameraJvcVnT216vpru decodes.
 */
public class CameraJvcVnSeriesH264 extends CameraJvcVnT216vpru {
	public static final String CAMERA_JVC_VN_H264 = "JVC VN H264";

	/**
	 * Passing through the parent's provider keeps the registered capabilities the same.
	 */
	public static class CameraProvider extends CameraJvcVnT216vpru.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraJvcVnSeriesH264(CameraProviderInterface iCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(iCameraProvider, strUrlRoot, strUsername, strPassword);
	}
}
