/*
 * Returns a fixed snapshot path from getJpegUrl, so every poll fetches whatever picture the server
 * currently holds there; the nested provider gives ClassStub this class's capability value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Polls the snapshot that the ContaCam server keeps current.
 */
public class CameraContaCam extends CameraStubMjpeg {
	public static final String CAMERA_CONTACAM = "ContaCam Server";
	static final String TAG = CameraContaCam.class.getSimpleName();
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/snapshot.jpg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraContaCam(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
}
