/*
 * Fetches a snapshot from a camera that needs a cookie login and a snapshot query string read from
 * an admin page. getBitmap logs in only while m_headers is null and keeps the cookie in m_headers
 * across calls. It sends that cookie with both the admin page request and the image download. When
 * a download or decode fails it clears the cookie, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraEtrovisionEv3000 extends CameraInterface.Stub {
	public static final String CAMERA_ETROVISION_EV3000 = "Etrovision EV3000";	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "Requires admin user account.";
		}
	}

	static final int CAPABILITIES = 1;

	/**
	 * Holds the single Cookie header from the last successful login; null means not logged in, and
	 * every later request in getBitmap sends it.
	 */
	List<Header> m_headers;

	public CameraEtrovisionEv3000(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean isVisible) {
		Bitmap output = null; 
		
		// log in once to obtain the session cookie
		if (m_headers == null) {			
			String strUrl = m_strUrlRoot+"/index.asp";
			// The form posts the URL-encoded credentials with a fixed admin session type and fixed
			// image-button click coordinates.
			String strPost = "user="+EncodingUtils.urlEncode(getUsername())+"&passwd="+EncodingUtils.urlEncode(getPassword())+"&s_type=admin&submitImage.x=31&submitImage.y=9";
			String strCookie = WebCamUtils.getCookieManual(strUrl, null, null, strPost);
			if (strCookie != null) {
				m_headers = new ArrayList<Header>();
				m_headers.add(new BasicHeader("Cookie", strCookie));
			}
		}
					
		// No cookie came back from the login, so there is nothing to fetch and null is returned.
		if (m_headers == null) {
			output = null;
		}
		else {
			String strPath = null;
			
			// the snapshot path is taken from the motion page
			String strUrl = m_strUrlRoot+"/admin/einput_motion.asp";
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15000, "type=refresh&");

			if (strHtml != null) {
				final String strBefore = "msnapshot.jpg?";
				int iStart = StringUtils.indexOf(strHtml, strBefore, 0, true);
				// A result of zero or less counts as not found; otherwise the path runs from
				// iStart up to the next double quote in the page.
				if (iStart > 0) {
					int iEnd = strHtml.indexOf('"', iStart);
					strPath = strHtml.substring(iStart, iEnd);					
				}					
			}
			
			if (strPath == null) {
				output = null;
			}
			else {
				if (strHtml != null) {
					strUrl = m_strUrlRoot+"/msnapshot.jpg?"+strPath;
					int iScaleDown = getScaleState().getScaleDown(isVisible);
					final Ptr<Integer> pResultLength = new Ptr<Integer>();
					byte baBuf[] = WebCamUtils.loadWebCamBinary(strUrl, getUsername(), getPassword(), m_headers, pResultLength);
					if (baBuf != null) {
						byte baBufBackingArray[] = ResourceUtils.getBaBufBackingArray(ResourceUtils.getBaBuf());
						// pResultLength holds the number of downloaded bytes, so the marker lands
						// right after them; for 1000 bytes it fills indexes 1000 and 1001.
						int iLength = pResultLength.get();

						// append a JPEG end-of-image marker to the downloaded data
						baBufBackingArray[iLength++] = (byte)0xFF;
						baBufBackingArray[iLength++] = (byte)0xD9;						
		
						output = WebCamUtils.decodeBitmapFromBuf(baBufBackingArray, iScaleDown);
					}
				}
				
				// force a new login next time
				if (output == null) {
					// Only a failed download or decode clears the cookie; a page without the
					// snapshot path returns null but keeps the session.
					m_headers = null;
				}
			}			
		}
		
		return output;
	}
}
