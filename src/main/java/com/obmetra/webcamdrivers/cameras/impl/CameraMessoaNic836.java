/*
 * Drives a camera that is read only through an MJPEG stream, with no single-JPEG fallback.
 * getBitmap opens the stream on demand and reads one frame per call. It closes the connection when
 * the view is hidden, the read gives nothing or the thread is interrupted, so the next call
 * reconnects. Audio comes from a separate CGI through an AudioPanasonicWvNpSeries stub.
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

public class CameraMessoaNic836 extends CameraInterface.Stub {
	public final static String CAMERA_MESSOA_NIC836="Messoa NIC836";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}}

	final static int CAPABILITIES = 4097;
	final static String URL_PATH_MJPEG = "/cgi-bin/getstream.cgi";

	/**
	 * Fallback part separator, used when the response headers give none.
	 */
	final static byte END_MARKER[] = "--IP".getBytes();

	public CameraMessoaNic836(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}



	InputStream _is = null;
	WebCamUtils.CreateSocketResponse _s = null;
	byte endMarker[];
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		if (_s==null) {
			// The path has no format placeholders, so String.format returns it unchanged and
			// ignores the credentials passed.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();

				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e) {
				// The failure is not remembered, so every later call tries to connect again and
				// returns null meanwhile.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s!=null) {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				// No pre-decoder is passed, unlike the Messoa NDF831 driver.
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e) {
			}
			// When not visible, one frame is still read but the connection is closed after it, so
			// each background refresh opens a new connection.
			if (!bIsVisible || output==null || Thread.currentThread().isInterrupted()) 
				lostFocus();

		}

		return output;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/cgi-bin/getstreamaudio.cgi";
		// A new stub is built on every call; none is kept by this class.
		AudioStub output = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 131);
		return output;
	}
}
