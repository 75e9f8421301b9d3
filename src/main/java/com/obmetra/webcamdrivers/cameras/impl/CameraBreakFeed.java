/*
 * Shows pictures from a web photo feed in turn, as if they were frames from a camera. getBitmap
 * does all the work under a class-wide lock. It re-reads the feed when the URL list is empty or
 * too old, pulls out the image URLs that point at break.com, and then loads one picture per
 * refresh period, cycling through the list. All cached state is static, so every instance shares
 * one URL list, one position and one last picture. The constructor passes no host, username or
 * password to the superclass.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraBreakFeed extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Photo Feed: Break.com";
	static final int CAPABILITIES = 129;
	static final String ROOT_URL = "http://feeds.feedburner.com/break/pictures";
	
	public CameraBreakFeed(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, null, null, null);
		super.setCamInstance("");
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// "1" is treated as the default instance and stored as an empty string. Any other non-null
		// value loses all its spaces, and null is passed on unchanged.
		if("1".equals(strCamInstance)) strCamInstance = "";
		else if(strCamInstance != null) strCamInstance = strCamInstance.replaceAll(" ", "");

		super.setCamInstance(strCamInstance);
	}

	@Override
	public String getUrlRoot() {
		return "http://www.break.com";
	}

	/**
	 * At most one new picture every 4000 ms, with the feed re-read after 720000 ms. These statics
	 * are read and written only inside the class lock in getBitmap.
	 */
	static final int REFRESH_PERIOD = 4 * 1000;
	static final int POLL_PERIOD = 12 * 60 * 1000;
	static long g_lastUpdate;
	static long g_lastPoll;
	static Bitmap g_lastBitmap;
	static int g_lastIndex;
	static List<String> g_lastUrls;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		synchronized(CameraBreakFeed.class)
		{
			// Re-reads the feed once there are no URLs yet or the list is older than POLL_PERIOD
			// (12 * 60 * 1000 = 720000 ms).
			if(g_lastUrls == null || g_lastUrls.isEmpty() || System.currentTimeMillis() - g_lastPoll > POLL_PERIOD) {
				// The list and index are cleared before the fetch. If the fetch fails, the empty
				// list makes the next call try again at once.
				g_lastUrls = new ArrayList<String>();
				g_lastIndex = 0;
				
				String strHtml = WebCamUtils.loadWebCamTextManual(ROOT_URL, null, null, 15 * 1000);
				if(strHtml == null) return null;
				
				// collect full-size image urls from the thumbnails in the feed
				int iStart = 0;
				for(;;) {
					String needle = "img src=\"";
					iStart = strHtml.indexOf(needle, iStart);
					if(iStart <= 0) break;
					
					iStart = iStart + needle.length();
					int iEnd = strHtml.indexOf("\"", iStart);
					
					String strUrl = strHtml.substring(iStart, iEnd);
					
					iStart = iEnd;

					if(strUrl.contains("break.com")) {
						// For example, ".../pic_thumb100.jpg" becomes ".../pic.jpg", the full-size
						// image.
						strUrl = strUrl.replace("_thumb100", "");
						g_lastUrls.add(strUrl);
					}
				}
				

				g_lastPoll = System.currentTimeMillis();
			}
			
			if((g_lastBitmap == null || System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD) &&
					g_lastUrls != null && g_lastUrls.size() > 0) {
				// The post-increment steps through the list in order, and the next line wraps it.
				// With 3 URLs the indices go 0, 1, 2, 0.
				String strUrl = g_lastUrls.get(g_lastIndex++);
				// If this load gives null, g_lastBitmap stays null, so the next call loads the
				// following URL without waiting for REFRESH_PERIOD.
				g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, 1);
				if(g_lastIndex >= g_lastUrls.size()) g_lastIndex = 0;
				g_lastUpdate = System.currentTimeMillis();
			}
		}
		
		return g_lastBitmap; 
	}

	@Override
	public String getUrlWebAdmin() {
		return this.getUrlRoot();
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "NOTE: Host and IP fields are ignored.";
		}
	}
}
