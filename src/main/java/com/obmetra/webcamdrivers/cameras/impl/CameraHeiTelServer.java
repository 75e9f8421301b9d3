/*
 * Drives a video server over HTTP with a session cookie. getHeaders logs in by posting the
 * credentials to /dologin, keeps the first Set-Cookie value in a static map keyed by URL root, and
 * wraps it in a per-instance Cookie header list. getBitmap, gotoPreset and the pan methods send
 * that list with each request. A failed image fetch clears both the map entry and the list, so the
 * next call logs in again. The map and the list are changed only while holding the class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraHeiTelServer extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "HeiTel Server";

	static final int CAPABILITIES = 29;

	static final String URL_PATH_IMAGE = "/webclisession/image_req0?camera=%1$s";

	/**
	 * Shared by every instance, so cameras with the same URL root reuse one login. An entry stays
	 * until an image fetch that uses it fails.
	 */
	static HashMap<String, String> g_hostToCookie = new HashMap<String, String>();

	List<Header> m_headers;

	// ////////////////////////////////////////////////////////////////////////
	// //
	// Camera implementation //
	// //
	// ////////////////////////////////////////////////////////////////////////
	public CameraHeiTelServer(CameraProviderInterface cp, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns null when the login gave no usable cookie. getBitmap and gotoPreset treat that as
	 * failure and send no request.
	 */
	List<Header> getHeaders() {
		synchronized (CameraHeiTelServer.class) {
			if (m_headers == null) {
				String strCookie = g_hostToCookie.get(m_strUrlRoot);

				if (strCookie == null) {
					List<Header> tempheaders = new ArrayList<Header>();

					String strUrl = m_strUrlRoot + "/dologin";
					String strPost = "username=" + EncodingUtils.urlEncode(getUsername())
							+ "&password=" + EncodingUtils.urlEncode(getPassword()) + "&submit=Login";
					WebCamUtils.postWebCamTextManual(strUrl, null, null, null,
							15000, strPost, tempheaders);

					// Only the first Set-Cookie header is used. The break stops the scan even when
					// nothing was cached from that header.
					for (Header h : tempheaders) {
						// Set-Cookie: name=value; expires=...; path=/
						if ("Set-Cookie".equals(h.getName())) {
							String value = h.getValue();
							int iEndIndex = value.indexOf(';');
							// Only the name=value part before the first ';' is kept, or the whole
							// value when it has no ';'; a leading ';' caches nothing.
							if (iEndIndex < 0)
								iEndIndex = value.length();
							if (iEndIndex > 0) {
								// For "SID=ab12; path=/" the ';' is at index 8, so "SID=ab12" is
								// cached.
								strCookie = value.substring(0, iEndIndex);
								g_hostToCookie.put(m_strUrlRoot, strCookie);
							}
							break;
						}
					}
				}

				// Built once per instance and reused until an image fails; without a cookie the
				// next request logs in again.
				if (strCookie != null) {
					m_headers = new ArrayList<Header>();
					m_headers.add(new BasicHeader("Cookie", strCookie));
				}
			}
		}

		return m_headers;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bMax) {
		if (getHeaders() == null) {
			return null;
		}

		// The camera instance fills the query, so instance "0" requests
		// /webclisession/image_req0?camera=0.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE,
				getCamInstance());
		int iScaleDown = getScaleState().getScaleDown(bMax);

		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
				getPassword(), iScaleDown, null,
				getHeaders(), null);

		if (bmp == null) {
			// Dropping the shared entry and this instance's headers makes the next request log in
			// again.
			synchronized (CameraHeiTelServer.class) {
				g_hostToCookie.remove(m_strUrlRoot); // remove the cookie
				m_headers = null;
			}
		}

		return bmp;
	}

	@Override
	public boolean gotoPreset(int preset) {
		if (getHeaders() == null) {
			return false;
		}

		// The preset number goes straight into the query. For example, preset 3 on instance 0 ends
		// in camera=0&function=gotopresetno&state=&presetno=3. Any non-null reply counts as
		// success.
		String strUrl = m_strUrlRoot
				+ "/webclisession/ptz_req0?camera="
				+ getCamInstance()
				+ "&function=gotopresetno&state=&presetno=" + preset;

		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), getHeaders(), 15000);
		boolean bRet = str != null;

		return bRet;
	}

	// To move the camera Left, Right, Up, Down, etc.(GET):
	//
	// http://server_url/webclisession/ptz_req0?camera=0&function=left&state=on&presetno=-1
	// state=on/off
	// function=left/right/up/down/halt
	// presetno=-1
	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Directions other than the four listed leave strUrl null, so nothing is sent and false is
		// returned.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=left&state=on&presetno=-1";
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=right&state=on&presetno=-1";
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=up&state=on&presetno=-1";
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=down&state=on&presetno=-1";
			break;
		}

		boolean bRet = false;

		if (strUrl != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives the
			// outcome. An unlisted direction skips both calls.
			downCmdStart();
			strUrl = String.format(strUrl, getCamInstance());

			String str = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), getHeaders(),
					15000);
			bRet = str != null;
			downCmdEnd(bRet);
		}

		return bRet;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strUrl = null;
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=left&state=off&presetno=-1";
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=right&state=off&presetno=-1";
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=up&state=off&presetno=-1";
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ "/webclisession/ptz_req0?camera=%1$s&function=down&state=off&presetno=-1";
			break;
		}

		boolean bRet = false;

		if (strUrl != null) {
			// upCmdStart(200) runs before the stop request is sent. There is no closing call here,
			// unlike in panKeyDown.
			upCmdStart(200);
			strUrl = String.format(strUrl, getCamInstance());

			String str = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), getHeaders(),
					15000);
			bRet = str != null;
		}

		return bRet;
	}


	// ////////////////////////////////////////////////////////////////////////
	// //
	// Provider implementation //
	// //
	// ////////////////////////////////////////////////////////////////////////
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
