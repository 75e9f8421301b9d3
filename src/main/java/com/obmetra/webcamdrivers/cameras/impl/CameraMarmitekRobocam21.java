/*
 * Reads frames from a camera's MJPEG stream and keeps the connection open between calls. It
 * switches for good to single JPEG snapshots when the stream cannot be opened or gives no frame on
 * a fresh connection. The stream and socket are held in fields, and lostFocus closes both so that
 * the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraMarmitekRobocam21 extends CameraTrendNetIp410n422Series {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
    public static final String CAMERA_AIRLINK_500 = "Airlink AICN500 Series";
    public static final String CAMERA_AIRLINK_747 = "Airlink SkyIPCam 747 Series";
    public static final String CAMERA_ALINK_IPC1 = "A-Link IPC1";
	public static final String CAMERA_ALINK_IPC2 = "A-Link IPC2";
	public static final String CAMERA_ALLNET_2281 = "Allnet 2281";
	public static final String CAMERA_C54NETCAM2 = "Conceptronic C54NETCAM2";
	public static final String CAMERA_DIGICOM_100W = "Digicom 100W";
    public static final String CAMERA_FITI_CS1300 = "Fitivision CS1300";
    public static final String CAMERA_MARMITEK_IP_EYE_ANYWHERE = "Marmitek IP Eye Anywhere";
    public static final String CAMERA_MARMITEK_ROBOCAM21 = "Marmitek IP RoboCam 21";
    public static final String CAMERA_MARMITEK_ROBOCAM_1011_X41 = "Marmitek IP RoboCam 10/11/541/641";
    public static final String CAMERA_SWANN_IP3G_1000 = "Swann IP-3G ConnectCam 1000";

	public CameraMarmitekRobocam21(CameraProviderInterface classProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int CAPABILITIES = 21007;

    static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
    static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpeg.cgi";
    
	/**
	 * Starts true and is only ever set false, so after one fallback this instance stays on
	 * snapshots.
	 */
	boolean m_bUseMjpeg = true; 
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary taken from the stream's response headers, with END_MARKER as the default.
	 */
	byte[] endMarker;
	
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// The snapshot path first closes any stream left open from earlier MJPEG use.
		if (m_bUseMjpeg == false) {
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE; 
	        int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else {
			boolean bNewConn = false;
			if (_is == null) {
				bNewConn = true;
		        String strUrl = m_strUrlRoot + URL_PATH_MJPEG; 
		        try {
			        _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
			        _is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
			        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
		        }
		        catch (Exception ex) {
		        	Log.d(TAG, "create mjpeg connection failed", ex);
		        	// A failed connect leaves _is null, so the MJPEG read below is skipped and
		        	// this call returns null; later calls use snapshots.
		        	m_bUseMjpeg = false;
		        }
			}
			if (_is != null) {
			    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
		            output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
		        }
		        catch (Exception ex) {
		        }
				
				// A failed read closes the stream so the next call opens a new one, and so does an
				// interrupted thread even when a frame was read.
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();
				
				// mjpeg not working on a fresh connection, fall back to single images
				if (bNewConn && output == null) {
					// The recursive call runs only once: with the flag now false it takes the
					// snapshot branch.
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
		        
			}
		}
		
		return output;
	}
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
