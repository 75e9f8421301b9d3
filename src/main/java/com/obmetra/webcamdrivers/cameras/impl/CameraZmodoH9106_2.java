/*
 * Camera variant that reuses the CameraZmodoH9106 driver unchanged except that _bSendStartHeader
 * is switched off. Its provider offers capability set 17, the custom-port protocol and a Media
 * Port that defaults to 9000.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodoH9106_2 extends CameraZmodoH9106 {
	static final String TAG = CameraZmodoH9106_2.class.getSimpleName();

	public static final String CAMERA_QSEE_QS206_MEDIA = "Q-See QS206 w/ Media Port";
	public static final String CAMERA_FUHO_HA4125_MEDIA = "FUHO HA-4125";

	
    public static final String CAMERA_QSEE_QS408_MEDIA = "Q-See QS408 w/ Media Port";

	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, 17);
		}

		@Override
		public String getComment() {
			// The port in this text is written separately from getDefaultPort, so the two must
			// change together.
			return "The default Media Port is 9000.";

		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Media Port";
		}

		@Override
		public int getDefaultPort() {
			return 9000;
		}
	}

	public CameraZmodoH9106_2(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		// Assigned after the superclass constructor returns, so it overrides any value that
		// constructor set.
		_bSendStartHeader = false;
	}

}
