/*
 * Produces frames for one camera in one of three ways, chosen again on every getBitmap call. While
 * an audio stub from createAudio is held and the microphone or speaker is on, frames come from
 * that stub, and LastBitmapCache is the fallback. Otherwise a visible view reads from a persistent
 * MJPEG socket, and a hidden view, or one where MJPEG has been disabled, loads a single snapshot.
 * m_bUseMjpeg turns off for the rest of the instance's life after a failed MJPEG connect or a new
 * connection that yields no frame. lostFocus closes the stream and forgets the audio stub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraLinksysWvc54Gca extends CameraInterface.Stub {
	public static final String CAMERA_LINKSYS_WVC54GCA = "Linksys WVC54GCA";
	public static final String CAMERA_SITECOM_WL404 = "Sitecom WL-404";
	
	static final int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "If audio is stuttering, lower the MJPEG resolution in your camera's settings, to 320x240 at 5 fps.";
		}
	}

	static final String URL_PATH_MJPEG = "/img/video.mjpeg";
	static final String URL_PATH_IMAGE = "/img/snapshot.cgi?img=vga";
    /**
     * Given to CameraUtils.getEndMarkerFromHeaders with the response headers to choose the marker
     * that ends each frame.
     */
    static final byte [] END_MARKER = "--Th".getBytes();
    
    public CameraLinksysWvc54Gca(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

	InputStream _inputStream;
	/**
	 * Set by createAudio. getBitmap clears it as soon as neither microphone nor speaker is on, so
	 * frames come from audio again only after createAudio runs again.
	 */
	AudioLinksysWvcMjpeg _lastAudioStub;
	WebCamUtils.CreateSocketResponse _socketResponse;
	byte [] endMarker;
	
    /**
     * Cleared on MJPEG failure; nothing in this class sets it back to true, so later calls use
     * snapshots.
     */
    boolean m_bUseMjpeg = true;
    
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	Bitmap bitmap = null;
    	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    	if (_lastAudioStub != null && (isMicrophoneOn() || isSpeakerOn())) {
    		// The audio stub reads its own MJPEG URL, so the separate video socket is closed
    		// first.
    		dropBitmapConnection();
        	bitmap = _lastAudioStub.getBitmap(iScaleDown);
        	if (bitmap == null) {
            	// With no frame from the stub yet, wait 500 ms and return the last cached bitmap
            	// for this URL root; an interrupted sleep is ignored.
            	try {
    				Thread.sleep(500);
    			} catch (Exception e) {
    			}
    			bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
        	}
    	}
    	else {
    		_lastAudioStub = null;
    		if (bIsVisible && m_bUseMjpeg) {
    			// Records whether this call opened the socket, so a first read that yields nothing
    			// can be told apart from a later dropped frame.
    			boolean bNewConn = _socketResponse == null;
    	    	if (_socketResponse == null) {
    	    		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
                    try {
                    	_socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                    	_inputStream = _socketResponse.getInputStream();
            			List<Header> headers = _socketResponse.getResponseHeadersMap();
            	        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                    }
                    catch (Exception e) {
            			Log.d(TAG, "create mjpeg connection failed", e);
                    	// A failed connect disables MJPEG, so from the next call on only snapshots
                    	// are used.
                    	m_bUseMjpeg = false;
                    }
    	    	}
    	    	if (_socketResponse != null) {
                    try {
                		bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_inputStream, false, iScaleDown, endMarker, null, 0);
                    } catch (Exception e) {
            			Log.d(TAG, "read mjpeg bitmap failed", e);
                    }
                    if (bitmap == null || Thread.currentThread().isInterrupted()) {
                        // Closing here lets the next call reconnect instead of reusing a broken
                        // stream.
                        dropBitmapConnection();
                    }
                    // A new connection with no frame turns off MJPEG and recurses once; because
                    // _lastAudioStub is null and m_bUseMjpeg is false, the nested call takes the
                    // snapshot branch and recurses no further.
                    if (bNewConn && bitmap == null) {
                    	m_bUseMjpeg = false;
        	            if (!Thread.currentThread().isInterrupted()) {
                            bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        	            }
                    }
    	    	}
    		} else {
        		// Any open stream is closed before a single snapshot is fetched at the same
        		// scale-down.
        		dropBitmapConnection();
	    		
	    		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
	    		bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
    		}
    	}
		return bitmap;
    }
    
    /**
     * Closes the stream and then the socket response, and nulls both so the next MJPEG call
     * reconnects.
     */
    public void dropBitmapConnection() {
    	CloseUtils.close(_inputStream);
    	_inputStream = null;
    	WebCamUtils.close(_socketResponse);
    	_socketResponse = null;
    }
    
    public void lostFocus() {
    	dropBitmapConnection();
    	_lastAudioStub = null;
	}
    
    public AudioStub createAudio() {
    	// The stub gets the MJPEG CGI URL for playback and null for recording, and it is kept so
    	// getBitmap can take frames from it.
    	String strUrlPlayback = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
    	String strUrlRecord = null;
    	_lastAudioStub = new AudioLinksysWvcMjpeg(strUrlPlayback, strUrlRecord, getUsername(), getPassword(), true);
    	return _lastAudioStub;
    }
    
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
