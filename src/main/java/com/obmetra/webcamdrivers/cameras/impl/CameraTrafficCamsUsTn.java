/*
 * Loads one image per call. It uses the root URL directly or, for the TRAFFICLAND call type,
 * treats the root URL as a format template filled with a publishing token. The token is scraped
 * from an embed page and kept in static fields shared by every instance, so all cameras reuse one
 * token until it is ten minutes old.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsUsTn extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsTn(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOutput;
		
		final TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			bmOutput = null;
		} else {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			String strUrlSmallImage;
			if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND) {
				String pubToken = getPubToken();
				// Returning null here skips delayIfNeeded.
				if (pubToken == null) {
					return null;
				}
				// The template takes the token as its only argument; getPubToken is called again
				// here rather than reusing pubToken.
				strUrlSmallImage = String.format(getUrlRoot(), getPubToken());
				
				bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			} else {
				strUrlSmallImage = getUrlRoot();
				
				bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			}
			
			delayIfNeeded(bmOutput, bIsVisible);
		}
		return bmOutput;
	}


    /**
     * The token's lifetime: ten minutes, in milliseconds.
     */
    final static long TOKEN_LIMIT_MILLIS = 10 * 60 * 1000;
    static long g_lastPubToken;
    static String g_strPubToken;
	static public String getPubToken() {
		long currMillis = System.currentTimeMillis();
		
		// For example, a token stored at time 0 is reused by a call at 9 minutes and cleared by a
		// call at 10 minutes or later, which forces a new fetch.
		if (g_strPubToken != null) {
			if (currMillis - g_lastPubToken >= TOKEN_LIMIT_MILLIS) {
				g_strPubToken = null;
			}
		}
		
		// If the fetch or parse fails, the token stays null and null is returned; the timestamp
		// changes only on success, so the next call tries again.
		if (g_strPubToken == null) {
		    String strHtml = WebCamUtils.loadWebCamTextManual("http://embed.trafficland.com/tdot/trafficland_singlecam.php?webid=8400&key=YOUR_TRAFFICLAND_KEY&ver=5", null, null, 15000);
		    if (strHtml != null) {
		    	int iStart = strHtml.indexOf("&pubtoken=");
		    	if (iStart > 0) {
		    		iStart += "&pubtoken=".length();
		    		// The token is the text between "&pubtoken=" and the next "&"; both markers
		    		// must be found for it to be stored.
		    		int iEnd = strHtml.indexOf("&", iStart);
		    		if (iEnd > 0) {
		    			g_strPubToken = strHtml.substring(iStart, iEnd);
		    			g_lastPubToken = currMillis;
		    		}
		    	}
		    }
		}
		
		return g_strPubToken;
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
			// The assert applies only with assertions enabled; the camera gets this provider, the
			// root URL and the camera file.
			CameraInterface iface = new CameraTrafficCamsUsTn(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
