/*
 * Fetches JPEG snapshots from a DVR that requires a login key in the image path. getBitmap first
 * obtains the key by trying the /webcam_login response and then the /phoneinfo response. It caches
 * the key in m_strAuthKey, which both lookups share and return at once while it is set. The image
 * is then loaded from /<key>/cam<n>.jpg, and a failed load clears the key so the next call logs in
 * again. The provider only adds a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

/* 
 * Geovision 8.x IP Camera Server
 * Dtt Surveillance
 * Active Vision SX500
 * NetZeye DVR System
 *
 * Logs in with id/pwd to get a key, which is then used as the folder
 * of the image url: /<key>/cam<n>.jpg
 */
public class CameraGeovisionServer extends CameraInterface.Stub {

	static final int CAPABILITIES = 17;

	public static final String CAMERA_GEOVISION = "Geovision Server";
	public static final String CAMERA_GEOVISION_8X = "Geovision 8.x";
	public static final String CAMERA_DTT = "Dtt Surveillance";
	public static final String CAMERA_ACTIVE_VISION_SX500 = "Active Vision SX-500";
	public static final String CAMERA_NETZEYE = "NetZeye DVR System";

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {

		public CameraProvider(String strManufacturer, String strProduct) {
			super(strManufacturer, strProduct, CAPABILITIES);
		}

		@Override
		public String getComment() {
			StringBuilder sbComment = new StringBuilder();
			sbComment.append("You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups.");
			return sbComment.toString();
		}
	}

	static final String URL_PATH_IMAGE = "/%1$s/cam%2$s.jpg";

	/**
	 * Cached login key; null means the next getBitmap must log in.
	 */
	String m_strAuthKey;

	public CameraGeovisionServer(CameraProviderInterface cameraInfo,
			String strUrl, String strUsername, String strPassword) {
		super(cameraInfo, strUrl, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		// The channel text goes through CameraUtils.decrementInteger before it is stored, and
		// getBitmap later puts the stored value into the image path.
		strCamInstance = CameraUtils.decrementInteger(strCamInstance);
		super.setCamInstance(strCamInstance);
	}

	String getAuthKeyNew() {
		if (m_strAuthKey == null) {
			// The form body is id=<user>&pwd=<password>, with each value URL-encoded.
			StringBuilder sbPost = new StringBuilder();
			sbPost.append("id=");
			sbPost.append(EncodingUtils.urlEncode(getUsername()));

			sbPost.append("&");
			sbPost.append("pwd=");
			sbPost.append(EncodingUtils.urlEncode(getPassword()));

			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(m_strUrlRoot);
			sbUrl.append("/webcam_login");
			String strUrl = sbUrl.toString();
			int iPos = -1;

			String strAuthKey = null;

			// Each login post waits up to 15 seconds.
			int iTimeoutMs = 15000;

			String strSiteResultText = WebCamUtils.postWebCamTextManual(strUrl,
					null, null, null, iTimeoutMs, sbPost.toString());

			// The key follows ?IDKey= up to the next double quote: a response containing
			// ?IDKey=ab12" yields ab12.
			String strSrch = "?IDKey=";
			if (strSiteResultText != null) {
				iPos = strSiteResultText.indexOf(strSrch);
			}

			if (iPos > 0) {
				iPos += strSrch.length();
				int iNextPos = strSiteResultText.indexOf("\"", iPos);
				int iEndPos = iNextPos;

				strAuthKey = strSiteResultText.substring(iPos, iEndPos);

				// empty key: look for it in a value="..." attribute instead
				if (strAuthKey.length() == 0) {
					String strSrch2 = "value=\"";
					iPos = strSiteResultText.indexOf(strSrch2, iPos);

					if (iPos > 0) {
						iPos += strSrch2.length();
						iNextPos = strSiteResultText.indexOf("\"", iPos);
						iEndPos = iNextPos;

						strAuthKey = strSiteResultText.substring(iPos,
								iEndPos);
					}
				}

				// The key is only set when the marker was found, so a failed login leaves it null
				// and getBitmap tries the older login next.
				m_strAuthKey = strAuthKey;
			}
		}

		return m_strAuthKey;
	}

	String getAuthKeyOld() {
		if (m_strAuthKey == null) {
			StringBuilder sbPost = new StringBuilder();
			sbPost.append("id=");
			sbPost.append(EncodingUtils.urlEncode(getUsername()));

			sbPost.append("&");
			sbPost.append("pwd=");
			sbPost.append(EncodingUtils.urlEncode(getPassword()));

			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(m_strUrlRoot);
			sbUrl.append("/phoneinfo");
			String strUrl = sbUrl.toString();
			int iPos = -1;

			String strAuthKey = null;

			int iTimeoutMs = 15000;

			String strSiteResultText = WebCamUtils.postWebCamTextManual(strUrl,
					null, null, null, iTimeoutMs, sbPost.toString());

			// Here the key is the first path segment of the first href: href="k7/cam0.jpg" yields
			// k7.
			String strSrch = "href=\"";
			if (strSiteResultText != null) {
				iPos = strSiteResultText.indexOf(strSrch);
			}

			if (iPos > 0) {
				iPos += strSrch.length();
				int iNextPos = strSiteResultText.indexOf("/", iPos);
				int iEndPos = iNextPos;

				strAuthKey = strSiteResultText.substring(iPos, iEndPos);

				m_strAuthKey = strAuthKey;
			}
		}

		return m_strAuthKey;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmpResult = null;

		// Both lookups return the cached key when it is set, so the older login runs only when the
		// newer one found no marker.
		String strAuthKey = getAuthKeyNew();
		if (strAuthKey == null) {
			strAuthKey = getAuthKeyOld();
		}
		// Without a key no image request is made.
		if (strAuthKey == null) {
			return bmpResult;
		}

		StringBuilder sbSmallImageUrl = new StringBuilder();
		sbSmallImageUrl.append(m_strUrlRoot);
		sbSmallImageUrl.append(String.format(URL_PATH_IMAGE, strAuthKey,
				getCamInstance()));

		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		bmpResult = WebCamUtils.loadWebCamBitmapManual(
				sbSmallImageUrl.toString(),
				getUsername(), getPassword(), iScaleDown, null, null, null);

		if (bmpResult == null) {
			// clear the key so the next call logs in again
			m_strAuthKey = null;
		}

		return bmpResult;
	}

	@Override
	public String getUrlWebAdmin() {
		StringBuilder sbUrl = new StringBuilder();
		
		sbUrl.append(m_strUrlRoot);
		sbUrl.append("/phoneinfo");

		return sbUrl.toString();
	}
}
