/*
 * Serves frames from a video server over HTTP, using a one-shot JPEG request when the view is
 * hidden and a long-lived MJPEG stream when it is shown. getBitmap picks a resolution name from
 * the screen width and puts it and the camera instance into a URL template. For the stream, the
 * response and its input stream stay in fields across calls until lostFocus closes them.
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

public class Camera3xLogicVigilServer extends CameraInterface.Stub {

    public static final String CAMERA_MAKE_MODEL = "3xLogic Vigil Server";
    static final String TAG = Camera3xLogicVigilServer.class.getSimpleName();
    static final int CAPABILITIES = 17;

    static final String URL_PATH_IMAGE = "/live?camera=%1$s&quality=75&resolution=%2$s";
    static final String URL_PATH_MJPEG = "/live?camera=%1$s&quality=75&fps=5&resolution=%2$s";

    static final byte[] END_MARKER = "--Im".getBytes();

    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    InputStream _is;

    public Camera3xLogicVigilServer(final CameraProviderInterface ci, final String strUrlRoot, final String strUsername,
            final String strPassword) {
        super(ci, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
        Bitmap bmp = null;
        // Hidden views and widths up to 192 get QCIF, 193 to 368 get CIF, and wider gets VGA; for
        // example, width 320 gives CIF and 640 gives VGA.
        String strRes = "QCIF";
        if (bIsVisible && iScreenWidth > 192) {
            if (iScreenWidth > 368)
                strRes = "VGA";
            else
                strRes = "CIF";
        }

        if (!bIsVisible) {
            // Closes any open stream first so a later foreground call opens a new one.
            lostFocus();
            final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), strRes);
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        } else {
            // The resolution is fixed into the stream URL only when the stream opens, so a width
            // change takes effect only after the stream is closed and reopened.
            if (_is == null) {
                final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), strRes);
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
                            null, true);
                    _is = _s.getInputStream();
                    final List<Header> headers = _s.getResponseHeadersMap();
                    // The frame boundary comes from the response headers, with END_MARKER passed
                    // in alongside them.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                } catch (final Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }
            if (_is != null) {
                final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                try {
                    bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                } catch (final Exception ignore) {
                }

                // A failed read or an interrupted thread closes the stream so the next call
                // reconnects; read exceptions are swallowed and surface only as a null bitmap.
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

        @Override
        public String getComment() {
            return "Must enable HTTP Port on server (default is 22810)";
        }

    }
}
