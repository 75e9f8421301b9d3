/*
 * Shows the newest photo from a public photo-sharing page instead of a real camera. It scrapes the
 * page for the first thumbnail link and keeps that link and its downloaded image in static fields
 * shared by every instance. The page is re-scraped at most once per REFRESH_PERIOD, and the host
 * and credential fields are ignored.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTwitterFeed extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Photo Feed: Twitter.com";
	static final String ROOT_URL = "http://twitpic.com/";
	static final int CAPABILITIES = 129;
	static String g_lastUrl;
	static Bitmap g_lastBitmap;
	static long g_lastUpdate;
	static final int REFRESH_PERIOD = 4000;
	
	public CameraTwitterFeed(
			CameraProviderInterface provider, 
			String strUrlRoot,
			String strUsername, 
			String strPassword) {
		// The URL root and credentials are never stored. getUrlRoot returns a fixed site instead.
		super(provider, null, null, null);
		super.setCamInstance("");
	}

	@Override
	public String getUrlRoot() {
		return "http://www.twitter.com";
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// "1" maps to the empty instance, and other values lose their spaces, so "a b" is stored
		// as "ab".
		if("1".equals(strCamInstance)) 
			strCamInstance = "";
		else if(strCamInstance != null)
			strCamInstance = strCamInstance.replaceAll(" ", "");
		
		super.setCamInstance(strCamInstance);
	}	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		synchronized(CameraTwitterFeed.class) {
			// A scrape runs only when nothing is cached or the last scrape is more than 4000 ms
			// old. Within that window, every instance gets the cached bitmap with no network
			// access.
			if(g_lastBitmap == null || System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD) {
				String strResult = WebCamUtils.loadWebCamTextManual(ROOT_URL, null, null, 15000);
				if(strResult == null)
					return null;
				
				//take the image source of the first "photo-mini" entry
				String strSearch = "\"photo-mini\"";
				int iStart = 0;
				iStart = strResult.indexOf(strSearch, iStart);
				strSearch = "src=\"";
				// When the marker is missing, indexOf gives -1 and the cached link is kept.
				// g_lastUpdate still advances, so the next scrape waits a full period.
				if(iStart > 0) {
					iStart = strResult.indexOf(strSearch, iStart);
					iStart += strSearch.length();
					int iEnd = strResult.indexOf("\"", iStart);
					String strUrl = strResult.substring(iStart, iEnd);
					
					if(bIsVisible) {
						strUrl = strUrl.replace("thumb", "full");
								
					}
					
					// The bitmap is cleared only when the link changes, so an unchanged photo is
					// not downloaded again.
					if(!strUrl.equals(g_lastUrl)) {
						g_lastUrl = strUrl;
						g_lastBitmap = null;
							
					}
				}

				g_lastUpdate = System.currentTimeMillis();
			}

			if(g_lastBitmap == null && g_lastUrl != null)
				g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrl, null, null, 1);
		}
		
		bitmap = g_lastBitmap;
		return bitmap;

	}

	@Override
	public String getUrlWebAdmin() {
		return getUrlRoot();
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);

		}

		@Override
		public String getComment() {
			return "NOTE: Host/IP fields are ignored.";				

		}
	}
}
