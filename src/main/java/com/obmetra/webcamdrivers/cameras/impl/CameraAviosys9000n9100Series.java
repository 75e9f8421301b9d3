/*
 * Four more model names for the parent driver with no overrides, so every request, the fallback
 * choice and the audio come from the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Same /Jpeg/CamImg.jpg and /GetData.cgi paths, m_bUseMjpeg fallback and PCM audio as
 * CameraVeoVidiOriteSweex.
 */
public class CameraAviosys9000n9100Series extends CameraVeoVidiOriteSweex {
	public static final String CAMERA_AVIOSYS_9000_9100 = "AVIOSYS 9000/9100 Series";
	public static final String CAMERA_SVAT_IP_CAMERA = "SVAT Ip Camera";
	public static final String CAMERA_PLANET_ICA500 = "Planet ICA-500";
	public static final String CAMERA_IPC201 = "IPC-201";

	/**
	 * Forwards only category and model, so the parent provider's capability mask applies.
	 */
	public static class CameraProvider extends CameraVeoVidiOriteSweex.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	/**
	 * Nothing is stored here; the parent holds the root and credentials.
	 */
	public CameraAviosys9000n9100Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
