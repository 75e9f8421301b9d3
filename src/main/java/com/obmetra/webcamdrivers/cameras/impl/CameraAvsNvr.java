/*
 * Drives a network video recorder whose HTTP requests each carry a session key obtained by logging
 * in. The key and its timestamp live in the HostInfo shared by every instance with the same URL
 * root and class, and every write to them locks that object, so instances talking to one recorder
 * log in once and share refreshes. getBitmap fetches single JPEGs when the view is hidden and
 * holds an MJPEG connection open in _s and _is when visible. The pan, zoom and preset methods each
 * obtain the key, send one command and report success when the reply contains "OK".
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
import java.util.List;

import org.apache.http.Header;

public class CameraAvsNvr extends CameraInterface.Stub {
	static final String URL_PATH_IMAGE = "/jpeg.fcgi?mode=real&si=%1$s&mon=1&ch=%2$s&width=%3$d&height=%4$d&quality=7&fps=0";
	static final String URL_PATH_MJPEG = "/jpeg.fcgi?mode=real&si=%1$s&mon=1&ch=%2$s&width=%3$d&height=%4$d&quality=7&fps=1";

	public static final String CAMERA_AVS_NVR = "AVS NVR";
	static final int CAPABILITIES = 287;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Frame delimiter derived from the stream's response headers and END_MARKER, set again each
	 * time a new stream is opened.
	 */
	byte[] endMarker;

	public CameraAvsNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Returns the shared session key, logging in when none is cached, or null when the login fails
	 * or gets no reply.
	 */
	String getSessionKey() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			// A cached key past its refresh time is checked first and dropped if the recorder
			// no longer accepts it, so a new login follows below.
			updateSessionIfNeeded();
			if (hostInfo._strSessionKey == null) {
				String strUrl = m_strUrlRoot + String.format("/jpeg.fcgi?mode=login&id=%1$s&pwd=%2$s",
						getUsername(), getPassword());
				String strValue = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strValue != null) {
					// A rejected login stores a 401 status as the last URL response and leaves the
					// key null. Any other reply, trimmed, becomes the key, and its timestamp
					// starts the refresh clock.
					if (strValue.contains("authority error")) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					} else {
						hostInfo._strSessionKey = strValue.trim();
						hostInfo._miscTime = System.currentTimeMillis();
					}
				}
			}
		}
		return hostInfo._strSessionKey;
	}

	void clearSession() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo._strSessionKey = null;
		}
	}

	// refreshes the session key after two minutes, dropping it if the refresh fails
	void updateSessionIfNeeded() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			// Example: a key stamped at 0 ms is left alone at 100,000 ms and refreshed at 130,000
			// ms, since only gaps above 120,000 ms trigger the update request; a null key is never
			// refreshed.
			if (hostInfo._strSessionKey != null && System.currentTimeMillis() - hostInfo._miscTime > 2 * 60 * 1000) {
				String strUrl = m_strUrlRoot + String.format("/jpeg.fcgi?mode=update&si=%1$s", hostInfo._strSessionKey);
				String strValue = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				if (strValue == null || !strValue.contains("OK")) {
					// clearSession locks the same HostInfo again, which Java's reentrant monitors
					// allow from this thread.
					clearSession();
				} else {
					hostInfo._miscTime = System.currentTimeMillis();
				}
			}
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		String strUrl;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = null;
		} else if (!bIsVisible) {
			lostFocus();
			// The screen size is placed in the request URL along with the session key and the
			// channel from getCamInstance.
			strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, strSessionKey, getCamInstance(), iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			if (output != null) {
				// The session is also refreshed after a frame arrives, keeping it alive while
				// images are being received.
				updateSessionIfNeeded();
			}
		} else {
			// A null _s means no stream is open. A failed attempt leaves it null, so this call
			// returns null and the next visible call tries again, with no snapshot fallback.
			if (_s == null) {
				strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, strSessionKey, getCamInstance(), iScreenWidth, iScreenHeight);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
							WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
				// A failed read or an interrupt closes the connection, so the next call reconnects
				// with whatever key getSessionKey returns then.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			if (output != null) {
				updateSessionIfNeeded();
			}
		}

		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * Only the cached key is dropped; an open stream is left for lostFocus to close.
	 */
	@Override
	public void logout() {
		clearSession();
	}

	/**
	 * Each command needs a live key; without one it returns false and sends nothing. Success means
	 * the reply text contains "OK".
	 */
	@Override
	public boolean gotoHomePosition() {
		boolean output = false;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = false;
		} else {
			String strUrl = m_strUrlRoot
					+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=Home",
							strSessionKey, getCamInstance());
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null && text.contains("OK");
		}

		return output;
	}

	/**
	 * The preset number goes into the value parameter unchanged.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean output = false;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = false;
		} else {
			String strUrl = m_strUrlRoot
					+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=Preset&value=%3$d",
							strSessionKey, getCamInstance(), iPreset);
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null && text.contains("OK");
		}
		return output;
	}

	/**
	 * Left and right move at speed 10, up and down at 5; any other direction leaves the URL null
	 * and returns false without a request.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = false;
		} else {
			String strUrl = null;
			switch (pan) {
			case Left:
				strUrl = m_strUrlRoot
						+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=WW&speed=10",
								strSessionKey, getCamInstance());
				break;
			case Right:
				strUrl = m_strUrlRoot
						+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=EE&speed=10",
								strSessionKey, getCamInstance());
				break;
			case Up:
				strUrl = m_strUrlRoot
						+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=NN&speed=5",
								strSessionKey, getCamInstance());
				break;
			case Down:
				strUrl = m_strUrlRoot
						+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=SS&speed=5",
								strSessionKey, getCamInstance());
				break;
			}
			if (strUrl != null) {
				String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				output = text != null && text.contains("OK");
			}
		}

		return output;
	}

	/**
	 * Sends one stop command whatever direction was pressed.
	 */
	@Override
	public boolean panKeyUp(PanDirection pan) {
		boolean output = false;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = false;
		} else {
			String strUrl = m_strUrlRoot
					+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=PtStop", strSessionKey,
							getCamInstance());
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null && text.contains("OK");
		}

		return output;
	}

	/**
	 * Both zoom directions use speed 1; any other value sends nothing and returns false.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = false;
		} else {
			String strUrl = null;
			switch (dir) {
			case IN:
				strUrl = m_strUrlRoot
						+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=ZI&speed=1",
								strSessionKey, getCamInstance());
				break;
			case OUT:
				strUrl = m_strUrlRoot
						+ String.format("/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=ZO&speed=1",
								strSessionKey, getCamInstance());
				break;
			}
			if (strUrl != null) {
				String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				output = text != null && text.contains("OK");
			}
		}

		return output;
	}

	/**
	 * Stops zooming regardless of dir.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean output = false;

		String strSessionKey = getSessionKey();
		if (strSessionKey == null) {
			output = false;
		} else {
			String strUrl = m_strUrlRoot + String.format(
					"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=ZoomStop", strSessionKey, getCamInstance());
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null && text.contains("OK");
		}

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
