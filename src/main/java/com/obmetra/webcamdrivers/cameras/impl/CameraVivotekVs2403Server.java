/*
 * Fetches frames from one video input of a Vivotek VS2403 server, chosen by the camera instance.
 * Background calls load one JPEG each. Visible calls keep an MJPEG connection open across calls in
 * _is, _s and endMarker. lostFocus closes that connection, so going to the background or a failed
 * read forces a reconnect on the next visible call. setRelay drives the digital output of the same
 * instance number.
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

public class CameraVivotekVs2403Server extends CameraInterface.Stub {
	final static String TAG = CameraVivotekVs2403Server.class.getSimpleName();
	public static final String CAMERA_MAKE_MODEL = "Vivotek VS2403 Video Server";
	final static int CAPABILITIES = 529;
	final static String URL_PATH_IMAGE = "/cgi-bin/video%1$s.jpg?size=2&quality=3";
	final static String URL_PATH_MJPEG = "/cgi-bin/video.jpg?cam=%1$s&quality=3&size=2";
	
	// for MJPEG
	InputStream _is;
	/**
	 * Part boundary from the MJPEG response headers, with END_MARKER as the default.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;

	public CameraVivotekVs2403Server(CameraProviderInterface crsi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(crsi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap output = null;

		if (!bIsVisible) {
			
			lostFocus(); // close the mjpeg one
			
			// The instance is used as the video number; instance "2" gives /cgi-bin/video2.jpg.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(), getPassword(), iScaleDown);
			
		} else {
			
			// Connects only when no stream is open. On failure the error is logged, _is stays null
			// and null is returned. The next visible call tries again, because no fallback flag is
			// kept.
			if (_is==null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
							getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					final List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (_is!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				try {
					// Reads one frame per call. An exception is swallowed and leaves output null,
					// which then closes the stream below.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(
							_is, false, iScaleDown, endMarker,
							null, 0);
				} catch (Exception e) {
				}
				if (output == null
						|| Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
			
		return output;
	}

	
	
	@Override
	public void lostFocus() {

		CloseUtils.close(_is);
		_is=null;
        WebCamUtils.close(_s);
        _s=null;
		
	}
	

	@Override
	public boolean setRelay(int iRelay, boolean value) {
	      // Instance 1 with value true gives setdo.cgi?do1=o, and false sends c. Any non-null
	      // response counts as success.
	      String strUrl = m_strUrlRoot + "/cgi-bin/setdo.cgi?do" + getCamInstance() +
	    		  "=" + (value ? "o" : "c");
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			return text != null;
	}
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Must enable HTTP Port on server (default is 22810)";
		}
	}
}
