/*
 * Logs in to a Video Insight web server and fetches JPEG snapshots of one of its cameras.
 * getHeaders runs the login once and caches the resulting cookie headers in m_headers, with the
 * camera id in m_lCid and the server's document root in _strDocRootPrefix. getBitmap sends those
 * headers with each snapshot request. When a snapshot comes back null the cached headers are
 * dropped, so the next call logs in again, but the document root is kept and not looked up again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraVideoInsight extends CameraInterface.Stub {
	static final String TAG = CameraVideoInsight.class.getSimpleName();
	
	public static final String CAMERA_VIDEO_INSIGHT = "Video Insight Server 4.3";
	/**
	 * The nocache value is a fixed part of the path, not a fresh number per request.
	 */
	final static String URL_PATH_IMAGE = "c.cam?cid=%1$d&nocache=1305216470825";
	final static int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraVideoInsight(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(4, 2);
	}

	List<Header> m_headers;
	long m_lCid;
	String _strDocRootPrefix;
	
	/**
	 * Synchronized so that concurrent callers share one login instead of each running it. Returns
	 * null on any failure and leaves m_headers null, so the next call starts over.
	 */
	synchronized List<Header> getHeaders() {
		if (m_headers == null) {
			try {
				// Redirects are turned off so that Location headers can be read from the
				// responses. The finally block turns them back on at every exit, including the
				// early returns.
				WebCamUtils.setAllowRedirect(false);
				if (_strDocRootPrefix == null) {
					List<Header> headers = new ArrayList<Header>();
					// The document root is found from the server root in one of four ways: a
					// redirect's Location, a page with a meta http-equiv tag, probing
					// /videoinsight4/ for a login page, or falling back to /.
					String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot, null, null, null, 15000, headers);
					String strLocation = WebCamUtils.getHeaderValue(headers, "Location");
					if (strLocation != null) {
						if (!strLocation.endsWith("/")) {
							strLocation = strLocation + "/";
						}
						_strDocRootPrefix = strLocation;
					} else if (strHtml == null) {
						return null;
					} else if (strHtml.startsWith("<HEAD> <meta HTTP-EQUIV")) {
						int iStart = StringUtils.indexOf(strHtml, "://", 0, true);
						if (iStart < 0) {
							return null;
						}
						iStart = strHtml.indexOf("/", iStart);
						if (iStart < 0) {
							return null;
						}
						int iEnd = strHtml.indexOf("\"", iStart);
						_strDocRootPrefix = strHtml.substring(iStart, iEnd);
					} else if (strHtml.contains("meta http-equiv")) {
						_strDocRootPrefix = StringUtils.getValueBetween(strHtml, "=.", "\"") + "/";
					} else {
						strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/videoinsight4/", null, null, 15000);
						if (strHtml != null && strHtml.contains("Login")) {
							_strDocRootPrefix = "/videoinsight4/";
						} else {
							_strDocRootPrefix = "/";
						}
					}
				}

				List<Header> headers = new ArrayList<Header>();
				String strUrl = m_strUrlRoot + _strDocRootPrefix + "Login.aspx";
				List<Header> responseHeaders = new ArrayList<Header>();
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000, responseHeaders);
				String strCookieWc43 = WebCamUtils.getCookie(responseHeaders);
				if (strCookieWc43 == null) {
					return null;
				}
				headers.add(new BasicHeader("Cookie", strCookieWc43));
				headers.addAll(WebCamUtils.getFirefoxRequestHeader());

				String strCookie;
				boolean bLoginNecessary = true;
				String strLocation = WebCamUtils.getHeaderValue(responseHeaders, "Location");
				// Login is skipped only when Login.aspx redirects to default.aspx, where the
				// session cookie alone is enough.
				if (strLocation != null) {
					if (!strLocation.contains("Login.aspx")) {
						if (strLocation.contains("default.aspx")) {
							bLoginNecessary = false; // no login necessary
						}
					}
				}
				if (bLoginNecessary) {
					// The login form's hidden __VIEWSTATE and __EVENTVALIDATION values are scraped
					// from the page and posted back URL-encoded along with the user name and
					// password.
					int iStart = StringUtils.indexOf(strHtml, "id=\"__VIEWSTATE\" value=\"", 0, true);
					if (iStart < 0) {
						return null;
					}
					int iEnd = strHtml.indexOf("\"", iStart);
					String strViewState = strHtml.substring(iStart, iEnd);

					iStart = StringUtils.indexOf(strHtml, "id=\"__EVENTVALIDATION\" value=\"", iStart, true);
					if (iStart < 0) {
						return null;
					}
					iEnd = strHtml.indexOf("\"", iStart);
					String strEventValidation = strHtml.substring(iStart, iEnd);

					strUrl = m_strUrlRoot + _strDocRootPrefix + "login.aspx";
					String strPost = String.format("__VIEWSTATE=%1$s&__EVENTVALIDATION=%2$s&txtUserName=%3$s&txtPassword=%4$s&btnLogin=Login", EncodingUtils.urlEncode(strViewState), EncodingUtils.urlEncode(strEventValidation), EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()));
					responseHeaders = WebCamUtils.getHeaders(strUrl, null, null, headers, strPost);
					strCookie = WebCamUtils.getCookie(responseHeaders);
					if (strCookie == null) {
						return null;
					}
					strLocation = WebCamUtils.getHeaderValue(responseHeaders, "Location");
					if (strLocation == null) {
						return null;
					}
					// From now on both the session cookie from Login.aspx and the cookie from the
					// login POST are sent, replacing the first header list.
					strCookie = strCookieWc43 + "; " + strCookie;
					headers.clear();
					headers.add(new BasicHeader("Cookie", strCookie));
					headers.addAll(WebCamUtils.getFirefoxRequestHeader());
				}

				strUrl = m_strUrlRoot + _strDocRootPrefix + "default.aspx";
				strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000, null);
				int iStart = StringUtils.indexOf(strHtml, "\"CameraList\":\"", 0, true);
				if (iStart < 0) {
					return null;
				}
				int iEnd = strHtml.indexOf("\"", iStart);
				strHtml = strHtml.substring(iStart, iEnd);
				// CameraList is a comma-separated list of ids, picked by the one-based camera
				// instance with a default of 1. With "12,15,20" and instance 2, index 1 is chosen
				// and m_lCid becomes 15.
				String strCids[] = strHtml.split(",");
				int iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
				if (iCamInstance < 0 || iCamInstance >= strCids.length) {
					return null;
				}
				m_lCid = StringUtils.tolong(strCids[iCamInstance], -1);
				// A missing or non-positive id leaves m_headers null, so this call returns null
				// and the next call repeats the whole login.
				if (m_lCid > 0) {
					m_headers = headers;
				}
			} finally {
				WebCamUtils.setAllowRedirect(true);
			}
		}
		return m_headers;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		List<Header> headers = getHeaders();
		if (headers != null) {
			String strUrl = m_strUrlRoot + _strDocRootPrefix + String.format(URL_PATH_IMAGE, m_lCid);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, headers, null);
			// Dropping the cached headers makes the next getBitmap run the full login again.
			if (bitmap == null) {
				m_headers = null;
			}
		}
		return bitmap;
	}

}
