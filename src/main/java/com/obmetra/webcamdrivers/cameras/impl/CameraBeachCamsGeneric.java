/*
 * Drives beach-cam entries listed in an asset file under "bc/". getRootUrls loads that file once
 * per name, caches the parsed map in a static table, and maps site names to RootUrlInfo entries
 * whose cam instances hold URL suffixes. createCamera prefers a specific driver for the entry's
 * mapped value and otherwise builds this generic driver. The generic driver lazily resolves the
 * site info, scale and full image URL, then loads one still per getBitmap call according to the
 * entry's call mode. Successful frames are paced at least one second apart.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.impl.TrafficCamUtils.CALL;
import com.obmetra.webcamdrivers.cameras.impl.TrafficCamUtils.RootUrlInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraBeachCamsGeneric extends CameraInterface.Stub {

	static final String ASSET_PREFIX = "bc/";

	static final String TAG = CameraBeachCamsGeneric.class.getSimpleName();

	static final int DELAY_BETWEEN_FRAMES = 1000;

	/**
	 * Keyed by the prefixed asset path. A failed load is not stored, so it is attempted again on
	 * the next lookup.
	 */
	static Map<String, Map<String, RootUrlInfo>> g_hashRootUrls = new HashMap<String, Map<String, RootUrlInfo>>();

	
	public static class CameraProvider extends CameraProviderInterface.Stub {

		String _strModel;
		String _filenameCameras;

		public CameraProvider(String strModel, String filenameCameras) {
			_strModel = strModel;
			// The prefix is added once here, and every later lookup uses the prefixed name.
			_filenameCameras = ASSET_PREFIX + filenameCameras;
		}

		@Override
		public String getCameraMakeModel() {
			return _strModel;
		}

		@Override
		public boolean supportsCamera(String strCameraMakeModel) {
			boolean output = _strModel.equals(strCameraMakeModel);
			return output;
		}

		@Override
		public CameraInterface createCamera(Context context,
				String strCameraMakeModel, String strUrlRoot, String strUsername,
				String strPassword, String strCamInstance) {

			// Runs only when Java assertions are enabled.
			assert(supportsCamera(strCameraMakeModel));

			CameraInterface output = null;
			RootUrlInfo rootInfo = getRootUrls(context, _filenameCameras).get(strUrlRoot);

			if (rootInfo != null) {
				String strUrl = rootInfo._camInstances.get(strCamInstance);
				// Passes the instance's mapped value. A null result falls through to the generic
				// driver below.
				output = CameraGenericUrlImage.findSpecificDriverIfPossible(strCameraMakeModel, strUrl, strUsername, strPassword, null);
			}

			if (output == null) {
				// The site name is passed as strUrlRoot, and the username and password given to
				// createCamera are not passed on.
				output = new CameraBeachCamsGeneric(context, this, strUrlRoot, _filenameCameras);
			}

			return output;
		}

		@Override
		public boolean hasCapability(int checkCapability) {
			return CameraCapability.hasCapability(CAPABILITIES, checkCapability);
		}

		@Override
		public String getCategory() {
			return "Beach Cams";
		}

		@Override
		public String[] getSelectableRootUrls(Context context) {
			return getRootUrls(context, _filenameCameras).keySet().toArray(new String[0]);
		}

		@Override
		public String[] getSelectableCamInstances(Context context, String strRootUrl) {
			// Stays null when the site name is not in the asset map.
			String[] output = (String[])null;
			RootUrlInfo rootInfo = getRootUrls(context, _filenameCameras).get(strRootUrl);
			if (rootInfo != null) {
				output = rootInfo._camInstances.keySet().toArray(new String[0]);
			}
			return output;
		}
	}

	static final int CAPABILITIES = 2289;

	/**
	 * Filled lazily by getRootInfo and then kept.
	 */
	private RootUrlInfo m_rootInfo;
	String m_strSiteName;
	Context m_context;
	List<Header> m_headers;
	Integer m_iCamId;
	
	String m_filenameCameras;

	public CameraBeachCamsGeneric(Context context, CameraProviderInterface provider,
			String strUrlRoot, String filenameCameras) {
		// Passes no URL root, so getUrlRoot builds m_strUrlRoot on first use.
		super(provider, null, null, null);
		m_context = context.getApplicationContext();
		m_strSiteName = strUrlRoot;
		m_filenameCameras = filenameCameras;
	}

	public RootUrlInfo getRootInfo() {
		// The scale is applied only on the first successful lookup. An unknown site is looked up
		// again on each call.
		if (m_rootInfo == null) {
			m_rootInfo = getRootUrls(m_context, m_filenameCameras).get(m_strSiteName);
			if (m_rootInfo != null) {
				this.getScaleState().setInitialScaleDown(m_rootInfo._iScaleVisible, m_rootInfo._iScaleNotVisible);
			}
		}
		return m_rootInfo;
	}

	public Integer getCamId() {
		if (m_iCamId == null) {
			RootUrlInfo rootInfo = getRootInfo(); 
			if (rootInfo == null) {
				return null;
			}
			
			// Parsed once from the instance's mapped value and cached.
			m_iCamId = StringUtils.toint(rootInfo._camInstances.get(getCamInstance()));
		}
		return m_iCamId;
	}

	
	//
	// Url Root
	//

	@Override
	public String getUrlRoot() {
		// Once built the URL is cached. If the instance is not listed, m_strUrlRoot stays null and
		// null is returned.
		if (m_strUrlRoot == null) {
			RootUrlInfo rootInfo = getRootInfo(); 
			if (rootInfo == null) {
				return null;
			}
			StringBuilder buf = new StringBuilder(rootInfo._strRootUrl);

			String strCamInstance = rootInfo._camInstances.get(getCamInstance());
			if (strCamInstance != null) {
				buf.append(strCamInstance);
				m_strUrlRoot = buf.toString();
				// Only the ending is checked, so a ".png" followed by a query string still counts
				// as JPEG.
				m_bNonJpeg = m_strUrlRoot.endsWith(".gif") || m_strUrlRoot.endsWith(".png") || m_strUrlRoot.endsWith(".tif");
			}
		}
		return m_strUrlRoot;
	}

	//
	// getBitmap
	//

	boolean m_bNonJpeg;

	/**
	 * Time of the last successful frame. It starts at 0, so the first frame never waits.
	 */
	long _lLastUpdateMillis;

	// Keep at least DELAY_BETWEEN_FRAMES between successfully loaded frames
	void delayIfNeeded(Bitmap output, boolean bIsVisible) {
		// Null frames and interrupts skip both the sleep and the timestamp update. Example: a
		// frame 400 ms after the last one sleeps 600 ms.
		if (output != null && !Thread.currentThread().isInterrupted()) {
			long lCurr = System.currentTimeMillis();
			long lDuration = lCurr - _lLastUpdateMillis;
			if (lDuration < DELAY_BETWEEN_FRAMES) {
				ThreadUtils.sleep(DELAY_BETWEEN_FRAMES - lDuration);
				lCurr = System.currentTimeMillis();
			}
			_lLastUpdateMillis = lCurr;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		Bitmap output = null;

		RootUrlInfo rootInfo = getRootInfo(); 
		if (rootInfo == null) {
			output = null;
		}
		else {

			int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);

			// NORMAL and MANUAL share this path and differ only in the end marker.
			if (rootInfo._call == CALL.NORMAL || rootInfo._call == CALL.MANUAL) {
				String strUrl = getUrlRoot();
				if (strUrl == null) {
					return null;
				}
				// For this host the text after '?' is a document name. Its control document
				// supplies a stream id, and a missing id gives null.
				if (strUrl.startsWith("http://webcams.sagenetworks.net")) {
					// Look up the stream id from the control document, then build the video url
					int iStart = strUrl.indexOf("?");
					String name = strUrl.substring(iStart + 1);
					String strId = "http://webcams.sagenetworks.net/ptz.cgi?doc=" + name + "&xml=1&cmd=open&version=20110615&kind=ctl"; 
					String strHtml = WebCamUtils.loadWebCamTextManual(strId, null, null, 15000);
					iStart = StringUtils.indexOf(strHtml, "<entry key=\"id\" value=\"", 0, true);
					if (iStart < 0) {
						return null;
					}
					int iEnd = strHtml.indexOf("\"", iStart);
					strId = strHtml.substring(iStart, iEnd);
					strUrl = "http://webcams.sagenetworks.net/vid.cgi?id=" + strId + "&doc=" + name + "&i=1&r=0.5";
				}

				String strUsername = getUsername();
				String strPassword = getPassword();
				
				if (strUsername == null && strPassword == null && strUrl.contains("@")) {
					// Try to determine it from the URL
					int iStartUsername = strUrl.indexOf("//") + 2;
					int iEndUsername = strUrl.indexOf(":", iStartUsername);
					int iStartPassword = iEndUsername + 1;
					int iEndPassword = strUrl.indexOf("@", iStartPassword);
					if (iEndPassword > 0) {
						strUsername = strUrl.substring(iStartUsername, iEndUsername);
						strPassword = strUrl.substring(iStartPassword, iEndPassword);
						strUrl = strUrl.substring(0, iStartUsername) + strUrl.substring(iEndPassword + 1);
					}
				}
				
				// JPEG sources use the binary end marker; GIF, PNG and TIF sources use none, and
				// MANUAL always uses none.
				byte[] endMarker = (m_bNonJpeg) ? null : END_MARKER_BINARY;
				if (rootInfo._call == CALL.MANUAL) {
					endMarker = null;
				}
				
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, strUsername, strPassword, iScaleDown, endMarker, null, null);
			}
			else if (rootInfo._call == CALL.REFERER) {
				String strUrl = getUrlRoot();

				// The Referer header list is built once from the cached site info and reused on
				// every call.
				if (m_headers == null) {
					m_headers = new ArrayList<Header>();
					m_headers.add(new BasicHeader("Referer", rootInfo._strReferer));
				}

				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, (byte[])null, m_headers, null);
			}
			
			// Call modes other than the three handled leave output null, so no pacing happens.
			delayIfNeeded(output, bIsVisible);
		}

		return output;
	}

	//
	// Web Admin
	//

	@Override
	public String getUrlWebAdmin() {
		// The admin page is the same URL as the image.
		return getUrlRoot();
	}

	/**
	 * A class-level lock makes concurrent providers and cameras share one parse per asset file.
	 */
	public static synchronized Map<String, RootUrlInfo> getRootUrls(Context context, String filenameCameras) {
		Map<String, RootUrlInfo> rootUrls = g_hashRootUrls.get(filenameCameras);
		if (rootUrls == null) {
			rootUrls = TrafficCamUtils.createRootUrlInfosFromAsset(context, filenameCameras);
			if (rootUrls != null) {
				g_hashRootUrls.put(filenameCameras, rootUrls);
			}
		}
		return rootUrls;
	}
}
