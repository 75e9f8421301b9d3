/*
 * Camera driver that fetches frames over HTTP, keeping one MJPEG stream open across visible
 * getBitmap calls and reading one frame per call, while hidden calls close that stream and fetch
 * single snapshot images instead. The socket and input stream fields are the shared connection
 * state; dropBitmapConnection resets both so the next visible call reconnects, and lostFocus also
 * clears the stored audio stub.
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

public class CameraTrekAiBall extends CameraInterface.Stub {

	public static final String CAMERA_TREK_AIBALL = "Trek Ai-Ball";
	public static final String CAMERA_SMART_I_MINI = "SMART-I Mini WiFi";

    public CameraTrekAiBall(CameraProviderInterface cpisi, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cpisi, strUrlRoot, strUsername, strPassword);
    }

	/**
	 * Closes the stream before its socket and nulls both, because getBitmap treats a null _is as
	 * the signal to open a new connection.
	 */
	public void dropBitmapConnection() {
        CloseUtils.close(_is);
		_is = null;
        WebCamUtils.close(_s);
        _s = null;
	}

    static final String URL_PATH_MJPEG = "/?action=appletvstream";
    static final String URL_PATH_IMAGE = "/?action=snapshot";
    static final int CAPABILITIES = 1;
    /**
     * Default boundary passed to CameraUtils.getEndMarkerFromHeaders along with the response
     * headers of each new stream.
     */
    static final byte END_MARKER[] = "--bo".getBytes();
    InputStream _is;
    byte endMarker[];
    WebCamUtils.CreateSocketResponse _s;

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    @Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;
        int iScaleDown = getScaleState().getScaleDown(bIsVisible);

        if (!bIsVisible) {
            // in background get stills
            dropBitmapConnection();
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
        else {
            // get MJPEG stream
            if (_is == null) {
                String strUrl = m_strUrlRoot + URL_PATH_MJPEG;

                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
                            WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                    List<Header> headers = _s.getResponseHeadersMap();
                    // Computed once per connection and reused for every frame read from that
                    // stream.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                }
                catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    // Clears any half-opened socket so _is stays null and the next visible call
                    // retries the connection.
                    dropBitmapConnection();
                }
            }
            if (_is != null) {
                try {
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                }
                catch (Exception e) {
                }
                // A failed read or an interrupted thread discards the connection, so the next call
                // starts a fresh stream instead of reading from an unknown position in the old
                // one.
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                    dropBitmapConnection();
                }
            }
        }
        return bitmap;
	}

    AudioStub _lastAudioStub;

    @Override
    public void lostFocus() {
        dropBitmapConnection();
        _lastAudioStub = null;
    }

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
	}

}
