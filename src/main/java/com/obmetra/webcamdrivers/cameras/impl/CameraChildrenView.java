/*
 * Returns a fixed snapshot path from getJpegUrl, ignoring screen size and visibility, so every
 * fetch asks for the same image; the nested provider gives ClassStub this class's capability
 * value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Polls single JPEG snapshots.
 */
public class CameraChildrenView extends CameraStubMjpeg {
	public static final String CAMERA_CHILDRENVIEW = "ChildrenView.com";
	static final String TAG = CameraChildrenView.class.getSimpleName();
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/image.jpg";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraChildrenView(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}
}
