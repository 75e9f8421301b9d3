/*
 * Works out a camera's image path from one of two scraped index pages and loads that image.
 * getBitmap reads the selected instance value: names starting with "cam" are looked up in the
 * first page's map, names starting with "Image" in the second page's map, and any other value is
 * used as the path itself. The path is then appended to the root URL. Each map is static, shared
 * by all instances, filled under the class lock, and refreshed from its page at most once every
 * two minutes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraTrafficCamsUsIn extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsIn(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);
	}

	/**
	 * Maps a "cam" name to the relative image path scraped for it; each refresh adds or overwrites
	 * entries but never removes any.
	 */
	static HashMap<String, String> g_mapCamsNw;
	/**
	 * Time of the last completed parse. A failed page load returns before this is set, so the next
	 * call tries again.
	 */
	static long g_lastMapUpdateNw;
	static synchronized String getCamUrlNw(String strKey) {		
		if (g_mapCamsNw == null) {
			g_mapCamsNw = new HashMap<String, String>();
		}
		
		if (System.currentTimeMillis() - g_lastMapUpdateNw > 2 * 60 * 1000) {
		    String strHtml = WebCamUtils.loadWebCamTextManual("http://pws.trafficwise.org/ipws/nw/index.html", null, null, 15000);
		    if (strHtml == null) {
		    	return null;
		    }
		    int iStart = 0;
		    while (true) {
		    	// Each match gives an image path up to the closing single quote, paired with the
		    	// name attribute that follows it; for example, name="cam5" becomes key "cam5".
		    	iStart = strHtml.indexOf("openPictureWindow('jpg','images/", iStart);
		    	if (iStart > 0) {
		    		iStart += "openPictureWindow('jpg','images/".length();
		    		int iEnd = strHtml.indexOf("'", iStart);
		    		String strUrl = strHtml.substring(iStart, iEnd);
		    		iStart = iEnd;
		    			    		
		    		iStart = strHtml.indexOf("larger image\" name=\"", iStart);
		    		if (iStart >= 0) {
		    			iStart += "larger image\" name=\"".length();
		    			iEnd = strHtml.indexOf("\"", iStart);
		    			String key = strHtml.substring(iStart, iEnd);
		    			iStart = iEnd;
		    			
		    			// Names that do not begin with "cam" are skipped, but their image path is
		    			// still consumed.
		    			if (key.startsWith("cam") == true) {
		    				g_mapCamsNw.put(key, strUrl);
		    			}
		    		} else {
		    			break;
		    		}
		    	} else {
		    		break;
		    	}
		    }
		    g_lastMapUpdateNw = System.currentTimeMillis();
		}
		
		String strUrl = g_mapCamsNw.get(strKey);
		
		return strUrl;
	}
	
	static HashMap<String, String> g_mapCamsIn;
	static long g_lastMapUpdateIn;
	static synchronized String getCamUrlIn(String strKey) {		
		if (g_mapCamsIn == null) {
			g_mapCamsIn = new HashMap<String, String>();
		}
		
		if (System.currentTimeMillis() - g_lastMapUpdateIn > 2 * 60 * 1000) {
		    String strHtml = WebCamUtils.loadWebCamTextManual("http://pws.trafficwise.org/ipws/ci/index.html", null, null, 15000);
		    if (strHtml == null) {
		    	return null;
		    }
		    int iStart = 0;
		    while (true) {
		    	// The skip length stops before "Image", so the key keeps it: id="Image3" gives key
		    	// "Image3". Its path is the next text between "','images/" and a single quote.
		    	iStart = strHtml.indexOf("border=\"0\" id=\"Image", iStart);
		    	if (iStart > 0) {
		    		iStart += "border=\"0\" id=\"".length();
		    		int iEnd = strHtml.indexOf("\"", iStart);		    		
		    		String key = strHtml.substring(iStart, iEnd);
		    		iStart = iEnd;
		    			    		
		    		iStart = strHtml.indexOf("','images/", iStart);
		    		if (iStart >= 0) {
		    			iStart += "','images/".length();
		    			iEnd = strHtml.indexOf("'", iStart);
		    			String strUrl = strHtml.substring(iStart, iEnd);
		    			iStart = iEnd;
		    			
		    			// Unlike the first map, this one stores every parsed pair.
		    			g_mapCamsIn.put(key, strUrl);
		    		} else {
		    			break;
		    		}
		    	} else {
		    		break;
		    	}
		    }
		    g_lastMapUpdateIn = System.currentTimeMillis();
		}
		
		String strUrl = g_mapCamsIn.get(strKey);
		
		return strUrl;
	}
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOutput;
		
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			bmOutput = null;
		} else {
			String strUrl;
			String camInst = rootInfo._camInstances.get(getCamInstance());
			if (camInst != null && camInst.startsWith("cam") == true) {
				strUrl = getCamUrlNw(camInst);
			} else if (camInst != null && camInst.startsWith("Image") == true) {
				strUrl = getCamUrlIn(camInst);				
			} else {
				strUrl = camInst;
			}
			// Stored paths are relative; for example, "abc.jpg" becomes the root URL followed by
			// "abc.jpg".
			strUrl = rootInfo._strRootUrl + strUrl;
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
			// The assert runs only when assertions are enabled; the new camera gets this provider
			// and its camera file.
			CameraInterface iface = new CameraTrafficCamsUsIn(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
