/*
 * Fetches one still image per call from an iDVR4000 card, putting the channel, credentials and
 * requested screen size into the query string instead of using HTTP authentication.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIDvr4000 extends CameraInterface.Stub {
	public static final String CAMERA_IDVR4000 = "iDVR4000 PC Card";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 17;
	/**
	 * The parts are joined with '+': channel 1, user u, key p at 320x240 gives
	 * /open?chn=1+usr=u+key=p+width=320+height=240.
	 */
	static final String URL_PATH_IMAGE = "/open?chn=%1$s" + "+usr=%2$s" + "+key=%3$s" + "+width=%4$d" + "+height=%5$d";

	public CameraIDvr4000(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsername(), getPassword(), iScreenWidth, iScreenHeight);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		// Credentials are passed as null because they already travel in the URL.
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, null, null, iScaleDown);
		return output;
	}

}
