/*
 * Fetches frames from a DVR web port by trying three URL schemes and remembering the first one
 * that returns a bitmap. getBitmap probes, in order, a long-lived mjpeg stream, a single snapshot
 * page and a still-image path. Once one of them succeeds, _iImagePath pins every later call to
 * that scheme. The stream scheme keeps its socket in _s and its end marker in endMarker, and
 * lostFocus closes and clears that socket so the next call reconnects. The still-image scheme
 * shares a class-wide map of the last channel requested per URL root and serializes its work on
 * the class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class CameraICanTekMyDvrISeries extends CameraInterface.Stub {
	public static final String CAMERA_ICANTEK_MUDVR_I = "ICanTek myDVR I Series";
	public static final String CAMERA_DEFENDER_DVR_WEB = "Defender SN301-8CH w/ Web Port";
	public static final String CAMERA_QSEE_DVR_WEB = "Q-See DVR w/ Web Port";
	public static final String CAMERA_COVISEC_ALD_400HK = "CoviSec ALD-400HK w/ Web Port";
	public static final String CAMERA_LTS_LTD_WEB = "LTS LTD2294HM w/ Web Port";
	public static final String CAMERA_SWANN_DVR_WEB = "Swann DVR w/ Web Port";
	public static final String CAMERA_CCTVHOTDEALS_9008_WEB = "CCTVHotDeals H9008 w/ Web Port";
	public static final String CAMERA_KGUARD_KG_WEB = "KGuard KG-SHA108 w/ Web Port";
	public static final String CAMERA_IKONIC_IKE_D9004_WEB = "IKONIC IKE-D9004 w/ Web Port";
	public static final String CAMERA_ZMODO_DVR_WEB = "Zmodo DVR w/ Web Port";
	public static final String CAMERA_NIGHTOWL_DVR_WEB = "Night Owl FS DVR w/ Web Port";
	public static final String CAMERA_RAYSHARP_DVR_WEB = "RaySharp H264 DVR w/ Web Port";
	public static final String CAMERA_GADSPOT_DVR_WEB = "Gadspot GS2002 DVR w/ Web Port";
	public static final String CAMERA_SVAT_DVR_WEB = "SVAT DVR w/ Web Port";

	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 17;
	/**
	 * The channel is zero-based, so camera instance 3 requests ch=2.
	 */
	static final String URL_PATH_IMAGE0 = "/snapshot.html?ch=%1$d";
	
	public CameraICanTekMyDvrISeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		// The map is static and created by the first constructor; getBitmap2 reads it without
		// checking for null.
		if (g_lastCamInstance == null){
			g_lastCamInstance = new HashMap<String, String>();
		}
	}
	

	/**
	 * Taken from the stream's response headers, with END_MARKER_BINARY passed along, when the
	 * connection opens; the frame reader uses it to find where each frame ends.
	 */
	byte[] endMarker;
	// keeps one mjpeg connection open and reads a frame from it per call
	public Bitmap getBitmap0(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// Connects only when no stream is open. If the connection fails, _s stays null, the method
		// returns null and the next call tries again.
		if (_s == null){
			int iCamInstance = StringUtils.toint(m_strCamInstance,1) - 1;

			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE0, iCamInstance);
	
			try {
				_s = WebCamUtils.createSocketResponse(strUrl,
						getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null){
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			try {
				InputStream is = _s.getInputStream();
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, iScaleDown, endMarker, null, 0);
				// This reads and consumes one byte past the frame; any value other than 0x4a drops
				// the connection so the next call opens a fresh one.
				if (output != null && is.read() != 0x4a){// 4a == 'J'
					lostFocus();
				}
			} catch (Exception e) {
				lostFocus();
			}

			// The socket is kept open only while the view is visible, frames are arriving and the
			// thread is not interrupted.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()){
				lostFocus();
			}
		}

		return output;
	}
	
	@Override
	public void lostFocus(){
		// Clearing _s makes the next getBitmap0 call reconnect and re-read endMarker.
		WebCamUtils.close(_s);
		_s = null;
	}

	WebCamUtils.CreateSocketResponse _s;
	
	static final String URL_PATH_IMAGE1 = "/snapshot_m.html?ch=%1$d";

	
	/**
	 * Makes one request per call and keeps no state, using the same zero-based channel as the
	 * stream scheme.
	 */
	public Bitmap getBitmap1(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strPath = String.format(URL_PATH_IMAGE1, iCamInstance);
		String strUrl = m_strUrlRoot + strPath;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	// last requested cam instance per url root
	static HashMap<String, String> g_lastCamInstance;
	
	/**
	 * The camera instance is inserted unchanged, unlike the ch= paths, so instance 3 gives
	 * /stillimg3.jpg.
	 */
	static final String URL_PATH_IMAGE2 = "/stillimg%1$s.jpg";
	
	// need lock, shares g_lastCamInstance
	public Bitmap getBitmap2(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		try{
			// HTTP 1.1 is set for this thread only, and the finally block puts 1.0 back even if
			// the fetch throws.
			WebCamUtils.setThreadLocalHttpVersion("1.1");
			// The lock is class-wide, so instances sharing a URL root cannot interleave their read
			// and update of g_lastCamInstance with their frame fetches.
			synchronized (CameraICanTekMyDvrISeries.class) {
				String camInstance = getCamInstance();
				String lastCamInstance = g_lastCamInstance.get(m_strUrlRoot);

				String strPath = String.format(URL_PATH_IMAGE2, camInstance);
				String strUrl = m_strUrlRoot + strPath;

				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

				// loop back and get another frame if we changed cameras
				if (lastCamInstance == null || !lastCamInstance.equals(camInstance)){
					g_lastCamInstance.put(m_strUrlRoot, camInstance);

					// After a channel change, frames are refetched for up to 1500 ms or until the
					// thread is interrupted, and the last fetch is returned, which may be null.
					// When the first fetch fails, no refetching happens.
					if (output != null){
						long lStart = System.currentTimeMillis();
						do {
							if (System.currentTimeMillis() - lStart >= 1500){
								break;
							}
							output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
						} while (!Thread.currentThread().isInterrupted());
					}
				}

				return output;
			}
		} finally{
			WebCamUtils.setThreadLocalHttpVersion("1.0");
		}
	}
	
	/**
	 * -1 means no scheme has worked yet; 0, 1 and 2 select getBitmap0, 1 and 2. It is set only on
	 * success, so a call where every scheme fails probes again next time, and nothing here resets
	 * it if the chosen scheme later fails.
	 */
	int _iImagePath = -1;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		if (_iImagePath < 0) {
			output = getBitmap0(iScreenWidth, iScreenHeight, bIsVisible);
			if (output != null) {
				_iImagePath = 0;
			} else {
				output = getBitmap1(iScreenWidth, iScreenHeight, bIsVisible);
				if (output != null) {
					_iImagePath = 1;
				} else {
					output = getBitmap2(iScreenWidth, iScreenHeight, bIsVisible);
					if (output != null) {
						_iImagePath = 2;
					}
				}
			}
		} else {
			switch (_iImagePath) {
				case 0:
					output = getBitmap0(iScreenWidth, iScreenHeight, bIsVisible);
					break;
				case 1:
					output = getBitmap1(iScreenWidth, iScreenHeight, bIsVisible);
					break;
				case 2:
					output = getBitmap2(iScreenWidth, iScreenHeight, bIsVisible);
					break;
			}
		}

		return output;
	}


}
