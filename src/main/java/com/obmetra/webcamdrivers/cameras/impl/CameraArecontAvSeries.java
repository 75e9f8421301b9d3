/*
 * Retrieves images from an Arecont AV camera, first querying the sensor width and height once with
 * plain-text HTTP requests. While the view is visible and the size is known, frames come from a
 * persistent half-resolution MJPEG stream covering the full sensor. Otherwise any stream is closed
 * and one JPEG is fetched per call, from a size-qualified URL or from plain "/img.jpg" when the
 * size is unknown. isBackgroundForegroundBitmapMethodsDifferent reports this split between the
 * visible and hidden paths.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraArecontAvSeries extends CameraInterface.Stub {
	public final static String CAMERA_MAKE_MODEL = "Arecont AV Series";
	
	final static String URL_PATH_IMAGE_SIMPLE = "/img.jpg";
	/**
	 * %1$s is the channel text or empty, and %2$d/%3$d are the sensor width and height, so a blank
	 * channel on a 2048x1536 sensor gives "/image?res=half&x1=2048&y1=1536".
	 */
	final static String URL_PATH_IMAGE = "/image%1$s?res=half&x1=%2$d&y1=%3$d";
	final static String URL_PATH_MJPEG = "/mjpeg%1$s?res=half&x1=%2$d&y1=%3$d";
	/**
	 * Passed as the alternative boundary when the stream headers are searched for one.
	 */
	final static byte[] END_MARKER = "--fb".getBytes();

	final static int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Leave Ch.# field blank for single channel models.";
		}
	}

	public CameraArecontAvSeries(final CameraProviderInterface creator, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(creator, strUrlRoot, strUsername, strPassword);
		// Starting scale-down settings are set before the first frame is read.
		getScaleState().setInitialScaleDown(2, 4);
	}

	/**
	 * -1 means the size has not been queried yet, 0 means the query failed, and a positive value
	 * is the size the camera reported.
	 */
	int _iSensorWidth = -1;
	int _iSensorHeight = -1;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;

    @Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean isVisible) {
    	Bitmap bitmap = null;

    	// query the sensor size once
    	if (_iSensorWidth < 0) {
        	String strVal;
			{
				{
					final String strUrl = m_strUrlRoot + "/get?sensorwidth";
					strVal = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	    			// The value after "=" is parsed, so "sensorwidth=2048" gives 2048, and an
	    			// unparsable reply gives 0.
	    			_iSensorWidth = StringUtils.toint(StringUtils.getValueBetween(strVal, "=", null), 0);
				}
				// Height is only queried after a positive width; otherwise it is set to 0. Either
				// way the width is no longer negative, so the query never repeats.
				if (_iSensorWidth > 0) {
					final String strUrl = m_strUrlRoot + "/get?sensorheight";
					strVal = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
					_iSensorHeight = StringUtils.toint(StringUtils.getValueBetween(strVal, "=", null), 0);
				} else {
					_iSensorHeight = 0;
				}
			}
    	}

    	// mjpeg stream when visible, single images otherwise
		if (isVisible && _iSensorHeight != 0) {
			if (_is == null) {
				// A blank channel yields "/mjpeg?res=half&x1=...&y1=...".
				final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_strCamInstance != null ? m_strCamInstance : "", _iSensorWidth, _iSensorHeight);

	    		try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
	    			final List<Header> headers = _s.getResponseHeadersMap();
	    			endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
	                Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if (_is != null) {
				final int iScaleDown = getScaleState().getScaleDown(isVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception e) {
					// a failed read drops the connection below
				}
	    		// Visibility is not checked here because this branch only runs while visible.
	    		if (bitmap == null || Thread.currentThread().isInterrupted()) {
	    			lostFocus();
	    		}
			}
		} else {
			// Any stream left from the visible path is closed before the single-image fetch.
			lostFocus();
			final String strUrl;
	    	// Height 0 means the sensor size was missing or unparsable, so no size
	    	// parameters are sent.
	    	if (_iSensorHeight == 0) {
	    		strUrl = m_strUrlRoot + URL_PATH_IMAGE_SIMPLE;
	    	} else {
	    		strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_strCamInstance != null ? m_strCamInstance : "", _iSensorWidth, _iSensorHeight);
	    	}
			final int iScaleDown = getScaleState().getScaleDown(isVisible);
			// This path keeps no connection; each call makes its own request.
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}

       return bitmap;
    }

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

}
