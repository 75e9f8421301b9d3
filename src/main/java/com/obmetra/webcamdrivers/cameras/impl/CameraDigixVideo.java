/*
 * Streams MJPEG video from a hosted surveillance service whose pages are reached through a session
 * cookie. getHeaders gets a cookie, keeps it in a static map shared by all instances, and posts
 * the credentials under it. getUrlReal then loads the device page with those headers and pulls the
 * real stream URL and its embedded credentials out of the page. getBitmap opens that stream once
 * and reads one JPEG part per call. Pan, tilt, zoom and presets are single GET requests to a
 * control page, judged successful when any text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraDigixVideo extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "Digix Surveillance Center";
	static final int CAPABILITIES = 287;
	static final String TAG = CameraDigixVideo.class.getSimpleName();

	InputStream _is;
	/**
	 * Connection behind _is; both are closed and nulled together in lostFocus.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Boundary bytes between JPEG parts, taken from the stream's response headers.
	 */
	byte[] endMarker;

	static final String URL_PATH = "/viewdevice.jsp?deviceid=%1$s";
	
	public CameraDigixVideo(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		// The entered host is ignored: a URL that contains the demo host selects that host, and
		// any other value selects the login host.
		super(cameraProvider, null, strUsername, strPassword);
		
		if ( strUrlRoot.contains("http://demo.digixvideo.com") )
			m_strUrlRoot = "http://demo.digixvideo.com";
		else
			m_strUrlRoot = "http://login.digixvideo.com";
	}
	
	List<Header> m_headers;
	/**
	 * Cookies keyed by service root, shared by all instances so one login page fetch can serve
	 * several cameras.
	 */
	static HashMap<String, String> g_hostToCookie = new HashMap<String, String>();
	
	/**
	 * Returns a one-element Cookie header list, or null when no cookie could be fetched or the
	 * credential post failed. The cookie is stored in the shared map before validation, so a
	 * rejected login still leaves it cached. A response that still mentions the validate page is
	 * taken as the login form coming back, and clears the headers.
	 */
	synchronized List<Header> getHeaders() {
		if ( m_headers == null ) {
			String strCookie = g_hostToCookie.get(m_strUrlRoot);

			if ( strCookie == null ) {
				String strUrl = m_strUrlRoot + "/login.jsp";
				strCookie = WebCamUtils.getCookieManual(strUrl, null, null, null);
				if ( strCookie != null )
					g_hostToCookie.put(m_strUrlRoot, strCookie);
			}
			
			if ( strCookie != null ) {
				m_headers = new ArrayList<Header>();
				m_headers.add(new BasicHeader("Cookie", strCookie));
				
				String strPost = "userid=" + EncodingUtils.urlEncode(getUsername()) + "&password=" + EncodingUtils.urlEncode(getPassword());
				String strUrl = m_strUrlRoot + "/xt-validate.jsp";
				String strTmp = WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15000, strPost);
				if ( strTmp == null || strTmp.contains("xt-validate.jsp") ) 
					m_headers = null;
			}
		}
		return m_headers;
	}
	
	String getUrlReal() {
		// Resolved once per instance; after a URL is found the page is not fetched again.
		if ( m_strUrlReal == null ) {
			List<Header> headers = getHeaders();
			
			String strUrl = m_strUrlRoot + String.format(URL_PATH, getCamInstance());
			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
			if ( strHtml != null ) {
				// Matches the tag with backslash-escaped quotes, in the form the page text
				// contains them.
				final String TAG_URL_START = "<PARAM NAME=\\\"URL\\\" VALUE=\\\"";
				int iUrlStart = strHtml.indexOf(TAG_URL_START);
				if ( iUrlStart > 0 ) {
			        iUrlStart += TAG_URL_START.length();
					int iUrlEnd = strHtml.indexOf("\\\"", iUrlStart);

					strUrl = strHtml.substring(iUrlStart, iUrlEnd);
					m_strUrlReal = strUrl;
			        
			        iUrlStart = strUrl.indexOf("://");
			        if ( iUrlStart > 0 ) {
			        	iUrlStart += "://".length();
			        	// extract usr/pwd
			            int iTmp = strUrl.indexOf("@", iUrlStart);
			            if ( iTmp > 0 ) {
						String strTmp2 = strUrl.substring(iUrlStart, iTmp);
			        	m_strUrlReal = m_strUrlReal.replace(strTmp2 + "@", "");
			        	// split usr pwd
			        	iUrlEnd = strTmp2.indexOf(":");
			        	m_strUsernameReal = iUrlEnd < 0 ? strTmp2 : strTmp2.substring(0, iUrlEnd);
			        	// Without a colon the whole part is the user name and the password stays
			        	// null.
			        	m_strPasswordReal = iUrlEnd < 0 ? null : strTmp2.substring(iUrlEnd + 1);
			            }
			        }
				}
			}
		}
		
		return m_strUrlReal;
	}
	
	String m_strUrlReal;
	String m_strUsernameReal;
	String m_strPasswordReal;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		String strUrl = getUrlReal();
				
		if ( strUrl != null && _is == null ){
			try {
				// Uses the credentials parsed from the page, not the ones the user entered.
				_s = WebCamUtils.createSocketResponse(strUrl, m_strUsernameReal, m_strPasswordReal, null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				
				List<Header> headers = _s.getResponseHeadersMap();
				// END_MARKER is used when the headers give no boundary.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if ( _is != null ) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try {
				// Read errors are swallowed and leave output null, which leads to the close below.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			
			// The connection is kept only while frames arrive for a visible, uninterrupted view.
			if ( !bIsVisible || ( output == null ) || Thread.currentThread().isInterrupted() ) {
				lostFocus();
			}
		}
		
		if ( output == null ) {
			// clear out the cached cookie so we fetch it again next time
			synchronized (this) {
				// Only the shared entry is removed; getHeaders consults the map only while
				// m_headers is null.
				g_hostToCookie.remove(m_strUrlRoot);
			}
		}
		
		return output;
	}

	@Override
	public void lostFocus() {
		// Nulling both fields makes the next getBitmap open a new stream from the cached URL.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public String getUrlWebAdmin() {
		// Falls back to the service root when no stream URL could be resolved.
		String strUrl = getUrlReal();
		if ( strUrl == null )
			strUrl = m_strUrlRoot + "/";
		return strUrl;
	}
	
	@Override
	public boolean gotoHomePosition() {
		// Home is sent as preset 0 with the same action that gotoPreset uses.
		String strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=GETPRESET&val=" + 0 + "&deviceid=" + getCamInstance();
		
		String strTmp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        return strTmp != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=GETPRESET&val=" + iPreset + "&deviceid=" + getCamInstance();
		
		String strTmp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        return strTmp != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean output = false;

		String strUrl = null;
		
		// TODO: don't know if this works, doesn't look like API supports continuous pan & repeat
		switch ( dir ) {
		// Each direction sends one fixed step value; any direction not listed leaves strUrl null
		// and returns false.
		case Left:
			strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=PAN&val=-170&deviceid=" + getCamInstance();
			break;
		case Right:
			strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=PAN&val=10&deviceid=" + getCamInstance();
			break;
		case Up:
			strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=TILT&val=10&deviceid=" + getCamInstance();
			break;
		case Down:
			strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=TILT&val=-170&deviceid=" + getCamInstance();
			break;
		}

		if ( strUrl != null ) {
			String strUrl2 = strUrl;
			String strTmp = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
	        
	        if ( strTmp != null )
	        	output = true;
		}
        
        return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;

		String strUrl = null;
		
		// TODO: don't know if this works, doesn't look like API supports continuous pan & repeat
		switch ( dir ) {
		// Any value other than IN or OUT leaves strUrl null, so the method returns false.
		case IN:
			strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=ZOOM&val=100&deviceid=" + getCamInstance();
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/xt-ptz.jsp?action=ZOOM&val=-9900&deviceid=" + getCamInstance();
			break;
		}
		
		if ( strUrl != null ) {
			String strUrl2 = strUrl;
			String strTmp = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000);
	        
	        if ( strTmp != null )
	        	output = true;
		}
        
        return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Host/IP fields are ignored (defaults to www.digixvideo.com). Enter the camera's \"deviceid\" (i.e. '41') in the Ch.# field.";
		}
	}

}
