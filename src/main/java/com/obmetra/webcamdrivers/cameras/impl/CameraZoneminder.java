/*
 * Drives a camera served by a video server over HTTP. A login request yields a session token and
 * cookie, which are stored in a HostInfo keyed by the URL root, and every image and control call
 * goes through getAuthKey first. When the view is visible, getBitmap keeps one MJPEG connection
 * open in _is and _s and reads one frame per call. When the view is not visible, it closes that
 * connection and fetches a single still image per call. Pan, zoom and preset commands are GET
 * requests that count as failed when the reply is null or contains "Error".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraZoneminder extends CameraInterface.Stub {

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		/**
		 * The value the user types into the channel field is what getCamInstance returns, and it
		 * is sent as mid, monitor or id in every URL below.
		 */
		@Override public String getComment() {
			return "Enter camera 'mid' into Ch.# field.";
		}
	}
	
	public final static String CAMERA_MAKE_MODEL ="Zoneminder Camera Server";
	/**
	 * Placeholders are %1$s for the monitor, then either %2$s and %3$s for user and password, or
	 * %2$s for the session token. The prefix _strBitmapPrefix is prepended when the URL is built.
	 */
	final static String URL_PATH_MJPEG = "/nph-zms?mode=jpeg&monitor=%1$s&user=%2$s&pass=%3$s";
	final static String URL_PATH_MJPEG_AUTH = "/nph-zms?mode=jpeg&monitor=%1$s&auth=%2$s";
	final static String URL_PATH_IMAGE = "/nph-zms?mode=single&monitor=%1$s&user=%2$s&pass=%3$s";
	final static String URL_PATH_IMAGE_AUTH = "/nph-zms?mode=single&monitor=%1$s&auth=%2$s";

	final static int CAPABILITIES = 287;
	
	/**
	 * Fallback frame separator passed to getEndMarkerFromHeaders when the stream headers give no
	 * boundary of their own.
	 */
	static final byte[] END_MARKER = "Zone".getBytes();
	
	String _strBitmapPrefix;
	byte[] endMarker;
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	public CameraZoneminder(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		
		String strMakeModel = getProvider().getCameraMakeModel();
		// Only the exact make/model string CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO selects "/cgi-zm";
		// every other provider uses "/cgi-bin". This prefix applies to image URLs only, while
		// control URLs use hostInfo._miscString.
		_strBitmapPrefix = CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO.equals(strMakeModel) ? "/cgi-zm" : "/cgi-bin";
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	public final static String CAMERA_ZONEMINDER_ARCH_LINUX_DISTRO = "Zoneminder Distro Arch Linux";
	
    /**
     * Logs in only while _strSessionKey is null, so a failed login is retried on every later call.
     * The work runs under the HostInfo lock, so concurrent cameras on the same root do not log in
     * twice.
     */
    HostInfo getAuthKey() {
    	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	
    	synchronized(hostInfo) {
	    	if (hostInfo._strSessionKey == null) {
	    		try {
		    		// Redirects are turned off so the login's reply headers, including any cookie,
		    		// reach responseHeaders; the finally block turns them back on even if a
		    		// request throws.
		    		WebCamUtils.setAllowRedirect(false);
		    		List<Header> responseHeaders = new ArrayList<Header>();
		    		// _miscString records which path prefix answered the login. The control
		    		// commands reuse it: "/zm" if the first attempt succeeds, or "" after the
		    		// fallback.
		    		hostInfo._miscString = "/zm";
			    	String strUrl = m_strUrlRoot + String.format("/zm/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login",
			    			getCamInstance(),
			    			getUsername(),
			    			getPassword());
			    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, responseHeaders);
			    	
			    	// A null reply or a 302 page means the "/zm" path is absent, so the headers
			    	// from the first attempt are dropped before retrying at the root.
			    	if (strHtml == null || strHtml.contains("<title>302")) {
			    		responseHeaders.clear();
			    		hostInfo._miscString = "";
			    		strUrl = m_strUrlRoot + String.format("/index.php?view=watch&mid=%1$s&username=%2$s&password=%3$s&action=login",
			    				getCamInstance(),
				    			getUsername(),
				    			getPassword());
				    	strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, responseHeaders);
			    	}
			    	
			    	if (strHtml != null) {
			    		String strAuthState = "auth=";
			    		
			    		int iState = strHtml.indexOf(strAuthState);
			    		// A match at index 0 is ignored, and the token must be non-empty and end
			    		// at a "&". For example, "...?auth=ab12&x" stores "ab12".
			    		if (iState > 0) {
			    			iState += strAuthState.length();
			    			int iStateEnd = strHtml.indexOf("&", iState);
			    			if (iStateEnd > iState) {
			    				hostInfo._strSessionKey = strHtml.substring(iState, iStateEnd);
			    			}
			    		}
			    		
			    		// The cookie is stored only if one was returned; otherwise _headers keeps
			    		// its earlier value.
			    		String strCookie = WebCamUtils.getCookie(responseHeaders);
			    		if (strCookie != null) {
			    			hostInfo._headers = new ArrayList<Header>();
			    			hostInfo._headers.add(new BasicHeader("Cookie", strCookie));
			    		}
			    	}
	    		} finally {
	    			WebCamUtils.setAllowRedirect(true);
	    		}
	    	}
        }
    	return hostInfo;
    }
    
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		
	    HostInfo hostInfo = getAuthKey();    	

		// The hidden path first closes any open stream, then requests one JPEG per call. It uses
		// the token when one exists and falls back to user and password otherwise.
		if (bIsVisible == false) {
			lostFocus();
			
			String strUrl;
			if (hostInfo._strSessionKey == null) {
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE,
						getCamInstance(),
						getUsername(),
						getPassword());
			} else {
				strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_IMAGE_AUTH,
						getCamInstance(),
						hostInfo._strSessionKey);
			}
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			// An interrupted thread's null result is not counted as a server failure. Only real
			// failures clear the host info, and they do so under its lock.
			if (bitmap == null && Thread.currentThread().isInterrupted() == false) {
				synchronized(hostInfo) {
					HostInfo.clear(m_strUrlRoot);
				}
			}
		} else {
			// The stream is opened only when none is held. A connection failure is logged and
			// leaves _is null, which skips the read and falls through to the clear below.
			if (_is == null) {
				String strUrl;
				if (hostInfo._strSessionKey == null) {
					strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG,
							getCamInstance(),
							getUsername(),
							getPassword());
				} else {
					strUrl = m_strUrlRoot + String.format(_strBitmapPrefix + URL_PATH_MJPEG_AUTH,
							getCamInstance(),
							hostInfo._strSessionKey);
				}

				try {
					_s = WebCamUtils.createSocketResponse(strUrl, 
							getUsername(), 
							getPassword(), 
							null,
							WebCamUtils.READ_TIMEOUT,
							null,
							true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
					bitmap = null;
				}
				
				// Any failed or interrupted read closes the stream so the next visible call
				// reconnects instead of reading from a broken position.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			if (bitmap == null && Thread.currentThread().isInterrupted() == false) {
				synchronized(hostInfo) {
					HostInfo.clear(m_strUrlRoot);
				}
			}
		}
		
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// The stream is closed before the socket response, and both fields are nulled so getBitmap
		// knows to reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
	    HostInfo hostInfo = getAuthKey();
	    
		// The control URL uses the login prefix, not _strBitmapPrefix, and sends the login cookie,
		// if any, as headers.
		String strUrl = m_strUrlRoot + hostInfo._miscString
				+ String.format("/?view=request&request=control&id=%1$s&control=presetHome", getCamInstance());
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
		
		return strHtml != null && strHtml.contains("Error") == false;
	}
	
	@Override public boolean gotoPreset(int iPreset) {
	    HostInfo hostInfo = getAuthKey();
	    String strUrl = m_strUrlRoot + hostInfo._miscString
				+ String.format("/?view=request&request=control&id=%1$s&control=presetGoto&preset=" + iPreset, getCamInstance());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
		return strHtml != null && strHtml.contains("Error") == false;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
	    HostInfo hostInfo = getAuthKey();
	    
		String strFormat = null;
		// Any direction other than the four listed leaves strFormat null. In that case no request
		// is sent, downCmdStart/downCmdEnd are skipped, and false is returned.
		switch (dir) {
			case Left: {
				strFormat = m_strUrlRoot + hostInfo._miscString
						+ "/?view=request&request=control&id=%1$s&control=moveConLeft&yge=75&user=%2$s&pass=%3$s";
				break;
			}
			case Right: {
				strFormat = m_strUrlRoot + hostInfo._miscString
						+ "/?view=request&request=control&id=%1$s&control=moveConRight&yge=75&user=%2$s&pass=%3$s";
				break;
			}
			case Up: {
				strFormat = m_strUrlRoot + hostInfo._miscString
						+ "/?view=request&request=control&id=%1$s&control=moveConUp&yge=75&user=%2$s&pass=%3$s";
				break;
			}
			case Down: {
				strFormat = m_strUrlRoot + hostInfo._miscString
						+ "/?view=request&request=control&id=%1$s&control=moveConDown&yge=75&user=%2$s&pass=%3$s";
				break;
			}
		}
		
		if (strFormat != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, and the outcome is reported
			// to downCmdEnd.
			downCmdStart();
			
			String strUrl = String.format(strFormat, getCamInstance(), getUsername(), getPassword());
			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
			
			if (strHtml != null && strHtml.contains("Error") == false) {
				bSuccess = true;
			}
			
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection dir) {
		// upCmdStart(200) runs before the login check and the request.
		upCmdStart(200);

		HostInfo hostInfo = getAuthKey();
	    String strUrl = m_strUrlRoot + hostInfo._miscString
				+ String.format("/?view=request&request=control&id=%1$s&control=moveStop&yge=75&user=%2$s&pass=%3$s",
						getCamInstance(),
						getUsername(),
						getPassword());
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
		
		// Unlike the other commands, any non-null reply counts as success, even one that contains
		// "Error".
		boolean bSuccess = (strHtml != null);
		return bSuccess;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
	    HostInfo hostInfo = getAuthKey();
	    
		String strFormat = null;
		// IN sends zoomConTele and OUT sends zoomConWide. Unlike panKeyDown, this method does no
		// down-command bracketing.
		switch (dir) {
			case IN: {
				strFormat = m_strUrlRoot + hostInfo._miscString
						+ "/?view=request&request=control&id=%1$s&control=zoomConTele&yge=75&user=%2$s&pass=%3$s";
				break;
			}
			case OUT: {
				strFormat = m_strUrlRoot + hostInfo._miscString
						+ "/?view=request&request=control&id=%1$s&control=zoomConWide&yge=75&user=%2$s&pass=%3$s";
				break;
			}
		}
		
		if (strFormat != null) {
			String strUrl = String.format(strFormat, getCamInstance(), getUsername(), getPassword());
			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000, null);
			
			if (strHtml != null && strHtml.contains("Error") == false) {
				bSuccess = true;
			}
		}
		
		return bSuccess;
	}
}
