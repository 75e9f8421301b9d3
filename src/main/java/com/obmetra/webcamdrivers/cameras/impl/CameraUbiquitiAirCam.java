/*
 * Loads snapshots from a camera that needs a cookie-based form login. getHeaders logs in once and
 * caches the cookie header, and getBitmap sends that header with every snapshot request. A failed
 * snapshot clears the cache so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraUbiquitiAirCam extends CameraInterface.Stub {
	public static final String CAMERA_UBIQUITI_AIRCAM = "Ubiquiti AirCam";
	
	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	static final int CAPABILITIES = 1;
	
	/**
	 * Holds the cookie header from the last successful login. It is null before any login succeeds
	 * and after a failed frame.
	 */
	List<Header> m_headers;
	
	public CameraUbiquitiAirCam(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public List<Header> getHeaders() {
		if(m_headers == null) {
			try {
				// Redirects are turned off so the 302 that follows a good login stays visible in
				// getLastUrlResponse. The finally block turns them back on even if a call throws.
				WebCamUtils.setAllowRedirect(false);
				String strUrl = m_strUrlRoot + "/login.cgi";
				
				String strHtml = WebCamUtils.getCookieManual(strUrl, null, null, null);
				
				if(strHtml != null) {
					List<Header> headers = new ArrayList<Header>();
					headers.add(new BasicHeader("Cookie", strHtml));
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("uri", URL_PATH_IMAGE);
					map.put("username", getUsername());
					map.put("password", getPassword());
					map.put("Submit", "Login");
					//login needs a multipart post
					strHtml = WebCamUtils.postWebCamTextManualMultipartFormData(strUrl, null, null, map, headers, 15000);
					// A reply containing "Invalid credentials" has the last response overwritten
					// with status 401, so it reads as an authentication failure. Otherwise only a
					// 302 counts as success and stores the headers. Any other status leaves
					// m_headers null, so getBitmap returns null and the login is retried on the
					// next call.
					if(strHtml != null && strHtml.contains("Invalid credentials")) {
						//app thinks we have valid credentials.  patch result so we get a 401
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						
					}
					
					else if(WebCamUtils.getLastUrlResponse().getStatusCode() == 302) {
						//got through
						m_headers = headers;
					}
				}
			}
			
			finally {
				//always reset redirect flag
				WebCamUtils.setAllowRedirect(true);
			}
		}
		
		return m_headers;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap;
		List<Header> headers = getHeaders();
		if(headers == null)
			bitmap = null;
		else {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers, null);
			if(bitmap == null)
				m_headers = null;
		}
		
		return bitmap;

	}


	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);

		}

	}
}
