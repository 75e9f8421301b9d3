/*
 * Reads frames from Vivotek PT3112/3122-style cameras, preferring a long-lived MJPEG stream while
 * visible and falling back to single JPEG snapshots. The MJPEG stream interleaves audio parts.
 * CustomBitmapReader is handed to the MJPEG reader; it diverts parts whose headers say audio/basic
 * into the AudioZavio made by createAudio, and returns the loading placeholder so getBitmap knows
 * to read on. lostFocus closes the stream and socket, so the next visible call reopens them. Once
 * MJPEG fails, m_bUseMjpeg stays false and only snapshots are used for the rest of the object's
 * life.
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

public class CameraVivotekPt3112n3122Series extends CameraInterface.Stub {
	public static final String CAMERA_VIVOTEK_3xxx = "Vivotek PT3112/3122 Series";
	public static final String CAMERA_ZAVIO_F520IE = "Zavio F520IE";
	public static final String CAMERA_GADSPOT_N1250 = "Gadspot N1250";
	public static final String AIRLINK_WL2000 = "Airlink WL-2000";
	final static int CAPABILITIES = 20481;
	final static String URL_PATH_MJPEG = "/video.mjpg";
	final static String URL_PATH_IMAGE="/jpg/image.jpg?size=3";

	
	// mjpeg stream, which may also carry audio blocks
	InputStream _is;
	/**
	 * Part boundary taken from the response headers, with END_MARKER as the default, and passed to
	 * every frame read.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	
	public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder
	{
		@Override
		public Bitmap customReadBitmapFromInputStream(String strHeaders, int iMaxSize, 
				InputStream is, boolean bCloseOnRead, int iSubSample, byte[] endMarker) throws IOException {
			Bitmap output = null;
			// Only audio parts are handled here. For any other part the method returns null
			// without reading from the stream.
			if (strHeaders.contains("audio/basic")) {
				
				final byte [] buf = ResourceUtils.getReadBuf();
				// Reads up to iMaxSize bytes of the part into the shared read buffer.
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iMaxSize);
				if (iRead > 0) {
					
					// The audio bytes have already been consumed from the stream, and they are
					// forwarded only when the microphone is on and an audio stub exists.
					if (isMicrophoneOn()) {
						if (_lastAudioStub!=null)
							_lastAudioStub.addPlaybackG711Block(buf, 0, iRead);
					}
					
				}

				if (bCloseOnRead) {
					CloseUtils.close(is);
				}
				// The placeholder bitmap lets getBitmap recognise an audio part by identity and
				// try the next part.
				output = LastBitmapCache.getBitmapLoading(null);
				
			}
			return output;
		}
		@Override
		public byte[] preDecode(byte[] arr) {
			return arr;
		}
		
	}
	CustomBitmapReader _customBitmapReader = new CustomBitmapReader();
	
	AudioZavio _lastAudioStub;
	
	/**
	 * Cleared when the stream can't be opened, or when a fresh connection yields no frame; nothing
	 * sets it back to true.
	 */
	boolean m_bUseMjpeg = true;

	public CameraVivotekPt3112n3122Series(CameraProviderInterface crsi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(crsi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		Bitmap output = null;

		// Snapshots are used when the view is hidden, when MJPEG was given up, or when option 32
		// is set.
		if (bIsVisible && m_bUseMjpeg && !isOptionSet(32)) {

			boolean bNewConn = false;

			if (_is == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
							getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					final List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,
							END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
				}
			}
			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);

				int i = 0;
				final int iMaxTries = 10;
				// Reads at most 10 parts per call. It stops at the first part that isn't the
				// placeholder, on interruption, or on an exception. If 10 audio parts arrive in a
				// row, the placeholder is returned.
				while (i++ < iMaxTries) {
					try {
						if (!Thread.currentThread().isInterrupted()) {
							output = WebCamUtils.readBitmapFromInputStreamMjpeg(
									_is, false, iScaleDown, endMarker,
									_customBitmapReader, 0);
							if (output!=LastBitmapCache.getBitmapLoading(null))
								break;
						}
						else break;
					} catch (Exception e) {
						break;
					}
				}
				// A null frame or an interrupt closes the stream so that the next call reconnects.
				if (output == null
						|| Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// If the connection opened in this very call gives no frame, snapshots take over.
				// The recursive call runs the snapshot branch because m_bUseMjpeg is now false, so
				// it recurses only once.
				if (bNewConn && output==null) {
					m_bUseMjpeg = false; // switch to snapshot afterwards
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		} else {
			// Any open MJPEG connection is closed before fetching a snapshot.
			lostFocus();
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(), getPassword(), iScaleDown);
					
		}
		return output;
	}


	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s=null;

	}
	
    @Override
	public AudioStub createAudio() 
	{
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/view/transmit";
		// Stored so that the bitmap reader can feed playback blocks into it; each call replaces
		// the previous stub.
		_lastAudioStub = new AudioZavio(strUrlRecord, getUsername(), getPassword());
		return _lastAudioStub;
	}

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	return true;
    }

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
