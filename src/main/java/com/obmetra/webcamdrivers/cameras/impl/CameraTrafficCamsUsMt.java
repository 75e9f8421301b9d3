/*
 * For custom-call cameras, finds the current image file by scraping a camera summary page and
 * loads it from a fixed image directory. Other call types use the generic base class. The summary
 * page is fetched again on every call, and every result, including null, goes through the delay
 * step.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsMt extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsMt(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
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
				// The instance value is the camera id, searched for in the page as "Vid-" followed
				// by that id.
				String strCamInstance = rootInfo._camInstances.get(getCamInstance());
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			    
				// Camera summary page lists the current image file names.
				String strHtml = WebCamUtils.loadWebCamTextManual( "http://rwis.mdt.mt.gov/scanweb/SWCameraSummary.asp?Pageid=CamSummary", null, null, 15000);
				
				bmOutput = null;
				// Any exception in this block is swallowed and leaves bmOutput null, including the
				// NullPointerException a failed page load would cause.
				try {					
					String strFind = "Vid-" + strCamInstance;
					int iStart = strHtml.indexOf(strFind);
					if (iStart > 0) {					
						int iEnd = strHtml.indexOf(".jpg", iStart);
						// The substring stops just before ".jpg", so the extension is added back;
						// for example, a match "Vid-42a.jpg" yields "Vid-42a.jpg" under the image
						// directory.
						String strUrl = strHtml.substring(iStart, iEnd) + ".jpg";
						strUrl = "http://rwis.mdt.mt.gov/ScanWeb/Wx/images/" + strUrl;
							
						bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
					}
				} catch (Exception e) {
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
			// The assert is checked only with assertions enabled; the credential and instance
			// arguments are not passed to the camera.
			CameraInterface iface = new CameraTrafficCamsUsMt(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
