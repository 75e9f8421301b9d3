/*
 * Registers the Yoko Tech RYK-9324 and two rebranded models under the RYK-IP8DH driver. The
 * constructor and the provider only pass their arguments up, so all connection and stream
 * behaviour comes unchanged from the parent class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Yoko Tech RYK-9324 and its rebrands: the /h264 and /3gpp RTSP paths of CameraYokoTechRykip8dh.
 */
public class CameraYokoTechRyk9324N extends CameraYokoTechRykip8dh {
	/**
	 * Display names of the models this class covers; nothing in this class reads them.
	 */
	public final static String CAMERA_YOKOTECH_RYK9324 = "Yoko Tech RYK-9324";
	public final static String CAMERA_SECURITY_LABS_SLD251 = "Security Labs SLD251";
	public final static String CAMERA_SVAT_CLEARVU4 = "SVAT CLEARVU4";
	
	public CameraYokoTechRyk9324N(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}
	
	public static class CameraProvider extends CameraYokoTechRykip8dh.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}
}
