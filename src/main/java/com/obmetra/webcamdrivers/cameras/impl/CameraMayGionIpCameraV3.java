/*
 * Changes how CameraMayGionIpCamera gets its picture and keeps the rest of that driver. getBitmap
 * is overridden without calling super, so any parent step that sends URL credentials or resolution
 * commands is skipped. Loading and scaling go through WebCamUtils.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * PTZ as CameraMayGionIpCamera. The V3 firmware takes the credentials as HTTP authentication on
 * the snapshot, so the picture URL carries no usr/pwd and no resolution command is sent.
 */
public class CameraMayGionIpCameraV3 extends CameraMayGionIpCamera {
	static final String URL_PATH_IMAGE_V3 = "/snap.jpg";
	public static final String CAMERA_MAYGION_IPCAM_V3 = "MayGion IP Camera V3";
	public static final String CAMERA_EASYSE_M2 = "EasySE M2";
	public static final String CAMERA_EZCAM_PT_V2 = "EZCam Pan/Tilt v2";

	/**
	 * No CAPABILITIES is declared here, so the inherited constant from the parent hierarchy is
	 * registered.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraMayGionIpCameraV3(CameraProviderInterface classProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * iScreenWidth and iScreenHeight are unused. Only visibility matters, through the scale-down
	 * factor taken from getScaleState.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE_V3;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		// The fixed path, the credentials and the factor all go to loadWebCamBitmapManual, which
		// does the request and decoding. Its result is returned directly.
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}
}
