/*
 * Shows frames from a webcam server over HTTP: a single JPEG is fetched when the view is hidden,
 * and an MJPEG stream is kept open across calls when it is shown. The stream response, its input
 * stream and its end marker are fields set when the stream opens. lostFocus clears them, and both
 * the hidden path and failed reads call it.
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

public class CameraAbelCamWebCamServer extends CameraInterface.Stub {

    public static final String CAMERA_MAKE_MODEL = "AbelCam WebCam Server";
    static final String TAG = CameraAbelCamWebCamServer.class.getSimpleName();
    static final int CAPABILITIES = 1;

    static final String URL_PATH_IMAGE = "/screen.jpg";
    static final String URL_PATH_MJPEG = "/screen.mjpg";

    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    InputStream _is;

    public CameraAbelCamWebCamServer(final CameraProviderInterface ci, final String strUrlRoot, final String strUsername,
            final String strPassword) {
        super(ci, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
        Bitmap bmp = null;

        if (!bIsVisible) {
            // Closes any stream left from a visible period before the single fetch.
            lostFocus();
            final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            // The still request passes the literal "PASS_BLANK_USERNAME" in place of
            // getUsername(), while the stream request uses the configured username.
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, "PASS_BLANK_USERNAME", getPassword(), iScaleDown);
        } else {
            if (_s == null) {
                final String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
                            null, true);
                    _is = _s.getInputStream();
                    final List<Header> headers = _s.getResponseHeadersMap();
                    // Takes the frame boundary from the response headers, passing
                    // END_MARKER_BINARY from the base class alongside them.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
                } catch (final Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }
            if (_s != null) {
                final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                } catch (final Exception ignore) {
                }

                // A null frame or an interrupt closes the stream, so the next call opens a new
                // one; read errors are swallowed and only show as null.
                if (bmp == null || Thread.currentThread().isInterrupted())
                    lostFocus();
            }
        }
        return bmp;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(final String strCategory, final String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

    }

}
