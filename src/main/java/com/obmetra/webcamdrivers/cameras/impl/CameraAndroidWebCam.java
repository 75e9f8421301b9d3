/*
 * Fetches frames from an HTTP camera in two ways. While the view is hidden, each getBitmap call
 * downloads one JPEG snapshot. While it is visible, getBitmap keeps one MJPEG connection open
 * across calls and reads one frame per call. The stream, its socket response and its frame
 * delimiter are held in fields shared with lostFocus, which closes them so the next visible call
 * reconnects. Audio comes from a WAV URL, and three extra buttons each send a request to a fixed
 * path.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraAndroidWebCam extends CameraInterface.Stub {

    public static final String CAMERA_ANDROID_WEBCAM = "IP Webcam for Android";
    static final int CAPABILITIES = 4097;

    static final int DEFAULT_PORT = 8080;

    static final String URL_PATH_MJPEG = "/videofeed";
    static final String URL_PATH_IMAGE = "/shot.jpg";

    /**
     * Passed with the MJPEG response headers to CameraUtils.getEndMarkerFromHeaders; the result,
     * stored in endMarker, is what delimits frames when reading the stream.
     */
    static final byte[] END_MARKER = "--Ba".getBytes();

    /**
     * Labels handed to ExtraButtons to map a button index to a label; each one has a matching path
     * in extraButtonKeyDown.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON };

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "The default port is " + DEFAULT_PORT;
        }

    }

    /**
     * Live MJPEG connection state kept between visible getBitmap calls; a null _is means no stream
     * is open, and lostFocus clears _is and _s together.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;

    // ------------------------------------------------------------

    public CameraAndroidWebCam(
            CameraProviderInterface provider,
            String strUrlRoot, String strUsername, String strPassword
    ) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    // ------------------------------------------------------------

    @Override
    public Bitmap getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;

        if ( !bIsVisible) {
            // Drops any open stream before taking a snapshot, so the MJPEG connection does not
            // stay open while the view is hidden.
            lostFocus();
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

            int iScaleDown = getScaleState().getScaleDown( bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(
                    strUrl, getUsername(), getPassword(), iScaleDown
            );
        }
        else {
            // Connects only when no stream is held, so later visible calls read the next frame
            // from the same connection instead of reconnecting.
            if ( this._is == null) {
                // get and save the input stream
                String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
                try {
                    _s = WebCamUtils.createSocketResponse(
                            strUrl, getUsername(), getPassword(),
                            null, WebCamUtils.READ_TIMEOUT, null, true
                    );
                    this._is = _s.getInputStream();
                    List<Header> headers = this._s.getResponseHeadersMap();
                    endMarker = CameraUtils.getEndMarkerFromHeaders( headers, END_MARKER);
                }
                catch (Exception ex) {
                    // If this fails before _is is assigned, the call returns null and the next
                    // visible call tries to connect again.
                    Log.d( TAG, "create mjpeg connection failed", ex);
                }
            }

            if ( this._is != null) {
                int iScaleDown = getScaleState().getScaleDown( bIsVisible);
                try {
                    output = WebCamUtils.readBitmapFromInputStreamMjpeg(
                            this._is, false, iScaleDown, endMarker, null, 0
                    );
                }
                catch (Exception ex) {
                    output = null;
                }

                // A failed read or an interrupted thread closes the stream, so the next call
                // reconnects rather than reading from a stream left part-way through a frame.
                if ( output == null || Thread.currentThread().isInterrupted())
                    lostFocus();
            }
        }

        return output;
    }


    // ------------------------------------------------------------

    @Override
    public void lostFocus() {
        CloseUtils.close( this._is);
        // Setting the fields to null is what makes getBitmap open a new connection on its next
        // visible call.
        this._is = null;
        WebCamUtils.close( this._s);
        this._s = null;

    }

    // ------------------------------------------------------------

    @Override
    public AudioStub createAudio() {
        String strUrl = m_strUrlRoot + "/audio.wav";
        AudioStub output = new AudioWavePcm(
                strUrl, getUsername(), getPassword()
        );
        return output;
    }


    // ------------------------------------------------------------

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel( int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel( g_extraLabels, buttonIndex);
    }


    // ------------------------------------------------------------

    @Override
    public boolean extraButtonKeyDown( ExtraButtons.EXTRA_LABEL extra) {
        String strUrl = null;
        switch ( extra) {
        case AUTO_FOCUS:
            strUrl = m_strUrlRoot + "/focus";
            break;

        case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/disabletorch";
            break;

        case LIGHT_ON:
            strUrl = m_strUrlRoot + "/enabletorch";
            break;

        default:
            break;
        }

        // Success only means some reply came back within the 15000 timeout given; the reply text
        // itself is not checked.
        String strHtml = WebCamUtils.loadWebCamTextManual(
                strUrl, getUsername(), getPassword(), 15000
        );
        boolean output = (strHtml != null);

        return output;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // True because hidden calls take snapshots and visible calls read the stream.
        return true;
    }


    // ------------------------------------------------------------

}
