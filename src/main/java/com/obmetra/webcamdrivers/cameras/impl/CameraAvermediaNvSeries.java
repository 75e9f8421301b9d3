/*
 * Overrides only the JPEG hook of CameraStubMjpeg to request one channel's snapshot. The channel
 * comes from the camera instance, so each instance is polled separately.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Polls single JPEG snapshots of the channel in Ch.#.
 */
public class CameraAvermediaNvSeries extends CameraStubMjpeg {
	public static final String CAMERA_AVERMEDIA_NV_SERIES = "Avermedia NV Series";
	static final String TAG = CameraAvermediaNvSeries.class.getSimpleName();
	static final int CAPABILITIES = 17;

	/**
	 * For instance 4 this becomes "/image.jpg?channel=4", appended directly to m_strUrlRoot.
	 */
	static final String URL_PATH_IMAGE = "/image.jpg?channel=%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAvermediaNvSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The screen and visibility arguments are unused, so the URL never changes between polls.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}
}
