/*
 * Logs in to an ICAMView-style DVR with a form post and sends the resulting cookie header with
 * each snapshot request. getHeaders posts once and caches the header list in m_headers. getBitmap
 * clears that list after a failed fetch, so the next call logs in again. panKeyDown sends
 * m_headers as-is, which is null until a frame has been requested.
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

public class CameraIGuardICAMView extends CameraInterface.Stub {
	public static final String CAMERA_ICAMVIEW = "ICAMView";
	public static final String CAMERA_IGUARD_270E = "IGuard 270E";
	public static final String CAMERA_IGUARD_380E = "IGuard 380E";
	public static final String CAMERA_LOREX_IPSC = "Lorex IPSC Series";

	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	/**
	 * Null means not logged in yet. An empty list means the login returned no cookie; that empty
	 * list is cached too, so login is retried only after getBitmap fails.
	 */
	List<Header> m_headers;
	
	static final int CAPABILITIES = 25;
	static final String URL_PATH_IMAGE = "/showimg_pda.cgi?cam=%1$s";
	
	public CameraIGuardICAMView(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// logs in once and caches the session cookie header
	public List<Header> getHeaders(){
		if (m_headers == null){
			String strUrl = m_strUrlRoot + "/login.cgi";
			// %24 is an encoded '$' in the form field names. Username and password are URL-encoded
			// form values.
			String strPost = "%24login_un=" + EncodingUtils.urlEncode(getUsername()) + "&%24login_pw=" + EncodingUtils.urlEncode(getPassword()) + "&submit=Apply";
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, strPost);
			
			m_headers = new ArrayList<Header>();
			if (strCookie != null){				
				// The marker "; cookie=login" is appended after the server's cookie.
				m_headers.add(new BasicHeader("Cookie", strCookie + "; cookie=login"));
			}
		}
		
		return m_headers;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		try{
			// HTTP 1.1 applies to this thread only and is restored to 1.0 in finally.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			
			List<Header> headers = getHeaders(); 
			
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			String strUsername = getUsername();
			if (strUsername != null && strUsername.trim().length() == 0){
				strUsername = null;
			}
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers);
			// A failed frame discards the cached login, forcing a fresh login post on the next
			// call.
			if (output == null){
				m_headers = null;
			}
			
			return output;
		} finally{
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
	}

	@Override
	public boolean panKeyDown(PanDirection pan){
		
		boolean output = false;
		String strUrl = null;
		// Commands 1–4 map to up, down, left and right. Other directions send nothing. Any
		// non-null response counts as success.
		switch (pan){
		case Left:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=3", getCamInstance());
			break;
		case Right:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=4", getCamInstance());
			break;
		case Up:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=1", getCamInstance());
			break;
		case Down:
			strUrl = m_strUrlRoot + String.format("/pda.cgi?page=execute&cam=%1$s&command=2", getCamInstance());
			break;
		}
		
		if (strUrl != null){
			final int timeout = 15000;
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), m_headers, timeout);
			output = text != null;
		}
		
		return output;
	}

}
