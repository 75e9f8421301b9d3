/*
 * Streams MJPEG frames from the camera over one long-lived socket response, read one frame per
 * getBitmap call. The first call, or any call after a teardown, opens the stream and gets the
 * frame end marker from the response headers. Later calls keep reading from the same stream, which
 * getBitmap and lostFocus share through the fields. lostFocus closes and clears that state, so the
 * next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraLinksysWvc54GSeries extends CameraInterface.Stub {
	public static final String CAMERA_LINKSYS_WVC54G = "Linksys WVC54G Series";
	public static final String CAMERA_PLANET_ICA150 = "Planet ICA-150";
	
	static final int CAPABILITIES = 1;
	
    static final String URL_PATH_MJPEG = "/img/mjpeg.jpg";
    /**
     * Given to CameraUtils.getEndMarkerFromHeaders along with the response headers to choose the
     * byte sequence that ends each frame.
     */
    static final byte [] END_MARKER = "--Se".getBytes();

    public CameraLinksysWvc54GSeries(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "May require an admin account.";
		}
	}
    
	/**
	 * Connection state shared by getBitmap and lostFocus; null means no stream is open.
	 */
	InputStream _inputStream;
	WebCamUtils.CreateSocketResponse _socketResponse;
	byte [] endMarker;
	
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap bitmap = null;
    	
    	// Reconnect only when no stream is open; if the connect throws before _socketResponse is
    	// assigned, the read below is skipped, null is returned and the next call tries again.
    	if (_inputStream == null) {
    		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
            try {
            	_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
            	_inputStream = _socketResponse.getInputStream();
    			List<Header> headers = _socketResponse.getResponseHeadersMap();
    	        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            }
            catch (Exception e) {
            	Log.d(TAG, "create mjpeg connection failed", e);
            }
    	}

    	if (_socketResponse != null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try {
            	// Read errors are swallowed; the bitmap stays null, which triggers the teardown
            	// below.
            	bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_inputStream, false, iScaleDown, endMarker, null, 0);
            } catch (Exception e) {
            }
            // Dropping the connection when hidden, after a failed read or on interruption makes
            // the next call open a fresh stream instead of reading a stale or broken one.
            if (!bIsVisible || bitmap == null || Thread.currentThread().isInterrupted()) {
            	lostFocus();
            }
    	}
		return bitmap;
    }

    public void lostFocus() {
    	CloseUtils.close(_inputStream);
    	_inputStream = null;
    	WebCamUtils.close(_socketResponse);
    	_socketResponse = null;
    }
    
    public void logout() {
	}
}
