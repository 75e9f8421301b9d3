/*
 * Drives a camera over HTTP. Frames come from an MJPEG stream whose URL carries the username and
 * password as query values, and pan moves go as separate requests to motor control paths. The
 * stream response and its input stream are fields kept open between getBitmap calls while the view
 * is visible, and closed through lostFocus otherwise. Each control call treats any non-null text
 * reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class Camera4uCam extends CameraInterface.Stub {

    public static final String CAMERA_4UCAM = "4UCAM IP Camera";
    public static final String CAMERA_PLUSTEK_P1000 = "Plustek P1000";
    public static final String CAMERA_PLUSTEK_P2000 = "Plustek P2000";

    static final int CAPABILITIES = 11;

    static final String TAG = Camera4uCam.class.getSimpleName();
    static final String URL_PATH_MJPEG = "/cgi-bin/Stream?Video?Acc=%1$s?Pwd=%2$s?webcamPWD=UserCookie00000";

    static final byte[] END_MARKER = new byte[] { 0, -1, -39 };

    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    InputStream _is;

    public Camera4uCam(final CameraProviderInterface ci, final String strUrlRoot, final String strUsername, final String strPassword) {
        super(ci, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {

        Bitmap bmp = null;

        // A stream is opened only when none is held; a failed open leaves _s null, so the call
        // returns null and retries next time.
        if (_s == null) {
            final String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();
                final List<Header> headers = _s.getResponseHeadersMap();
                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            } catch (final Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        if (_s != null) {
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try {
                // Reads one frame off the stream; exceptions are dropped and show up only as a
                // null bitmap.
                bmp = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, endMarker, null, -1);
            } catch (final Exception ignore) {
            }

            // Hidden views also use the stream, which is closed after each single frame.
            if (!bIsVisible || bmp == null || Thread.currentThread().isInterrupted())
                lostFocus();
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
    public boolean gotoHomePosition() {
        final String strUrl = m_strUrlRoot + "/motor_control_center?webcamPWD=RootCookie00000";
        final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        return strResult != null;
    }

    @Override
    public boolean panKeyDown(final PanDirection pan) {
        // Only Left, Right, Up and Down map to a path; any other direction leaves strUrl null and
        // returns false without calling downCmdStart or downCmdEnd.
        boolean bRc = false;
        String strUrl = null;
        switch (pan) {
        case Left:
            strUrl = m_strUrlRoot + "/motor_control_left?webcamPWD=RootCookie00000";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/motor_control_right?webcamPWD=RootCookie00000";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/motor_control_up?webcamPWD=RootCookie00000";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/motor_control_down?webcamPWD=RootCookie00000";
            break;
        }

        if (strUrl != null) {
            downCmdStart();
            final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRc = strResult != null;
            // Reports the outcome after the request, so every downCmdStart is paired with a
            // downCmdEnd.
            downCmdEnd(bRc);
        }
        return bRc;
    }

    @Override
    public boolean panKeyUp(final PanDirection pan) {
        // upCmdStart(200) runs before the stop request; only the stop request's result decides the
        // return value.
        upCmdStart(200);
        final String strUrl = m_strUrlRoot + "/motor_control_stop?webcamPWD=RootCookie00000";
        final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        return strResult != null;
    }

    @Override
    public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes with -1 as the port.
        return canConnectPort(tcpProbeInfo, -1, true, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(final String strCategory, final String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Requires admin username/password.";
        }

    }

}
