/*
 * Fetches still images for a traffic camera picked from a camera list. When the entry's call type
 * is CUSTOM, it loads the root page, takes the src of the img tag named "Image" and downloads that
 * relative path under a fixed trafficam host. Other call types use the generic parent. Both paths
 * then pass the result to delayIfNeeded. The nested provider creates this class in place of the
 * generic camera.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Australia
 *
 */
public class CameraTrafficCamsAustralia extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsAustralia(Context context, CameraProviderInterface app, String strUrlRoot, String filenameCameras) {
		super(context, app, strUrlRoot, filenameCameras);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		TrafficCamUtils.RootUrlInfo info = getRootInfo();
		
		// Without root info the method returns null right away and skips the delay.
		if (info == null) {
			output = null;
			
		}
		else
		{
			if (info._call == TrafficCamUtils.CALL.CUSTOM) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				
				String strHtml = WebCamUtils.loadWebCamTextManual(getUrlRoot(), null, null, 15*1000);
				
				// If the page did not load or has no such tag, strUrl is null and output stays
				// null. For example, src="cam1.jpg" becomes cam1.jpg appended to the trafficam
				// base.
				String strUrl = StringUtils.getValueBetween(strHtml, "<img name=\"Image\" src=\"", "\"");
				if (strUrl != null) {
					strUrl = "http://map.mainroads.wa.gov.au/trafficam/" + strUrl;

				
					// The page itself is fetched without credentials, but the image request sends
					// the configured username and password.
					output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				}
			}
			else 
			{
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			
			// The delay applies to either source, including when output is null.
			delayIfNeeded(output, bIsVisible);
		}
		
		return output;
	}
	
	
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {

		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}
		
		
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) { 
			CameraInterface output;
			// This check runs only when assertions are enabled; callers must already have matched
			// the make and model to this provider.
			assert supportsCamera(strCameraMakeModel);

			output = new CameraTrafficCamsAustralia(context, this, strUrlRoot, _filenameCameras); 
			return output;
		}
	}
}
