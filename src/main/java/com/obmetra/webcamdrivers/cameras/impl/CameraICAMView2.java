/*
 * Drives an ICAMView camera through its pda.cgi pages. getHeaders logs in once by requesting the
 * select page with a user/password query and caches any returned cookie as a header list.
 * getBitmap, panKeyDown and gotoPreset build their URLs from that same query, m_strKey, plus the
 * camera instance. m_strKey is only filled by getHeaders, so the pan and preset URLs rely on
 * getHeaders or getBitmap having run first. m_headers doubles as login state: getBitmap resets it
 * to null after a failed fetch so that the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraICAMView2 extends CameraInterface.Stub {
    public static final String			CAMERA_ICAMVIEW2="ICAMView (2)";

    /**
     * Cached request headers holding the session cookie. Null means no login yet or a failed last
     * image fetch; an empty list means login ran but returned no cookie.
     */
    List<Header>			m_headers;
	/**
	 * Credential query fragment with URL-encoded values, built once and then reused in every
	 * request URL.
	 */
	String					m_strKey;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
	    @Override public String getComment() {
	    	return "Must upgrade to firmware CV91.7B06 or CV73.7A02 or newer.";
	    }

	}    

	
	/**
	 * %1$s takes m_strKey and %2$s the camera instance.
	 */
	static final String			URL_PATH_IMAGE="/pda.cgi?%1$s&page=image&cam=%2$s";

    static final int			CAPABILITIES=29;

			
	public CameraICAMView2(
			CameraProviderInterface	provider,
			String					strUrlRoot,
			String 					strUsername,
			String 					strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// logs in with the credentials and keeps the session cookie for later requests
	public List<Header> getHeaders() {
		if (m_headers == null) {
			if (m_strKey == null) {
				String strUsername=getUsername();
				// A null or empty username sends both fields empty, and the password is then not
				// read at all.
				if (strUsername == null || strUsername.length() == 0)
					m_strKey="user=&password=";
				else
					m_strKey="user="+EncodingUtils.urlEncode(strUsername)+"&password="+EncodingUtils.urlEncode(getPassword());
			}
			
			// Login goes through the select page, and only the cookie from that response is kept.
			String strUrlRedirect=m_strUrlRoot+"/pda.cgi?page=select&"+m_strKey+"&submit=Apply";
			String strCookie=WebCamUtils.getCookieManual(strUrlRedirect, null, null, null);
			m_headers=new ArrayList<>();
			// With no cookie the list stays empty but non-null, so no new login is tried until an
			// image fetch fails.
			if (strCookie != null)
				m_headers.add(new BasicHeader("Cookie", strCookie));
		}
		return m_headers;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp=null;
		List<Header> headers=getHeaders();
		if (headers == null)
			bmp=null;
		else {
			// For example, with m_strKey "user=a&password=b" and instance 1 the path is
			// /pda.cgi?user=a&password=b&page=image&cam=1.
			String strUrlImage=m_strUrlRoot+String.format(URL_PATH_IMAGE, m_strKey, getCamInstance());

			int iScaleDown=getScaleState().getScaleDown(bIsVisible);
			// Fetches are serialized across all instances of this class, and each fetch is tried
			// up to five times until a bitmap comes back.
			synchronized (CameraICAMView2.class) {
				for (int i=0; i < 5; i++) {
					bmp=WebCamUtils.loadWebCamBitmapManual(strUrlImage, null, null, iScaleDown, null, m_headers, null);
					if (bmp != null) {
						break;
					}
				}
			}
			// force a new login on the next request
			if (bmp == null)
				m_headers=null;
		}
		return bmp;
	}

	@Override public boolean gotoPreset(int iParam) {
		// Sends m_strKey in the query and also passes username and password to the loader, with a
		// 15-second timeout; any non-null reply counts as success.
		String strUrl=m_strUrlRoot+String.format("/run_hotspot.cgi?%1$s&cam=%2$s&target=%3$d",
				m_strKey,
				getCamInstance(),
				iParam);
		String strSuccess=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strSuccess != null);
	}

	@Override public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess=false;
		String strUrl=null;
		// Commands 1 to 4 stand for up, down, left and right; any other direction leaves the URL
		// null and returns false.
		switch (dir) {
		case Left: strUrl=m_strUrlRoot+
						String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=3",
							m_strKey,
							getCamInstance());
			break;
		case Right: strUrl=m_strUrlRoot+
				String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=4",
						m_strKey,
						getCamInstance());
			break;
		case Up: strUrl=m_strUrlRoot+
				String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=1",
						m_strKey,
						getCamInstance());
			break;
		case Down: strUrl=m_strUrlRoot+
				String.format("/pda.cgi?%1$s&page=execute&cam=%2$s&command=2",
						m_strKey,
						getCamInstance());
			break;
		}

		if (strUrl != null) {
			// Sends the cached cookie headers; the reply only matters for being non-null.
			String strSuccess=WebCamUtils.loadWebCamTextManual(strUrl, null, null, m_headers, 15000);
			bSuccess=(strSuccess != null);
		}
		return bSuccess;
	}
	

}
