/*
 * Talks to an HTTP camera through CGI URLs under the root URL. getBitmap requests a JPEG sized to
 * the screen dimensions passed in. The home, preset and pan methods each send one ptz.cgi command
 * with the stored credentials, and they report success only when a response text came back
 * non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

// Optivision
public class CameraOptivision extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Optivision OV Series";

	static final int CAPABILITIES = 15;

	/**
	 * Format arguments are width and then height, so 640 by 480 gives resolution=640x480, along
	 * with the date and clock flags.
	 */
	static final String URL_PATH_IMAGE = "/jpg/image.cgi?date=1&clock=1&resolution=%1$dx%2$d";

	public CameraOptivision(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword){
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		this.getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);

		// The scale-down from the shared scale state is applied on top of the resolution already
		// requested in the URL.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

		return bmp;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrlCmd = m_strUrlRoot + "/ptz.cgi?move=home";
		String strRet = WebCamUtils.loadWebCamTextManual(strUrlCmd, this.getUsername(), this.getPassword(), 15000);
		// Success only means some response text arrived, since its content is not checked.
		return strRet != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number goes into the query unchanged, for example 3 gives
		// gotoserverpresetno=3.
		String strUrlCmd = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + iPreset;

		String strRet = WebCamUtils.loadWebCamTextManual(strUrlCmd, this.getUsername(), this.getPassword(), 15000);
		return strRet != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		String strUrlCmd = null;

		// Any direction other than the four listed leaves strUrlCmd null, so no request is sent
		// and false is returned.
		switch (pan) {
			case Left:
				strUrlCmd = m_strUrlRoot + "/ptz.cgi?move=left";
				break;
			case Right:
				strUrlCmd = m_strUrlRoot + "/ptz.cgi?move=right";
				break;
			case Up:
				strUrlCmd = m_strUrlRoot + "/ptz.cgi?move=up";
				break;
			case Down:
				strUrlCmd = m_strUrlRoot + "/ptz.cgi?move=down";
				break;
		}

		if (strUrlCmd != null) {
			String strRet = WebCamUtils.loadWebCamTextManual(strUrlCmd, this.getUsername(), this.getPassword(), 15000);
			bRet = strRet != null;
		}
		return bRet;
	}



	// Camera class provider info
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMatchString, String strMake){
			super(strMatchString, strMake, CAPABILITIES);
		}
	}
}
