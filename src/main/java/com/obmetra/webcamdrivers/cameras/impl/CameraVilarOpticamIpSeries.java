/*
 * Drives a network camera over HTTP. getBitmap opens one MJPEG stream the first time it is needed
 * and then decodes one frame per call. The pan, home and extra-button methods each send a single
 * CGI request and count any reply text as success. The stream response, its input stream and the
 * frame boundary are shared fields that are set together on connect and cleared together by
 * lostFocus, so the next getBitmap reconnects. Extra buttons are looked up by index in
 * g_extraLabels and dispatched in extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraVilarOpticamIpSeries extends CameraInterface.Stub {
	static final String URL_PATH_MJPEG = "/cgi/sf.cgi";

	public static final String CAMERA_VILAR_IPC1002 = "Vilar/Vipcam VS-IPC1002";
	public static final String CAMERA_EMINENT_4482 = "Eminent EM4482";
	public static final String CAMERA_OPTICAM_IP = "Opticam IP Camera";
	
	static final int CAPABILITIES = 11;

	/**
	 * Default boundary, passed with the response headers to CameraUtils.getEndMarkerFromHeaders;
	 * the returned array is kept in endMarker and used to split frames.
	 */
	static final byte[] END_MARKER = "--IPCAM".getBytes();
	/**
	 * Also serves as the connection flag: null means getBitmap must open a new stream before
	 * reading.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	byte[] endMarker;

	/**
	 * The order here fixes the button index mapping: index 0 is brightness down and index 5 is the
	 * vertical scan.
	 */
	static final com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL g_extraLabels[] = new com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL[] {
		com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL.PAN_VERT
	};
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraVilarOpticamIpSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		// If createSocketResponse throws, the exception is only logged and socketResponse stays
		// null, so this call returns null and the next call tries to connect again.
		if (socketResponse == null) {					
			String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
			try {				
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				inputStream = socketResponse.getInputStream();
				List<Header>headers = socketResponse.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed",e);
			}		
		}
		
		if (socketResponse != null) {					
			// The scale-down factor is chosen on every call from the shared scale state and the
			// current visibility.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			// Any read exception is swallowed and leaves output null, which then closes the stream
			// below.
			try { output = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, endMarker, null, 0); } catch (Exception e2) { }
		
			// close the mjpeg connection if not visible, the read failed, or the thread was interrupted
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		// Both fields are nulled after closing so that getBitmap treats the camera as
		// disconnected; getBitmap itself calls this on a hidden view, a failed read or an
		// interrupt.
		CloseUtils.close(inputStream); inputStream = null;
		WebCamUtils.close(socketResponse); socketResponse = null;
	}

	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_home";
		// Success means only that some reply text arrived within the 15000 ms limit; the body is
		// not checked.
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		
		switch(pan) {
			case Left: 				
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_left";
				break;
			case Right:				
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_right";
				break;	
			case Up:				
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_up";
				break;
			case Down:				
				strUrl = m_strUrlRoot + "/cgi-bin/action?action=cam_mv&diretion=cam_down";
				break;
		}
		
		// A direction other than the four handled cases leaves strUrl null, so no request is sent
		// and false is returned.
		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = (text != null);
		}
				
		return output;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// The fixed label table is handed to ExtraButtons, which resolves the index.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		
		switch(extra) {
			case BRIGHTNESS_DECR:     
				strUrl= m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=sub";
				break;
			case BRIGHTNESS_INCR:     
				strUrl= m_strUrlRoot + "/cgi-bin/action?action=bright_chg&CamInfo_Brightness=add";
				break;
			case CONTRAST_DECR:       
				strUrl= m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=sub";
				break;
			case CONTRAST_INCR:       
				strUrl= m_strUrlRoot + "/cgi-bin/action?action=contrast_chg&CamInfo_Contrast=add";
				break;	
			case PAN_HORZ:       
				strUrl= m_strUrlRoot + "/cgi-bin/action?action=pan_scan";
				break;
			case PAN_VERT:       
				strUrl= m_strUrlRoot + "/cgi-bin/action?action=tilt_scan";
				break;
		}
		
		// The same rule as for panning applies: any non-null reply within 15000 ms counts as
		// success.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml!=null);
	}
}
