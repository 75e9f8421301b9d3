/*
 * Variant of the NDF831 driver that uses the CIF-sized JPEG and MJPEG endpoints and a different
 * initial scale-down. While the view is visible and MJPEG is enabled, it keeps the stream open and
 * reads one frame per call. Otherwise it closes the stream and fetches a single JPEG. Unlike the
 * parent it does not loop past audio placeholder frames. Its own stream fields hide the parent's,
 * and lostFocus closes both sets.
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

public class CameraMessoaNcr870 extends CameraMessoaNdf831 {
	public final static String CAMERA_MESSOA_NCR870="Messoa NCR870";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}}

	final static int CAPABILITIES = 4097;
	final static String URL_PATH_IMAGE = "/ipcam/jpegcif.cgi";
	final static String URL_PATH_MJPEG = "/ipcam/mjpegcif.cgi";


	public CameraMessoaNcr870(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Runs after the parent constructor's setInitialScaleDown(2, 4), so these values are the
		// ones left in effect.
		getScaleState().setInitialScaleDown(1, 2);
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	/**
	 * These hide the parent fields of the same names; this class's getBitmap only touches these.
	 */
	InputStream _is = null;
	WebCamUtils.CreateSocketResponse _s = null;
	byte endMarker[];
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		if (bIsVisible && m_bUseMjpeg) {
			// Records whether this call opened the stream, so a failure on its very first frame
			// disables MJPEG.
			boolean bNewConn = (_s==null);
			if (_s==null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// Once false, every later call takes the single-JPEG branch.
					m_bUseMjpeg = false; // this is permanent
				}
			}

			if (_s!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					// One read only; any exception is swallowed and leaves output null.
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
				}
				catch (Exception e) {
				}
				// Closing the stream here makes the next visible call reconnect.
				if (output==null || Thread.currentThread().isInterrupted()) 
					lostFocus();
				if (bNewConn && output==null) {
					// set this to false so that next callbacks don't have to retry the MJPEG interface.
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						// The recursion ends because m_bUseMjpeg is now false, so it takes the
						// single-JPEG branch.
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}

		else {
			// Releases any open stream so a hidden or non-MJPEG view holds no connection.
			lostFocus();

			// get image
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

		}

		return output;
	}
	
	

	@Override
	public void lostFocus() {
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
		// super.lostFocus closes the parent's hidden _is and _s as well.
		super.lostFocus();
	}
}
