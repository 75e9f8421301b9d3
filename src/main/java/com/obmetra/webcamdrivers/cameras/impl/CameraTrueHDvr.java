/*
 * Fetches DVR snapshots through a relay web service rather than from the DVR itself. It gets a
 * session cookie from the relay, posts the DVR's host, port and credentials to log in, selects a
 * channel by loading a channel page, then downloads a fixed image URL. Session state lives in a
 * static map keyed by the URL root, so every instance aimed at the same DVR shares one session.
 * Any failed or blank frame drops that entry, and the next call starts again from the cookie step.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraTrueHDvr extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "True-H DVR";

	public static final String CAMERA_NUVICO_EVL400N_2 = "Nuvico EVL-400N (2)";
	public static final String CAMERA_DIGIMERGE_DH200_2 = "Digimerge DH200 (2)";
	public static final String CAMERA_TELVIEW_SWB1612_2 = "TelView SWB1612 (2)";
	public static final String CAMERA_PINETRON_PDR_S2000 = "Pinetron PDR-S2000";//http port

	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "http://mobile.dvrhost.com/images/capture.php?";
	/**
	 * Shared by all instances and keyed by m_strUrlRoot. Lookups and removals hold the class lock,
	 * while each State is guarded by its own lock.
	 */
	static HashMap<String, State> m_mapDvrState;


	/**
	 * One relay session per DVR: the cookie header, whether the login post succeeded, and the
	 * channel last selected in that session.
	 */
	class State {
		boolean _bLoggedIn;
		String _strLastCamInstance;
		List<Header> _headers;
	}
	
	public CameraTrueHDvr(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
		if(m_mapDvrState == null)
			m_mapDvrState = new HashMap<String, State>();

	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap;
		State state;
		
		// Get-or-create happens under the class lock so two instances for the same DVR never end
		// up holding different State objects.
		synchronized (CameraTrueHDvr.class) {
			state = m_mapDvrState.get(m_strUrlRoot);
			if(state == null) {
				state = new State();
				m_mapDvrState.put(m_strUrlRoot, state);
			}
		}
			
		bitmap = null;
		synchronized (state) {
			if(!state._bLoggedIn) {
				if(state._headers == null) {
					//need to login, get cookies first
					String strCookie = WebCamUtils.getCookieManual("http://mobile.dvrhost.com/xhtml/guest.php", null, null, null);
					if(strCookie != null) {
						state._headers = new ArrayList<Header>();
						state._headers.add(new BasicHeader("Cookie", strCookie));
					}
					
				}
				
				if(!state._bLoggedIn && state._headers != null) {
					try {
						URL url = new URL(m_strUrlRoot);
						String strIp = url.getHost();
						// getPort returns -1 when the URL root has no explicit port, so the
						// provider default is used instead: 80 for the model reached over its HTTP
						// port and 7000 for the others. A root with ":8000" posts port=8000.
						int iPort = url.getPort();
						
						if(iPort < 0)
							iPort = getProvider().getDefaultPort();
						//login via post
						String strUrl = "http://mobile.dvrhost.com/xhtml/dvr.php";
						String strPostText = "ip=" + strIp + "&port=" + iPort + "&username=" + EncodingUtils.urlEncode(getUsername()) + "&pass=" + EncodingUtils.urlEncode(getPassword());
						String strResponse = WebCamUtils.postWebCamTextManual(strUrl, 
								null, null, 
								state._headers, 
								15000, 
								strPostText);
						// The session only counts as logged in when the reply links to a channel
						// page. Any other reply, or an exception, leaves the flag false and no
						// image is fetched.
						if(strResponse.contains("cam.php?channel=")) {
							state._bLoggedIn = true;
							
						}
					}
					
					catch(Exception ex) {
						Log.e(TAG, "failed to parse/login to true-h dvr: " + m_strUrlRoot, ex);
					}

				}
			}
			
			if(state._bLoggedIn) {
				boolean bOk = true;
				// The image URL carries no channel, so the image served depends on the channel
				// page last requested with the same cookie.
				String strUrl = URL_PATH_IMAGE;
				
				// The channel is re-selected only when the camera instance differs from the one
				// last selected. If that page fails to load, bOk stays false and the frame is
				// skipped.
				if(state._strLastCamInstance == null || !state._strLastCamInstance.equals(getCamInstance())) {
					bOk = false;
					//select the cam channel when it changed
					String strPage = String.format("http://mobile.dvrhost.com/xhtml/cam.php?channel=%1$s", getCamInstance());
					String strResponse = WebCamUtils.loadWebCamTextManual(strPage, null, null, state._headers, 15000);
					if(strResponse != null) {
						bOk = true;
						state._strLastCamInstance = getCamInstance();
					}
				}
				
				if(bOk) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
					
					bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, 
							null, null, 
							iScaleDown, 
							null,
							state._headers);
				
					if(bitmap != null && (bitmap.getPixel(50, 50) & 0xffffff) == 0) {
						//a black pixel here means a blank image
						bitmap = null;
					}
				}
			}
		
		}

		// A missing frame discards the session, forcing a new cookie and login on the next call.
		if(bitmap == null) {
			synchronized (CameraTrueHDvr.class) {
				m_mapDvrState.remove(m_strUrlRoot);
			}
		}
		
		return bitmap;
	}

	@Override
	public String getUrlWebAdmin() {
		return m_strUrlRoot + "/reports/";
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		//we can't just check port to determine if connectable.  Assume connectable and let
		//camera fail in getBitmap()
		return true;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		int _iDefaultPort;
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
			// The same value drives getPortLabel, so the label and the comment text always agree
			// with the default.
			_iDefaultPort = CAMERA_PINETRON_PDR_S2000.equals(strModel) ? 80 : 7000;

		}

		@Override
		public String getComment() {
			return "The default " + getPortLabel() + " is " + _iDefaultPort;

		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return _iDefaultPort == 80 ? "HTTP Port" : "Data Port";
		}
		@Override
		public int getDefaultPort() {
			return _iDefaultPort;
		}

	}
}
