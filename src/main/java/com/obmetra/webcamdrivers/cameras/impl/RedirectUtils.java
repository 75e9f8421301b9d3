/*
 * Resolves the real base URL of cameras reached through dynamic-DNS hostnames. Hosts matched by
 * substring in the first list get one header request, and the Location header of the reply becomes
 * the new root. Hosts in the second list get their page fetched with automatic redirects switched
 * off, and the address in its frame tag becomes the root. Both results pass through
 * CameraUtils.fixUrlRoot, and a URL that matches neither list comes back unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.List;

import org.apache.http.Header;

//------------------------------------------------------------------------------
public class RedirectUtils {

	//--------------------------------------------------------------------------
	static String handleHttp302Redirect(String strUrl) {
		String output = null;
		// Only response headers are fetched here; the four nulls are passed straight through.
		List<Header> responseHeaders = WebCamUtils.getHeaders(strUrl, null, null, null, null);
		if (responseHeaders != null) {
			String strLocation = WebCamUtils.getHeaderValue(responseHeaders, "Location");
			if (strLocation != null) {
				strLocation = CameraUtils.fixUrlRoot(strLocation);
				output = strLocation;
			}
		}
		// Null when the request returned no headers or the reply carried no Location header.
		return(output);
	}
	
	//--------------------------------------------------------------------------
	public static String getRealUrlRootForHttp302Redirect(String strUrl) {
		String output = strUrl;
		
		// A URL containing ".dns." is excluded before the host list is consulted, even if it would
		// match a host below.
		boolean doCheck = !strUrl.contains(".dns.");

		// only DDNS hosts known to answer with a 302 redirect
		if (doCheck) {
			doCheck = strUrl.contains("ddns.iview-ddns.com")
				|| strUrl.contains("ddns.specoddns.net")
				|| strUrl.contains("everfocusddns.com")
				|| strUrl.contains(".vivtron.in")
				|| strUrl.contains(".nwsvr.com")
				|| strUrl.contains(".level1dns")
				|| strUrl.contains(".gocam.so")
				|| strUrl.contains(".ddns-tvr.net")
				|| strUrl.contains(".ipcam.hk")
				|| strUrl.contains(".ipcam.so")
				|| strUrl.contains(".ipcamhk.com")
				|| strUrl.contains(".watch-bot.net")
				|| strUrl.contains(".easyn.hk")
				|| strUrl.contains(".suneyes.hk");
		}

		// On a matching host the result is the redirect target, and on failure it is null rather
		// than the input URL.
		if (doCheck) {
			output = handleHttp302Redirect(strUrl);
			if (output == null) {
				// A failed lookup sets code -9300 in the shared last-response record.
				WebCamUtils.getLastUrlResponse().set(null, -9300, 0, null);
			}
		}
		
		return(output);
	}

	//--------------------------------------------------------------------------
	public static String getRealUrlBySiteRedirect(String strUrl) {
		String output = strUrl;
		
		if (strUrl.contains(".homeip.net")
			|| strUrl.contains(".hopto.org")) {
			// The global redirect flag is saved, switched off for this single fetch, and restored
			// right after, so the page itself is read instead of the page it points to; if the
			// flag was already off, nothing is fetched and the input is returned.
			boolean bOldAllowRedirect = WebCamUtils.getAllowRedirect();
			if (bOldAllowRedirect) {
				WebCamUtils.setAllowRedirect(false);{
					String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
					WebCamUtils.setAllowRedirect(bOldAllowRedirect);
					
					strHtml = StringUtils.getValueBetween(strHtml, "frame src=\"", "\"");
					if (strHtml != null) {
						output = CameraUtils.fixUrlRoot(strHtml);
					}
				}
			}
		}
	
		return(output);
	}
}
//------------------------------------------------------------------------------
