package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The IP-109H family without RTSP: the JPEG snapshots that CameraShixin109HRtsp shows in the
 * background are used while visible too. Pan, zoom, focus, presets and patrol are the same.
 */
public class CameraShixin109H extends CameraShixin109HRtsp {
	public static final String CAMERA_SHIXIN_IP109H = "Shixin IP-109H";
	public static final String CAMERA_SMARTINDUSTRY_DOZ27 = "SmartIndustry DOZ27";
	public static final String CAMERA_SHIXIN_IP333_338_150H = "Shixin IP-333/338/150H";
	public static final String CAMERA_SHIXIN_IP510H = "Shixin IP-510H";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider( String strCategory, String strModel ) {
			super( strCategory, strModel, CAPABILITIES );
		}
		
		public String getComment() {
			return "Need firmware v1.0.5.3 for pan/tilt and zoom. Enter stream number in Ch.# field.";
		}
		
		public boolean isDvr() {
			return false;
		}
	}
	
	// CameraShixin109HRtsp's capabilities without listen (4096): there is no stream to carry audio.
	static final int CAPABILITIES = 285;

	public CameraShixin109H( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword ) {
		super( cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		return getBitmapBackground( iScreenWidth, iScreenHeight, bIsVisible );
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return false;
	}
}
