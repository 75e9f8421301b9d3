/*
 * Drives a group of IP cameras that share one HTTP interface. While the view is visible, it keeps
 * one MJPEG stream open across calls in _s and _is and reads one frame per getBitmap call;
 * otherwise it fetches one JPEG still per call. lostFocus closes the shared stream, so the next
 * visible call reconnects. If a stream opened in the same call yields no frame, MJPEG is switched
 * off for the life of the object. Audio comes from a separate raw PCM endpoint.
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

public class CameraVeoVidiOriteSweex extends CameraInterface.Stub {

	public static final String CAMERA_VEO_VIDI = "Veo/Vidi Observer IP";
	public static final String CAMERA_ORITE_ = "Orite IP-301";
	public static final String CAMERA_GADSPOT_1000_1600 = "Gadspot NC-1000/1600 Series";
	public static final String CAMERA_SWEEX_ = "Sweex IP Network Camera";
	public static final String CAMERA_TOSHIBA_WR01A_ = "Toshiba IK-WR01A";
	public static final String CAMERA_TOSHIBA_WB02A_ = "Toshiba IK-WB02A";
	public static final String CAMERA_PIXORD_P405 = "Pixord P405";
	final static String URL_PATH_IMAGE = "/Jpeg/CamImg.jpg";
	final static String URL_PATH_MJPEG = "/GetData.cgi?Status=0";
	final static int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	/**
	 * Starts true and can only become false; once false, getBitmap takes the still-image branch on
	 * every call.
	 */
	boolean m_bUseMjpeg = true;
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Frame boundary for the MJPEG reader. It is taken from the response headers when the stream
	 * opens and reused for every frame read from that stream.
	 */
	byte[] endMarker;

	public CameraVeoVidiOriteSweex(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;
			if (_s == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// MJPG
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// A failed connect leaves _s null, so this call returns null and the following
					// calls fetch stills.
					m_bUseMjpeg = false;
				}
			}
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} catch (Exception ex) {
				}
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// Only a stream opened in this same call is judged unusable; a failure on an
				// already running stream just closes it so the next call reconnects. With MJPEG
				// now off, the recursive call goes straight to the still-image branch.
				if (bNewConn && bitmap == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		} else {
			// Closing first means a stream left open by an earlier visible call does not stay open
			// while stills are fetched.
			lostFocus();
			// URL_PATH_IMAGE has no format specifiers, so the screen size does not change the
			// path.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		AudioStub as = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return as;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
