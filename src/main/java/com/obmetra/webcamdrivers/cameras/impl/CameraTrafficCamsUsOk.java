/*
 * Loads cameras that sit behind an agreement page. Before any image is fetched, the class gets a
 * session cookie and posts the agreement form. The cookie header and the logged-in flag are
 * static, so one success serves every instance. Once logged in, each call fetches the next of 100
 * numbered frames in a sequence kept by each instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraTrafficCamsUsOk extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsOk(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);
	}

	/**
	 * Holds a single Cookie header and stays null until a cookie is obtained; after that, the
	 * login post and every image request send it.
	 */
	static List<Header> m_headers;
	static boolean m_bLoggedIn;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOutput = null;
		
		// This check runs without the lock, so calls after login skip locking. Both conditions are
		// checked again inside the lock, so a thread that waited does not repeat a step another
		// thread already completed.
		if (m_bLoggedIn == false) {
			synchronized(CameraTrafficCamsUsOk.class) {
				final String strUrlAgree = "http://www.oktraffic.org/cam_agree.php";
				if (m_headers == null) {
					String strCookie = WebCamUtils.getCookieManual(strUrlAgree, null, null, null);
					if (strCookie != null) {
						m_headers = new ArrayList<Header>();
						m_headers.add(new BasicHeader("Cookie", strCookie));
					}
				}
				
				if (m_bLoggedIn == false && m_headers != null) {
					try {
						final String strUrl = "http://www.oktraffic.org/cam_do_agree.php";
						final String strPost = "from=teh_page";
						String html = WebCamUtils.postWebCamTextManual(strUrl, null, null, m_headers, 15000, strPost);
						// Login counts only when the reply mentions "index.php"; otherwise the
						// flag stays false and the next call posts again. A null reply throws and
						// is logged below.
						if (html.contains("index.php") == true) {
							m_bLoggedIn = true;
						}
					} catch (Exception e) {
						Log.e(TAG, "failed to parse/login to OK cams: " + m_strUrlRoot, e);
					}
				}
			}
		}

		
		// Images are fetched in a loop of indexes 0 to 99.
		if (m_bLoggedIn) {
			// For example, with index 7 the address is the root URL followed by "_7.jpg&valid=1".
			final String strUrl = getUrlRoot() + "_" + m_iLoopIndex + ".jpg&valid=1";
			
			m_iLoopIndex++;
			// After index 99 is used, the counter wraps to 0, so the indexes cycle from 0 to 99.
			if (m_iLoopIndex > 99) {
				m_iLoopIndex = 0;
			}
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown, null, m_headers);
		}
		// The delay step runs even when login has not succeeded, with a null bitmap.
		delayIfNeeded(bmOutput, bIsVisible);
		return bmOutput;
	}

	
	int m_iLoopIndex;
	

	// Explicitly defined class for factory construction.
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {				
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context,
				String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel) == true);
			// The username, password and instance arguments are dropped; the camera uses this
			// provider's camera file.
			CameraInterface iface = new CameraTrafficCamsUsOk(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
