/*
 * Loads one still image per call from an iSpy server, putting the camera instance into the c query
 * parameter and applying the scale-down that the scale state gives for the current visibility.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraISpy extends CameraInterface.Stub
{
	final static int CAPABILITIES = 17; 
	public final static String CAMERA_ISPY_SERVER = "iSpy Server";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES); 
		}
	}

	/**
	 * %1$s takes the camera instance, so instance "3" yields "/?c=3" after the URL root.
	 */
	static final String URL_PATH_IMAGE   = "/?c=%1$s";

	public CameraISpy(CameraProviderInterface provider, String strUrlRoot, String strLogin, String strPassword)
	{
		super(provider, strUrlRoot, strLogin, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		// Visible and background calls make the same request; only the scale-down differs.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}
}
