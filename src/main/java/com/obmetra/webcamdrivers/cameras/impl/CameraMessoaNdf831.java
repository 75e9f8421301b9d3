/*
 * Drives cameras whose visible view comes from a persistent MJPEG connection and whose other
 * refreshes fetch single JPEGs. The MJPEG stream can carry audio/wav parts. CustomBitmapReader
 * sends those to the stub made by createAudio and returns the loading placeholder, which getBitmap
 * reads past, up to ten times. _s, _is and endMarker persist between calls. lostFocus closes them
 * when the view is hidden, a read yields null or the thread is interrupted. A failure right after
 * opening turns MJPEG off for good.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraMessoaNdf831 extends CameraInterface.Stub {
	public final static String CAMERA_MESSOA_NDF831="Messoa NDF831";
	public final static String CAMERA_AIRLIVE_POE_5010HD="AirLive POE-5010HD";
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}}

	final static int CAPABILITIES = 4097;
	final static String URL_PATH_IMAGE = "/ipcam/jpeg.cgi";
	final static String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";

	/**
	 * Starts true and only ever becomes false; the subclass reads and clears it too.
	 */
	boolean m_bUseMjpeg = true;

	public CameraMessoaNdf831(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		// Must exist before any MJPEG read, since getBitmap passes it to the reader.
		_customBitmapReader = new CustomBitmapReader();
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	InputStream _is = null;
	WebCamUtils.CreateSocketResponse _s = null;
	byte endMarker[];
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;

		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = (_s==null);
			if (_s==null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					List<Header> headers = _s.getResponseHeadersMap();
					// The part separator is taken from the response headers, with END_MARKER
					// passed as the fallback.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false; // this is permanent
				}
			}

			if (_s!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// Example: if the first three parts are audio, the fourth read's frame is
				// returned. If all ten are audio, the placeholder is returned, and the stream
				// stays open because it is non-null.
				final int TRIES_MAX = 10;
				int iTries=0;
				try {
					while (iTries++<TRIES_MAX) {
						if (Thread.currentThread().isInterrupted())
							break;
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
						// Reference comparison against the same placeholder that
						// CustomBitmapReader returns for audio parts.
						if (output==LastBitmapCache.getBitmapLoading(null))
							continue; // keep reading till we see a bitmap or max tries
						break;
					}
				}
				catch (Exception e) {
				}
				if (output==null || Thread.currentThread().isInterrupted()) 
					lostFocus();
				// Example: the stream opens but the first read throws, so m_bUseMjpeg becomes
				// false and the recursive call fetches a JPEG instead.
				if (bNewConn && output==null) {
					// set this to false so that next callbacks don't have to retry the MJPEG interface.
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted()) {
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}

		else {
			// Closes any open stream before the single-JPEG request, so a hidden view does not
			// keep the MJPEG connection.
			lostFocus();

			// get image
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

		}

		return output;
	}
	
	

	public void lostFocus() {
		// Both references are nulled so the next visible getBitmap call reopens the stream.
		CloseUtils.close(_is); _is = null;
		WebCamUtils.close(_s); _s = null;
	}


	CustomBitmapReader _customBitmapReader;
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {

		@Override
		public Bitmap customReadBitmapFromInputStream(String strHeader, int iMaxSize, InputStream is, boolean bCloseOnRead, int iSubSample, byte[] endMarker) throws IOException {
			// Audio parts are read into the shared read buffer instead of being decoded as images.
			if (strHeader.contains("audio/wav")) {
				byte buf[] = ResourceUtils.getReadBuf();
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iMaxSize);
				// The audio is dropped if nothing was read, the microphone is off or createAudio
				// has not been called yet.
				if (iRead>0 && isMicrophoneOn() && _lastAudioStub!=null) {
					_lastAudioStub.addPlaybackG711Block(buf, 0, iRead);
				}
				if (bCloseOnRead)
					CloseUtils.close(is);
				// Returning the placeholder marks the part as non-image, which getBitmap's loop
				// recognises and skips.
				return LastBitmapCache.getBitmapLoading(null);
			}
			return null;
		}

		@Override
		public byte[] preDecode(byte[] jpg) {
			// JPEG bytes are passed through unchanged.
			return jpg;
		}

	}
	AudioZavio _lastAudioStub = null;

	@Override
	public AudioStub createAudio() {
		String strUrlRecord = null;
		// Kept in a field so CustomBitmapReader can feed it received audio; each call replaces the
		// previous stub.
		this._lastAudioStub = new AudioZavio(strUrlRecord, getUsername(), getPassword());
		return _lastAudioStub;
	}
}
