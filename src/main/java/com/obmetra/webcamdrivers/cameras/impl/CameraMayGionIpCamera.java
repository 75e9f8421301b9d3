/*
 * Fetches JPEG snapshots from an IP camera, passing the credentials both URL-encoded in the query
 * string and to the loader, and drives pan/tilt with one command URL per direction. The first time
 * a frame is requested with a scale-down above 1, a setvga command is sent, once per instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMayGionIpCamera extends CameraInterface.Stub {
	/**
	 * %1$s and %2$s take the URL-encoded username and password.
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg?usr=%1$s&pwd=%2$s";
    public static final String CAMERA_EASYSE_M1 = "EasySE M1";
    public static final String CAMERA_MAYGION_IPCAM = "MayGion IP Camera";
    public static final String CAMERA_IP402B = "IP-402B";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "May require admin username/password.";
		}
	}
	
	public CameraMayGionIpCamera(CameraProviderInterface classProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int CAPABILITIES = 9;

	/**
	 * Set after the first setvga request whether or not it succeeded, so it is sent at most once
	 * per instance.
	 */
	boolean _enabledHighRes;
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword())); 
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
        Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

        {
        	// The command is sent after this frame has already been loaded, so it can only affect
        	// later frames; its reply is ignored.
        	if (iScaleDown > 1 && !_enabledHighRes) {
        		String strUrl = m_strUrlRoot + String.format("/cgi.cmd?cmd=setvga&9&usr=%1$s&pwd=%2$s", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()));
        		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        		_enabledHighRes = true;
        	}
        }
        
        return output;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		// Only the four listed directions have a command; any other value leaves strUrl null, and
		// the method returns false.
		switch (pan) {
		case Left: strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzLeft&usr=%1$s&pwd=%2$s"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzRight&usr=%1$s&pwd=%2$s"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzUp&usr=%1$s&pwd=%2$s"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi.cmd?cmd=moveptz&tick=100&dir=btnPtzDown&usr=%1$s&pwd=%2$s"; break;
		}
		
		if (strUrl != null) {
			// Each URL keeps the credential placeholders until here, where both values are
			// URL-encoded and filled in.
			strUrl = String.format(strUrl, EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()));
	        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        // Any non-null reply counts as success; the reply text itself is not checked.
	        if (text != null)
	        	output = true;
	        else
	        	output = false;
		}
		
		return output;
	}	
}
