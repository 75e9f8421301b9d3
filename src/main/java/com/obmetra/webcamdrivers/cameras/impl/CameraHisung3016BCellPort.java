package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Protocol handling is inherited unchanged; only the default port and the provider labels differ.
 */
public class CameraHisung3016BCellPort extends CameraZmodo8104UVMobilePort {

	public static final String CAMERA_DVR9008HV_CELL = "DVR-9008HV w/ Cell Port";

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 34599;

	static final String TAG = CameraHisung3016BCellPort.class.getSimpleName();

	public CameraHisung3016BCellPort(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		// Set after super() returns, so it replaces whatever default the parent constructor
		// stored.
		_iDefaultPort = DEFAULT_PORT;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategoryNamespace, String strModel) {
			super(strCategoryNamespace, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Default " + getPortLabel() + " is " + getDefaultPort();
		}

		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		public String getPortLabel() {
			return "Cell Port";
		}

		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
