/*
 * Fetches live snapshots from a web DVR that serves one channel per login session. getBitmap
 * resolves the real URL root, then under a class-wide lock gets a session THREAD_ID from
 * getThreadId, selects this instance's channel with showch.set if it differs from the last one
 * chosen, and loads the image from URL_PATH_IMAGE. The static maps, keyed by the configured URL
 * root, let every instance pointing at the same DVR share one session and one selected channel.
 * Any failure calls lostFocus, which may drop the session and always forces the channel to be
 * selected again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HmacUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraGeDvr extends CameraInterface.Stub {
	public static final String CAMERA_GE_TVR30 = "GE TVR30";
	public static final String CAMERA_OPTIVIEW_DVRMINIH4 = "Optiview DVRMINIH4";
	public static final String CAMERA_SCD_DVR4050N = "SCD DVR4050N";
	
	public static final String CAMERA_UTC_TVR30 = "UTC TVR30";
	public static final String CAMERA_SUPERCIRCUITS_16DVR = "SuperCircuits 16CH DVR";
	public static final String CAMERA_SPECO_T_SERIES = "Speco Tech TH/TL DVR";
	public static final String CAMERA_ARM_H264_LITE_DVR = "Arm H.264 Lite DVR";
	public static final String CAMERA_SCD_DVR1650N = "SCD DVR1650N";
	
	static final String URL_PATH_IMAGE = "/ivop.get?action=live&THREAD_ID=";
	
	// Login: the root page holds a shared key ("key="), which is sent to
	// /mlogin.get together with the HMAC-MD5 of the password.
	// The reply html contains the THREAD_ID used for /ivop.get?action=live&THREAD_ID=x
	
	static final int CAPABILITIES = 17;
	
	// URL root after following any HTTP 302 redirect
	String _strRealUrlRoot;
	/**
	 * Channel last selected with showch.set for each URL root; a missing entry makes the next
	 * getBitmap select the channel again.
	 */
	static HashMap<String, String> g_lastCamInstance;
	/**
	 * Session id from mlogin.get for each URL root, reused until lostFocus learns the DVR dropped
	 * it.
	 */
	static HashMap<String, String> g_lastThreadId;
	
	public CameraGeDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		if(g_lastCamInstance == null) {
			g_lastCamInstance = new HashMap<String, String>();
			g_lastThreadId = new HashMap<String, String>();
		}
		// A new instance may want another channel than the one last selected, so the next frame
		// must select it again.
		g_lastCamInstance.remove(m_strUrlRoot);
	}
	
	/**
	 * Returns the cached session id, or logs in to get one; on any failed step it returns null and
	 * caches nothing, so the next call tries again.
	 */
	String getThreadId() {
		String strThreadId = g_lastThreadId.get(m_strUrlRoot);
		if(strThreadId == null) {
			List<Header> headers = new ArrayList<Header>();
        	headers.add( new BasicHeader( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3" ) );

			String strUrl = _strRealUrlRoot + "/";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15 * 1000);
			if(strHtml != null) {
				int iStart = strHtml.indexOf("key=");
				// A match at index 0 counts as missing, just like -1.
				if(iStart <= 0) {
					strThreadId = null;
				}
				else {
					iStart += "key=".length();
					int iEnd = strHtml.indexOf('"', iStart);
					// The key ends at the next double quote, so the text key=ab12" gives ab12.
					String strSharedKey = strHtml.substring(iStart, iEnd);
					
					String hmacMd5Password = HmacUtils.generateHmacMd5ForPassword(strSharedKey, getPassword());
					
					strUrl = _strRealUrlRoot + "/mlogin.get?account=" + getUsername() + 
							          "&passwd=" + hmacMd5Password +
							          "&key=" + strSharedKey + "&Submit=Login";
					
					strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15 * 1000);
					iStart = (strHtml == null) ? -1 : strHtml.indexOf("id=");
					if(iStart <= 0) {
						strThreadId = null;
					}
					else {
						iStart += "id=".length();
						// The id ends at the next '&', so id=42&x gives 42.
						iEnd = strHtml.indexOf('&', iStart);
						strThreadId = strHtml.substring(iStart, iEnd);
						
						g_lastThreadId.put(m_strUrlRoot, strThreadId);
					}
				}
			}
		}
		return strThreadId;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// Resolved once per instance; if it stays null, the next call tries again.
		if(_strRealUrlRoot == null) {
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		}

		if(_strRealUrlRoot == null) {
			// redirect could not be resolved
		}
		else {
			// The session and its selected channel are shared by every instance on the same DVR,
			// so selecting a channel and fetching the image must not interleave with another
			// instance doing the same.
			synchronized (CameraGeDvr.class) {
				String strThreadId = getThreadId();
				if(strThreadId == null) {
					return null;
				}

				String camInstance = getCamInstance();
				String lastCamInstance = g_lastCamInstance.get(m_strUrlRoot);
				// The image URL carries no channel, only the session id, so the session's channel
				// must be set before the fetch.
				if(lastCamInstance == null || !lastCamInstance.equals(camInstance)) {
					String strUrlChangeCam = _strRealUrlRoot + "/showch.set?channel=" + camInstance + "&THREAD_ID=" + strThreadId;

					String strHtmlChangeCam = WebCamUtils.loadWebCamTextManual(strUrlChangeCam, getUsername(), getPassword(), 15000 /* timeout */);
					if(strHtmlChangeCam == null) {
						lostFocus();
						return null;
					}

					g_lastCamInstance.put(m_strUrlRoot, camInstance);
				}

				String strUrlSmallImage = _strRealUrlRoot + URL_PATH_IMAGE + strThreadId;

				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
			}

			if(output == null) {
				// could be our cam instance changed or our id was kicked
				lostFocus();
			}
		}
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Lets a logout or channel reset finish without interleaving with a getBitmap in progress.
		synchronized (CameraGeDvr.class) {
			// if we had any thread id, then invalidate it if response from cam
			// indicates so
			String strThreadId = g_lastThreadId.get(m_strUrlRoot);
			if(strThreadId != null) {
				String strUrl = _strRealUrlRoot + "/Forcekick.set?ITSELF=1&THREAD_ID=" + strThreadId + "&Logout=Logout";

				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
				// The id is forgotten only when the reply shows the session is gone; otherwise
				// getThreadId keeps reusing it.
				if(strHtml != null && (strHtml.contains("Disconnected") || strHtml.contains("Authentication Error"))) {
					g_lastThreadId.remove(m_strUrlRoot);
				}
			}
			g_lastCamInstance.remove(m_strUrlRoot);
		}
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Must enable Dual Streaming mode in DVR settings.";
		}
	}
}
