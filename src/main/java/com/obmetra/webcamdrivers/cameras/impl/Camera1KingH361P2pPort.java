/*
 * Reuses the port-based camera it extends, changing only the default port to 4602; its provider
 * supplies the port label, the setup hint and the custom-port protocol shown for this model.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class Camera1KingH361P2pPort extends CameraZmodo8104UVMobilePort {
	final static String TAG = Camera1KingH361P2pPort.class.getSimpleName();
	public static final String CAMERA_3RDEYE_NC6200_P2P = "3rd Eye NC6200 w/ P2P Port";
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 4602;
	public Camera1KingH361P2pPort(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Set after the parent constructor runs, so it replaces whatever default port the parent
		// assigned.
		_iDefaultPort = DEFAULT_PORT;
	}
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// With the values below this reads "Must enable P2P Port in camera's Platform
			// Settings. Default P2P Port is 4602".
			return "Must enable P2P Port in camera's Platform Settings. Default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public String getPortLabel() {
			return "P2P Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

	}
}
