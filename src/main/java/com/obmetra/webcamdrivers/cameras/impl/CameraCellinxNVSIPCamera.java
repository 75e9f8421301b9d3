/*
 * Drives a network video recorder camera through /api/ HTTP endpoints: getBitmap reads frames from
 * one MJPEG stream selected by the camera instance number, and PTZ key presses set continuous pan,
 * tilt or zoom speeds that the key-up requests set back to zero. The socket, input stream and end
 * marker persist in fields between calls, and lostFocus closes them so the next getBitmap
 * reconnects. There is no single-image path, so a stream that cannot be opened makes getBitmap
 * return null and retry on the next call. Audio is fetched over RTSP from the same host.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraCellinxNVSIPCamera extends CameraInterface.Stub {
	public static final String CAMERA_CELLINX_NVR = "Cellinx NVR IP Camera";

    static final String TAG = CameraCellinxNVSIPCamera.class.getSimpleName();
    /**
     * Passed to getEndMarkerFromHeaders when the stream is opened, alongside the response headers.
     */
    static final byte[] END_MARKER = "--bo".getBytes();
    static final int CAPABILITIES = 4895;
	/**
	 * %1$s is the camera instance number, matching the Ch.# hint in getComment; instance "2" gives
	 * "...StreamNumber=2".
	 */
	static final String URL_PATH_MJPEG = "/api/mjpegvideo.cgi?InputNumber=1&StreamNumber=%1$s";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field. Must select MJPEG for stream in camera settings.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}
	
	public CameraCellinxNVSIPCamera(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);	
	}
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		// The stream is opened whether or not the view is visible; a failed open is only logged,
		// so this call returns null and the next one tries again.
		if (_s == null) {
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
			try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
		            List<Header> headers = _s.getResponseHeadersMap();
		            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e2) {
		            Log.d(TAG, "create mjpeg connection failed", e2);
			}
		}
		
		if (_s != null) {
	        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				// When no more bytes are buffered after a frame the stream is closed, so the next
				// call opens a new connection.
				if (_is.available() <= 0) {
					lostFocus();
				}
			} 
			catch (Exception e) {
			}
            // Background calls still read one frame and then close the stream, so each background
            // refresh costs a new connection.
            if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted()) {
            		lostFocus();
            }			
		}
		
		return bitmap;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bSuccess = false;
		String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&GoHome=do";
		String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strTxt != null) {
			bSuccess = true;
		}
		return bSuccess;
	}	
	
	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bSuccess = false;
		// The preset number is sent to the camera unchanged.
		String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&GotoPreset=" + iPreset;
		String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strTxt != null) {
			bSuccess = true;
		}
		return bSuccess;
	}	
	
	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bSuccess = false;
		String strUrl = null;
		switch (dir) {
		case Left:
			// The sign sets direction: negative pan speed moves left, positive tilt speed moves
			// up, at fixed magnitudes 40 and 30.
			strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=-40";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=40";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&TiltSpeed=30";
			break;
		case Down: 
			strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&TiltSpeed=-30";
			break;
		}
		if (strUrl != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, which is told whether it
			// succeeded.
			downCmdStart();
			String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strTxt != null) {
				bSuccess = true;
			}
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean panKeyUp(PanDirection dir) {
		upCmdStart(200);
		// One stop request zeroes pan, tilt and zoom speeds together, the same request zoomKeyUp
		// sends.
		String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=0&TiltSpeed=0&ZoomSpeed=0";
		String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strTxt != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		
		String strUrl = null;
		switch (dir) {
		case IN:
			// Positive zoom speed zooms in and negative zooms out, both at magnitude 15.
			strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&ZoomSpeed=15";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&ZoomSpeed=-15";
			break;
		}
		if (strUrl != null) {
			String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strTxt != null) {
				bSuccess = true;
			}
		}

		return bSuccess;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&PanSpeed=0&TiltSpeed=0&ZoomSpeed=0";
		String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strTxt != null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean bSuccess = false;
		// The relay number is not used; the request always targets auxiliary output 1, e.g.
		// "SetAuxOn=1" to switch it on.
		String strUrl = m_strUrlRoot + "/api/ptz.cgi?PTZNumber=1&SetAux" + (value ? "On" : "Off") + "=1";
		String strTxt = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strTxt != null) {
			bSuccess = true;
		}
		return bSuccess;
	}
	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;
		String strUrl = m_strUrlRoot.replace("http://", "rtsp://");
		strUrl += "/audio1";
		audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		return audio;
	}

}
