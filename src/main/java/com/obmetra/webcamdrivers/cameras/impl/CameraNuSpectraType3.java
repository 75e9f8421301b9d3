/*
 * Fetches images from a camera that needs a session opened in two steps before any image request.
 * getSessionId first reads the per-instance video page to pull out the version, doc and optional
 * expires values. It then calls the session endpoint with them and caches the returned id.
 * getBitmap builds the image URL from that id and the doc value taken from the page, not from the
 * instance number. A failed image fetch clears the cached id, so the next call repeats both steps
 * and refreshes all four fields.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraNuSpectraType3 extends CameraInterface.Stub {

	public static final String CAMERA_NUSPECTRA_TYPE3 = "NuSpectra Type 3"; 
	static final int CAPABILITIES = 17; 
	static final String URL_PATH_IMAGE = "/vid.cgi?id=%1$s&doc=%2$s&nc=0";

	static final String TAG = CameraNuSpectraType3.class.getSimpleName();
	
	String _strSessionId;
	/**
	 * Filled by getSessionId from the video page; getBitmap reads _strDoc only after a non-null
	 * session id has been obtained.
	 */
	String _strDoc;
	/**
	 * When present it holds the whole "expires=...&" query fragment, so it can be spliced into the
	 * session URL unchanged.
	 */
	String _strExpires; // empty when the page has no expires value
	String _strVersion;
	
	public CameraNuSpectraType3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	// /8/video.html
	//->
	// content has lines like these:
	//<param name="archive" value="7ds_4.40F230.jar">
	//<param name="doc" value="8">
	//<param name="expires" value="2128446068">
	
	// /ses.cgi?doc=8&cmd=open&copyright=nuspectra&version=...&expires=2128446068&kind=vid&applet=com.nuspectra.viewer.NuSiteProxyViewer
	// Returns:
	// id=JSRPEMY2SDE7N1353805466
	// version=7ds_4.40F230
	// images=480
	// data0=640x480
	// params0=60
	// pos0=50
	// fixed0=0
	
	String getSessionId() {
		if (_strSessionId == null) {
			
			// Get doc, version, expires from html
			String strUrl = m_strUrlRoot + String.format("/%1$s/video.html", getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
            
			// Every early null return leaves _strSessionId null, so the whole sequence is retried
			// on the next call.
			if (strHtml == null)
				return null;
			
			// Parse out version, which ends at the first underscore
			int iStart = StringUtils.indexOf(strHtml, "archive=\"", 0, true);
			if (iStart < 0)
				return null;
			int iEnd = strHtml.indexOf("_", iStart);
			_strVersion = strHtml.substring(iStart, iEnd);
			
			// Parse out doc value
			iStart = StringUtils.indexOf(strHtml, "doc\" value=\"", iEnd, true);
			if (iStart < 0)
				return null;
			iEnd = strHtml.indexOf("\"", iStart);
			_strDoc = strHtml.substring(iStart, iEnd);
			
			// Parse out expires value (optional)
			iStart = StringUtils.indexOf(strHtml, "expires\" value=\"", iEnd, true);
			// A found value E becomes "expires=E&", which sits between the version and kind
			// parameters of the session URL; otherwise the parameter is left out.
			if (iStart > 0) {
				iEnd = strHtml.indexOf("\"", iStart);
				String strExpires = strHtml.substring(iStart, iEnd);
				_strExpires = String.format("expires=%1$s&", strExpires );
			} else {
				_strExpires = "";
			}
			
			// Get session id
			strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/ses.cgi?doc=%1$s&cmd=open&copyright=nuspectra&version=%2$s&%3$skind=vid&applet=com.nuspectra.viewer.NuSiteProxyViewer", 
					_strDoc,
					_strVersion,
					_strExpires
					), null, null, 15000);
            
			if (strHtml == null)
				return null;
			
			// Look for first "id="
			iStart = StringUtils.indexOf(strHtml, "id=", 0, true);
			if (iStart < 0)
				return null;

			// As with the control reply, the id runs from iStart to the first carriage return
			// after it.
			iEnd = strHtml.indexOf('\r', iStart);
			_strSessionId = strHtml.substring(iStart, iEnd);
		}
		return _strSessionId;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
			int iScreenHeight,
			boolean bIsVisible) {

		Bitmap bitmap;
		String strSessionId = getSessionId();
		if (strSessionId == null) {
			bitmap = null;
		} else {
			// The doc value read from the page, not the instance number, selects the stream here;
			// with the sample page, instance 8 gives doc=8.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strSessionId, _strDoc);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null); 
			if (bitmap == null) {
				// Session may have expired, get a new one next time
				_strSessionId = null;
			}
		}
		return bitmap;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	} 
	
}
