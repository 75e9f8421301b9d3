/*
 * Builds the image address in one of three ways, chosen by the root entry's call type, then loads
 * it. Custom calls fetch a text page whose whole body is used as the image address, and each
 * instance keeps that address. TRAFFICLAND calls insert a publishing token for the camera id into
 * the root URL template. Any other type uses the root URL directly.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

import org.apache.http.Header;

public class CameraTrafficCamsUsNy extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsNy(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);		
		getScaleState().setInitialScaleDown(1, 1);
	}

	static ArrayList<Header> _headers;
	/**
	 * Holds the first page text fetched by getRedirectedUrl; once set, it is returned on every
	 * later call for this instance and never refreshed.
	 */
	String _redirectedUrl;
	String getRedirectedUrl(TrafficCamUtils.RootUrlInfo rootInfo, String strKey) {
		String strOutput;
		if (_redirectedUrl != null) {
			strOutput = _redirectedUrl;
		} else {
			// The request sends a browser-style header. A null result leaves the cache empty, so
			// this call returns null and the next call tries again.
			String strHtml = WebCamUtils.loadWebCamTextManual(rootInfo._strRootUrl + strKey, null, null, WebCamUtils.getFirefoxRequestHeader(), 15000);
			if (strHtml != null) {
				_redirectedUrl = strHtml;
			}
			strOutput = _redirectedUrl;
		}
		return strOutput;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOutput = null;
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			bmOutput = null;
		} else {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						
			String strUrl;
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				String strKey = rootInfo._camInstances.get(getCamInstance());
				strUrl = getRedirectedUrl(rootInfo, strKey);									
			} else if (rootInfo._call == TrafficCamUtils.CALL.TRAFFICLAND) {
				Integer camId = getCamId();
				String strPubToken = TrafficLandUtils.getPubToken(camId);
				if (strPubToken == null) {
					// Returning here skips delayIfNeeded, unlike the null-address path below.
					return null;
				}
				// The root URL is a format template with one slot for the token; spaces in the
				// result are escaped as %20.
				strUrl = String.format(getUrlRoot(), strPubToken).replace(" ", "%20");
			} else {
				strUrl = getUrlRoot();
			}
			
			// A null address skips the load and leaves bmOutput null, but the delay step still
			// runs.
			if (strUrl != null) {
				bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, _headers, null);				 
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
			// The camera receives only this provider, the root URL and the camera file; the other
			// arguments are unused.
			CameraInterface iface = new CameraTrafficCamsUsNy(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
