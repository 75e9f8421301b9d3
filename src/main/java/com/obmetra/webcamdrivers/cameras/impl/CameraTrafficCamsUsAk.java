/*
 * Loads one still image per call for this provider's cameras. When the root entry asks for a
 * custom call, the selected instance value is either a direct image address or a signal to scrape
 * the root page for the current image path. Other call types go to the generic base class, and
 * every result passes through the delay step.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsAk extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsAk(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOutput;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			bmOutput = null;
		} else {
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				String strCamInstance = rootInfo._camInstances.get(getCamInstance());
				if (strCamInstance.startsWith("http://") == true) {
					bmOutput = WebCamUtils.loadWebCamBitmapManual(strCamInstance, getUsername(), getPassword(), iScaleDown);
				} else {
					String strHtml = WebCamUtils.loadWebCamTextManual(getUrlRoot(), null, null, 15000);
					
					bmOutput = null;
					if (strHtml != null) {
						int iStart = strHtml.indexOf("rwis/Vid");
						// The path runs from "rwis/Vid" up to the next double quote and is
						// appended to a fixed base directory.
						if (iStart > 0) {
							int iEnd = strHtml.indexOf('"', iStart);
							String strUrl = "http://www.dot.state.ak.us/stwdplng/iways/" + strHtml.substring(iStart, iEnd);
							bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
						}
					}						
				}
			} else {
				bmOutput = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			delayIfNeeded(bmOutput, bIsVisible);
		}
		return bmOutput;
	}


	// Explicitly defined class for factory construction.
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {				
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context,
				String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel) == true);
			// Only the root URL and this provider's camera file are passed on; the username,
			// password and instance arguments are not used.
			CameraInterface iface = new CameraTrafficCamsUsAk(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
