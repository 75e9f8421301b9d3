/*
 * Turns a photo feed into a slideshow. getBitmap refetches the list of image links when it is
 * missing, empty or older than the inherited POLL_PERIOD, then downloads the next link when the
 * cached picture is missing or older than REFRESH_PERIOD. All cached state lives in instance
 * fields updated under the object's lock, and setCamInstance clears the list and picture so the
 * next call reloads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Cycles through the photos of Flickr's public feed. The camera instance, if any, is a
 * comma-separated tag list that narrows the feed. Unlike the Break.com feed, each camera keeps its
 * own feed, since each instance can filter other tags.
 */
public class CameraFlickrFeed extends CameraBreakFeed {
	public final static String CAMERA_MAKE_MODEL = "Photo Feed: Flickr.com";
	static final String ROOT_URL = "https://www.flickr.com/services/feeds/photos_public.gne";
	static final String URL_PATH_TAGS = "?tags=%1$s";
	
	/**
	 * Milliseconds from System.currentTimeMillis: _lastUpdate marks the last picture download,
	 * _lastPoll the last successful feed fetch.
	 */
	long _lastUpdate;
	long _lastPoll;
	Bitmap _lastBitmap;
	/**
	 * Position of the next link in _lastUrls; it wraps to 0 after the last one.
	 */
	int _lastIndex;
	List<String> _lastUrls;
	
	public CameraFlickrFeed(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// another tag list is another feed
		_lastBitmap = null;
		_lastUrls = null;
	}

	@Override
	public String getUrlRoot() {
		return "http://www.flickr.com";
	}

	/**
	 * The whole public feed for an empty instance, else the photos carrying the instance's tags.
	 */
	String getFeedUrl() {
		String strUrl = ROOT_URL;
		if(m_strCamInstance != null && m_strCamInstance.length() > 0)
			strUrl += String.format(URL_PATH_TAGS, EncodingUtils.urlEncode(m_strCamInstance));
		return strUrl;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		synchronized(this) {
			// If the feed download fails, _lastUrls has already been replaced by an empty list, so
			// the next call retries at once.
			if(_lastUrls == null || _lastUrls.isEmpty() || System.currentTimeMillis() - _lastPoll > POLL_PERIOD) {
				_lastUrls = new ArrayList<String>();
				_lastIndex = 0;
				
				String strHtml = WebCamUtils.loadWebCamTextManual(getFeedUrl(), null, null, 15 * 1000);
				if(strHtml == null) return null;
				
				// each entry links its large image as an enclosure
				int iStart = 0;
				// Each pass finds the enclosure marker, then the next href=" after it, copies up
				// to the closing quote and unescapes &amp;, e.g. href="a?x=1&amp;y=2" yields
				// a?x=1&y=2, then resumes from that quote.
				for(;;) {
					iStart = strHtml.indexOf("rel=\"enclosure\"", iStart);
					if(iStart <= 0) break;
					
					String needle = "href=\"";
					iStart = strHtml.indexOf(needle, iStart);
					if(iStart <= 0) break;
					
					iStart = iStart + needle.length();
					int iEnd = strHtml.indexOf("\"", iStart);
					_lastUrls.add(strHtml.substring(iStart, iEnd).replace("&amp;", "&"));
					iStart = iEnd;
				}

				// Set even when no links were found; the list is then empty, so the next call
				// refetches regardless of the period.
				_lastPoll = System.currentTimeMillis();
			}
			
			if((_lastBitmap == null || System.currentTimeMillis() - _lastUpdate > REFRESH_PERIOD) &&
					_lastUrls != null && _lastUrls.size() > 0) {
				// The index is read, then wrapped, so with three links the order is 0, 1, 2, 0; a
				// failed download leaves the picture null, so the next call moves on to the
				// following link.
				String strUrl = _lastUrls.get(_lastIndex++);
				_lastBitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, getScaleState().getScaleDown(bIsVisible));
				if(_lastIndex >= _lastUrls.size()) _lastIndex = 0;
				_lastUpdate = System.currentTimeMillis();
			}
		}
		
		return _lastBitmap; 
	}

	public static class CameraProvider extends CameraBreakFeed.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
		
		@Override
		public String getComment() {
			return "NOTE: Host and IP fields are ignored. Ch.# may hold tags, e.g. sunset,beach.";
		}
	}
}
