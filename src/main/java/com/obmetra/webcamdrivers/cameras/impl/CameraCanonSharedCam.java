/*
 * Chooses between two ways of fetching a frame. By default getBitmap defers to the parent's
 * stream; after useGetStillImage it downloads one still per call, sized by the scale-down factor
 * from the shared scale state. The same flag drives isBackgroundForegroundBitmapMethodsDifferent,
 * which reports true only while the parent's path is in use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Public Canon (and NuSpectra) web cams, viewed through the GetOneShot stream of the VB-C50i
 * without taking camera control. Cams that only serve GetStillImage are polled for single stills
 * once useGetStillImage has been called.
 */
public class CameraCanonSharedCam extends CameraCanonVbC50iSeries {
	public static final String CAMERA_CANON_SHARED_CAM = "Canon Public WebCam";
	public static final String CAMERA_NUSPECTRA_SHARED_CAM = "NuSpectra Shared WebCam";

	static final String URL_PATH_STILL_IMAGE = "/-wvhttp-01-/GetStillImage";
	static final int CAPABILITIES = 1;

	/**
	 * False until useGetStillImage sets it; nothing here clears it, so the switch is one-way for
	 * an instance.
	 */
	boolean m_bUseGetStillImage;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraCanonSharedCam(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Switches this camera to GetStillImage and returns it, so it can be created and switched in
	 * one expression.
	 */
	public CameraCanonSharedCam useGetStillImage() {
		m_bUseGetStillImage = true;
		return this;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (!m_bUseGetStillImage) {
			return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		String strUrl = m_strUrlRoot + URL_PATH_STILL_IMAGE;
		// Visibility is passed on so the scale state can pick another factor for hidden views;
		// screen width and height are not used on this path.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return !m_bUseGetStillImage;
	}
}
