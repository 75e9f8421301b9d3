/*
 * Fetches JPEG snapshots from a camera that needs a session cookie and a login request before
 * images can be loaded. The cookie header list and a logged-in flag live in a HostInfo looked up
 * by root URL and class. Setup runs while holding a lock on that object, so concurrent callers do
 * not fetch the cookie or log in at the same time. Once logged in, each call downloads a snapshot
 * for the camera instance with the same cookie header. A null image clears the flag, so the next
 * call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

public class CameraTelesteMpxSeries extends CameraInterface.Stub {
	public static final String CAMERA_TELESTE_MPX_SERIES = "Teleste MPX Series";

	public static class CameraProvider extends
			com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_JPEG = "/snapshot/snapshot.esp?stream=videoport&type=jpeg&channel=%1$s";

	static final int CAPABILITIES = 17;

	public CameraTelesteMpxSeries(CameraProviderInterface camProvider,
			String urlRoot, String username, String password) {
		super(camProvider, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			// The cookie is taken from the root page once. If none comes back, the headers stay
			// null, and this call neither logs in nor downloads.
			if (hostInfo._headers == null) {
				String cookie = WebCamUtils.getCookieManual(
						m_strUrlRoot + "/", null,
						null, null);
				if (cookie != null) {
					hostInfo._headers = new ArrayList<>();
					hostInfo._headers.add(new BasicHeader("Cookie", cookie));
					hostInfo._bLoggedIn = false;
				}
			}

			// Credentials are sent in the query string. The login counts as successful when the
			// reply mentions "mainpage.esp", and "AUTHENTICATION ERROR" is recorded as HTTP 401.
			// Any other reply leaves the flag false, so the login is retried on the next call.
			if (hostInfo._headers != null && !hostInfo._bLoggedIn) {
				String url = m_strUrlRoot
						+ String
								.format("/login.esp?user=%1$s&pass=%2$s",
										getUsername(),
										getPassword());

				String resp = WebCamUtils.loadWebCamTextManual(
						url, 
						null, null, hostInfo._headers, 15000);
				if (resp != null && resp.contains("mainpage.esp")) {
					hostInfo._bLoggedIn = true;
				} else if (resp != null && resp.contains("AUTHENTICATION ERROR")) {
					WebCamUtils.getLastUrlResponse().set(null, HttpStatus.SC_UNAUTHORIZED, -1, null);
				}
			}
		}

		// The flag is read outside the lock, and the download sends the cookie headers together
		// with basic credentials.
		if (hostInfo._bLoggedIn) {

			String url = m_strUrlRoot
					+ String.format(URL_PATH_JPEG,
							getCamInstance());
			// The downscale factor depends on whether the view is visible.
			int scale = getScaleState().getScaleDown(bIsVisible);
			bm = WebCamUtils.loadWebCamBitmapManual(url,
					getUsername(), getPassword(), scale,
					null, hostInfo._headers);

			if (bm == null) {
				hostInfo._bLoggedIn = false;
			}
		}

		return bm;
	}
}
