/*
 * Driver for a network camera that supplies frames and audio. getBitmap first asks the inherited
 * getLastFrameFromAudioFfmpeg for a frame. If it gets none and the view is visible, it keeps one
 * MJPEG stream open in _s and _is across calls; otherwise it closes that stream and fetches single
 * still images. createAudio probes an RTSP URL once, caches the result in _iUseRtsp, and picks
 * RTSP audio or HTTP audio from it. lostFocus releases the shared stream state, and the next
 * visible getBitmap call reopens it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraDlinkDcs2230 extends CameraInterface.Stub {
	
	public static final String CAMERA_DLINK_DCS2103 = "DLink DCS-2103";
	public static final String CAMERA_DLINK_DCS2130 = "DLink DCS-2130/2210";
	public static final String CAMERA_DLINK_DCS_2230 = "DLink DCS-2230";
	public static final String CAMERA_ENEO_GXD_1710M = "eneo GXD-1710M/IR";

	static final int CAPABILITIES = 20481;
	
	static final String URL_PATH_IMAGE = "/dms?nowprofileid=2";
	static final String URL_PATH_MJPEG = "/ipcam/stream.cgi?nowprofileid=2";
	
	
	/**
	 * Built from the MJPEG response headers, with END_MARKER as the second argument, and passed to
	 * every frame read on _is.
	 */
	byte[] endMarker;
	/**
	 * Starts true and is only ever cleared in this class, so after one failure every later call
	 * uses still images.
	 */
	boolean m_bUseMjpeg;
	// -1 = not yet checked, 0 = rtsp unavailable, 1 = rtsp available
	int _iUseRtsp = -1;
	WebCamUtils.CreateSocketResponse _s;

	InputStream _is;
	
	public CameraDlinkDcs2230(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(2, 4);
		
		m_bUseMjpeg = true;

	}

	@Override
	public AudioStub createAudio() {
		// The probe runs only once per instance. The flag is set to 0 before the request, so any
		// status other than 200, such as 401 or 404, selects HTTP audio.
		if (_iUseRtsp < 0) {
			_iUseRtsp = 0;
	        String strUrl = new StringBuilder().append(m_strUrlRoot).append("/live2.sdp").toString();
	        
	        int statusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
	        if (statusCode == 200) {
	        	_iUseRtsp = 1;
	        }
		}
    
        AudioStub audio;
        if (_iUseRtsp == 1) {
    		String strUrl = new StringBuilder().append(m_strUrlRoot).append("/live2.sdp").toString();
    		audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
        } else {
			String strUrlRecord = new StringBuilder().append(m_strUrlRoot).append("/ipcam/speakstream.cgi").toString();
	        audio = new AudioDlinkDcs6815(m_strUrlRoot, "/ipcam/audio.cgi", strUrlRecord, 
	        		getUsername(), getPassword());
        }
        
        return audio;
		
	}
	
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Visible calls read the persistent MJPEG stream, while background calls fetch single
		// images.
		return true;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		
		if (bitmap == null) {
			
			// mjpeg way using persistent connection
			
			if (bIsVisible && m_bUseMjpeg) {
				boolean bNewConn = false;
				
				// A null stream means this is the first call or lostFocus ran, so a new connection
				// is opened.
				if (_is == null) {
					bNewConn = true;
		    		String strUrl = new StringBuilder().append(m_strUrlRoot).append(URL_PATH_MJPEG).toString();
		    		
		    		try {
			    		_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
			    				null, WebCamUtils.READ_TIMEOUT, null, true);
			    		
			    		_is = _s.getInputStream();
			    		List<Header> headerList = _s.getResponseHeadersMap();
			    		endMarker = CameraUtils.getEndMarkerFromHeaders(headerList, END_MARKER);
		    		} catch (Exception e) {
		    			Log.d(TAG, "create mjpeg connection failed", e);
		    			// _is stays null, so this call returns null and later calls go to the
		    			// still-image branch.
		    			m_bUseMjpeg = false;
		    		}
				}

				if (_is != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		    		try {
				    	Bitmap bitmapOut = null;
		    			bitmapOut = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker,
		    					null, 0);
		    			
		    			bitmap = bitmapOut;
		    		} catch (Exception e) {
					}

		    		// Closing here makes the next call reconnect instead of reading a broken or
		    		// abandoned stream.
		    		if (bitmap == null || Thread.currentThread().isInterrupted()) {
		    			lostFocus();
		    		}
		    		
		    		// if we just created a connection, and it failed, then it is possible it doesn't support it
		    		// so disable using that method for the rest of the session and try it again
		    		// then the non persistent connection method
		    		if (bNewConn && bitmap == null) {
		    			m_bUseMjpeg = false;
		    			
		    			// if thread is not interrupted and failed connection, then retry, otherwise assume it was interrupted
		    			// and we should exit quickly
		    			if (!Thread.currentThread().isInterrupted()) {
		    				// m_bUseMjpeg is now false, so this call takes the still-image branch
		    				// and the recursion stops after one level.
		    				bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		    			}
		    		}
				}
			} else {
				// Closes any MJPEG stream left open from an earlier visible call before falling
				// back to still images.
				lostFocus();
				String strUrl = new StringBuilder().append(m_strUrlRoot).append(URL_PATH_IMAGE).toString();
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), 
						iScaleDown);
			}
		}

		
		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Both fields are nulled so the next visible getBitmap call opens a fresh connection.
		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	

	public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Select g726 audio codec in camera settings. Audio may be slow to start.";
		}
		
	}
}
