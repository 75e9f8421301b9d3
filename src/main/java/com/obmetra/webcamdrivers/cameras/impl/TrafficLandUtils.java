/*
 * Fetches and caches per-camera access tokens for a traffic camera feed. getPubToken loads an
 * embed page with a fixed Referer header and cuts the token out of its pubtoken= parameter. Tokens
 * sit in a static map under one shared timestamp. Once ten minutes pass after the latest fetch,
 * the next lookup of any cached token clears every entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

//------------------------------------------------------------------------------
public class TrafficLandUtils {

	/**
	 * 1000*60*10 = 600000 ms, ten minutes.
	 */
	static final long TOKEN_LIMIT_MILLIS = (1000*60*10);

	/**
	 * Set on every successful fetch for any camera, which also renews the age of every other
	 * cached token.
	 */
	static long g_lastPubTokenUpdated;
	static Map<Integer, String> g_mapPubToken = new HashMap<Integer, String>();

	//--------------------------------------------------------------------------
	public static String getReferer() {
		return("http://www.wvec.com/traffic/index.html");
	}
	
	//--------------------------------------------------------------------------
	static List<Header> g_refererHeaders;
	static List<Header> getRefererHeaders() {
		// Built lazily once, and the same list instance is returned on each later call.
		if (g_refererHeaders == null) {
			g_refererHeaders = new ArrayList<Header>();
			g_refererHeaders.add(new BasicHeader("Referer", getReferer()));
		}

		return(g_refererHeaders);
	}

	//--------------------------------------------------------------------------
	public static String getPubToken(Integer camId) {
		String strPubToken = null;

		if (camId != null) {
			strPubToken = g_mapPubToken.get(camId);

			if (strPubToken != null) {
				long currentTime = System.currentTimeMillis();
				long elapsed = currentTime - g_lastPubTokenUpdated;
				if (elapsed > TrafficLandUtils.TOKEN_LIMIT_MILLIS) {
					strPubToken = null;
					g_mapPubToken.clear();
				}
			}

			if (strPubToken == null) {
				// A random whole number from 1 to 100, placed in the page name sent as the
				// location parameter.
				int i = (int)(Math.random()*100 + 1);
				String strUrl = "http://embed.trafficland.com/wvec/trafficland_singlecam.php?webid="+camId+"&key=YOUR_TRAFFICLAND_KEY&ver=5&location=http%3A//www.wvec.com/traffic/cam" + i + ".html";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, TrafficLandUtils.getRefererHeaders(), 15000, null);
				if (strHtml != null) {
					String search = "pubtoken=";
					int iStart = strHtml.indexOf(search);
					if (iStart > 0) {
						iStart += search.length();
						// For "...pubtoken=ab12&x=1", iStart lands just past "=" and iEnd at "&",
						// giving "ab12". A token with no following "&" is not stored.
						int iEnd = strHtml.indexOf("&", iStart);
						if (iEnd > 0) {
							strPubToken = strHtml.substring(iStart, iEnd);
							g_mapPubToken.put(camId, strPubToken);
							g_lastPubTokenUpdated = System.currentTimeMillis();
						}
					}
				}
			}
		}

		// Null for a null camId or when the fetch or extraction fails.
		return(strPubToken);
	}
}
//------------------------------------------------------------------------------
