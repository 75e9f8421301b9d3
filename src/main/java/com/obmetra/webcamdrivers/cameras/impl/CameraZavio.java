/*
 * Fetches frames for a camera family, preferring a persistent MJPEG stream and falling back to
 * single JPEG snapshots. getBitmap opens the stream once and keeps it in _is and _s across calls,
 * reading one part per call through CustomBitmapReader. The reader sends "audio/basic" parts to
 * the AudioZavio that createAudio last built and returns the loading bitmap, so getBitmap reads
 * again. lostFocus closes and clears the shared stream. createAudio picks stream-fed audio while
 * MJPEG is in use, and an MP4-based one otherwise.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraZavio extends CameraLorexLnz4001 {
	public static final String CAMERA_ZAVIO_F = "Zavio F Series";
	public static final String CAMERA_ALLNET_2205 = "Allnet 2205";
	public static final String CAMERA_BEWARD_N_SERIES = "Beward N Series";
	public static final String CAMERA_ABUS_TV21550 = "ABUS TV21550";
	public static final String CAMERA_ABUS_TVIP51550 = "ABUS TVIP51550";
	public static final String CAMERA_ABUS_TVIP11000 = "ABUS TVIP11000";
	
	final static int CAPABILITIES = 20495;
	
	final static String URL_PATH_MJPEG = "/video.mjpg";
	final static String URL_PATH_IMAGE = "/jpg/image.jpg";
	
	CustomBitmapReader _customBitmapReader;
	
	public CameraZavio(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 2);
		
		// This is an inner-class instance, so it reaches this camera's _lastAudioStub and
		// isMicrophoneOn.
		_customBitmapReader = new CustomBitmapReader();
	}

	/**
	 * Starts true and is cleared when the stream cannot be opened or a fresh connection yields no
	 * frame; nothing in this class sets it back. createAudio also reads it to choose the audio
	 * type.
	 */
	boolean m_bUseMjpeg = true;
	
	/**
	 * Stream state shared between getBitmap and lostFocus; endMarker is taken from the response
	 * headers each time a connection opens.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// The MJPEG path runs only while visible, with MJPEG still enabled and option bit 32
		// clear; any other case closes the stream and fetches one JPEG.
		if (bIsVisible && m_bUseMjpeg && !isOptionSet(32)) {
			boolean bNewConn = false;
			if (_is == null) {
				bNewConn = true;
				final String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			
			if (_is != null) {
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				// audio parts yield the loading bitmap, so keep reading until a frame arrives
				int i = 0;
				// Up to 10 parts are read per call; if all 10 are audio, output is the loading
				// bitmap.
				int maxTrys = 10;
				while (i++ < maxTrys) {
					try {
						if (Thread.currentThread().isInterrupted())
							break;
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
						// Compared by reference with the loading bitmap the reader returns for
						// audio; a null result also ends the loop.
						if (output != LastBitmapCache.getBitmapLoading(null))
							break;
					} catch (Exception e) {
						break;
					}
				}
				
				// Closing on null or interrupt makes the next call reconnect instead of reading a
				// broken stream.
				if (output == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				
				// A fresh connection that yields no frame disables MJPEG. The single recursive
				// call then takes the snapshot branch, so it cannot recurse again.
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			

		} else {
			// Closing first keeps a stream opened while visible from staying open during snapshot
			// polling.
			lostFocus();
			
			final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			

			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return output;
	}

	@Override
	public void lostFocus() {
 		CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
	
	AudioZavio _lastAudioStub;
	
	@Override
	public AudioStub createAudio() {
		// Cleared first so that only a stream-fed stub receives G.711 blocks; on the MP4 path it
		// stays null and audio parts are dropped.
		_lastAudioStub = null;
		
		AudioStub output = null;
		
		final String strUrlRecord = m_strUrlRoot + "/cgi-bin/view/transmit";
		
		// Same test as getBitmap's MJPEG branch, without the visibility check.
		if (m_bUseMjpeg && !isOptionSet(32)) {
			AudioZavio audioZavio = new AudioZavio(strUrlRecord, getUsername(), getPassword()); 
			output = audioZavio;
			
			_lastAudioStub = audioZavio;
		} else {
			final String strUrlPlayback = m_strUrlRoot + "/video.mp4";
			output = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		}
		
		return output;
	}
	
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {

		@Override
		public byte[] preDecode(byte[] src) {
			return src;
		}

		@Override
		public Bitmap customReadBitmapFromInputStream(String strHeader, int iMaxSize, InputStream is, boolean bCloseOnRead, int iSubSample, byte[] endMarker)
				throws IOException {
			Bitmap output = null;
			
			// Only audio parts are handled here; any other part returns null from this method.
			if (strHeader.contains("audio/basic")) {
				final byte buf[] = ResourceUtils.getReadBuf();
				
				// Reads up to iMaxSize bytes and forwards them only when the microphone is on and
				// a stream-fed stub exists.
				final int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iMaxSize);
				
				if (iRead > 0) {
					if (isMicrophoneOn()) {
						if (_lastAudioStub != null)
							_lastAudioStub.addPlaybackG711Block(buf, 0, iRead);
					}
				}

				
				if (bCloseOnRead)
					CloseUtils.close(is);
				
				// The loading bitmap tells getBitmap's loop that this part held no frame.
				output = LastBitmapCache.getBitmapLoading(null);
			}
			
			return output;
		}
		
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You should enable MJPEG video in camera settings for faster refresh.";
		}

		
	}

}
