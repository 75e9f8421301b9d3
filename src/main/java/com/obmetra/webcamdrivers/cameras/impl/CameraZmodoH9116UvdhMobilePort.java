/*
 * Camera variant of CameraQseeDvr for a Mobile Port that reuses that driver and only replaces its
 * default port with 18004 after the superclass constructor runs. Its provider reports capability
 * set 17 and the custom-port protocol.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraZmodoH9116UvdhMobilePort extends CameraQseeDvr {
	static final String TAG = CameraZmodoH9116UvdhMobilePort.class
			.getSimpleName();

	public static final String CAMERA_ZMODO_H9116UVDH_MOBILE = "Zmodo H9116UVDH w/ Mobile Port";

	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 18004;

	public CameraZmodoH9116UvdhMobilePort(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_iDefaultPort = DEFAULT_PORT;

	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Built from the two getters, so it reads "The default Mobile Port is 18004" and
			// follows any override of them.
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Mobile Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

	}

}
