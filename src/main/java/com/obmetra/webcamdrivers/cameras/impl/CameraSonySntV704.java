/*
 * Fetches frames from the camera over HTTP: a background call makes one still-JPEG request, while
 * foreground calls read frames one by one from a persistent MJPEG stream. The open stream, its
 * connection and its frame end marker are kept in fields between calls, so consecutive foreground
 * calls reuse one connection. lostFocus tears that connection down; it runs when a background call
 * arrives, when a read yields no bitmap and when the thread is interrupted.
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

public class CameraSonySntV704 extends CameraInterface.Stub {
    public static final String CAMERA_SONY_SNT_V704 = "Sony SNT-V704";
    
	final static int CAPABILITIES = 17;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    }
	
    /**
     * Both templates take the camera instance as %1$s, so instance "2" gives
     * "/CH2/oneshotimage.jpg".
     */
    final static String URL_PATH_IMAGE = "/CH%1$s/oneshotimage.jpg";
    final static String URL_PATH_MJPEG = "/command/image.cgi?grant=User&channelno=%1$s";

    public CameraSonySntV704(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * A non-null _is means a stream is open and will be reused by the next foreground call; _s
     * owns the connection behind it.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;

    @Override
    public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isForeground) {
		Bitmap ret = null;

    	// The stream is dropped first so a connection opened in the foreground does not stay open
    	// while stills are fetched.
    	if (!isForeground) {
    		lostFocus();
    		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
    		int scaleDown = getScaleState().getScaleDown(isForeground);
    		ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
    	}
    	else {
    		// A connection is opened only when none is open; if opening fails, _is stays null and
    		// the call returns null, so the next call tries again.
    		if (_is == null) {
    			
    			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
				try {
					_s = WebCamUtils.createSocketResponse(
		    				strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
		            List<Header> headers = _s.getResponseHeadersMap();
		            // The frame boundary comes from this response's headers and is reused for
		            // every later frame read from the same stream.
		            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
    		}
    		if (_is != null) {
	    		int scaleDown = getScaleState().getScaleDown(isForeground);
	    		try {
					// A swallowed exception leaves ret null, which closes the connection below.
					ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				} catch (Exception e) {
				}
	    		// Dropping the connection here makes the next foreground call reconnect instead of
	    		// reading from a broken or abandoned stream.
	    		if (ret == null || Thread.currentThread().isInterrupted()) {
	    			//remove last connection
		    		lostFocus();
	    		}
	        }
    	}
		return ret;
    }

    @Override
	public void lostFocus() {
    	CloseUtils.close(_is);
		_is = null;
    	// Both fields are nulled so that getBitmap treats the stream as closed and reopens it.
    	WebCamUtils.close(_s);
		_s = null;
	}

	@Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	return true;
    }
}
