/*
 * Streams MJPEG frames from a Bluecherry DVR over one long-lived multipart HTTP connection, and
 * sends pan, tilt, zoom, stop and preset commands to its ptz.php endpoint. getBitmap opens the
 * connection lazily whenever _is is null, keeping the socket response, its stream and a frame end
 * marker in fields, then reads one frame per call. lostFocus closes and clears the stream and the
 * response, so the next getBitmap reconnects. Key-down commands run between downCmdStart and
 * downCmdEnd, and key-up commands send a stop request after upCmdStart(200).
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

//---------------------------------------
//Bluecherry DVR
//---------------------------------------
public class CameraBluecherryDvr extends CameraInterface.Stub {
    public static final String CAMERA_MAKE_MODEL = "Bluecherry DVR";
    /**
     * Passed to the provider base class in CameraProvider's constructor.
     */
    static final int CAPABILITIES = 285;
    static final String URL_PATH_MJPEG = "/media/mjpeg.php?multipart=true&id=%1$s"; //mjpeg multipart
    static final String TAG = CameraBluecherryDvr.class.getSimpleName();
    /**
     * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders when the stream is
     * opened, to obtain the marker stored in endMarker.
     */
    static final byte[] END_MARKER = "--BC".getBytes();
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;

    //---------------------------------------
    public CameraBluecherryDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    //---------------------------------------
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        //--setup connection
        if (_is == null) {
            // The camera instance fills %1$s, so instance "3" gives m_strUrlRoot +
            // "/media/mjpeg.php?multipart=true&id=3".
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
            try {
                // Any exception here is only logged. If _is was not set, the frame read below is
                // skipped and the method returns null, and the next call tries to connect again.
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();
                List<Header> headers = _s.getResponseHeadersMap();
                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            } catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        //--get the frame
        if (_is != null) {
            // The scale-down factor depends on whether the view is visible and is passed to the
            // frame reader.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try {
                // Read errors are swallowed and leave output null, which closes the connection on
                // the next line.
                output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
            } catch (Exception e) {
            }
            // The connection is dropped when the view is hidden, when no frame was read, or when
            // the thread is interrupted. The following call then opens a fresh stream.
            if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
                lostFocus();
        }
        return output;
    }

    //---------------------------------------
    @Override
    public void lostFocus() {
        // Both fields are set to null after closing, because getBitmap treats a null _is as "not
        // connected".
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    //---------------------------------------
    @Override
    public boolean gotoPreset(int iPreset) {
        // For example, camera instance "2" and preset 5 give
        // "/media/ptz.php?id=2&command=go&preset=5".
        String strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=go&preset=" + iPreset;
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        // Success means the request returned any text at all; the content of the reply is not
        // checked.
        return text != null;
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        boolean output = false;
        String strUrl = null;
        // Any direction not listed here leaves strUrl null, so the method sends nothing and
        // returns false.
        switch (dir) {
            case Left:
                strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=move&pan=l&duration=1";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=move&pan=r&duration=1";
                break;
            case Up:
                strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=move&tilt=u&duration=1";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=move&tilt=d&duration=1";
                break;
        }
        if (strUrl != null) {
            // The request is wrapped by downCmdStart and downCmdEnd, and downCmdEnd receives
            // whether it succeeded.
            downCmdStart();
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = text != null;
            downCmdEnd(output);
        }
        return output;
    }

    @Override
    public boolean panKeyUp(PanDirection dir) {
        // The direction is ignored: every pan key-up sends the same stop command, after
        // upCmdStart(200).
        upCmdStart(200);
        String strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=stop";
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean output = false;
        String strUrl = null;
        switch (dir) {
            case IN:
                // IN maps to zoom=t and OUT maps to zoom=w. Both use duration=1, like the pan
                // moves.
                strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=move&zoom=t&duration=1";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=move&zoom=w&duration=1";
                break;
        }
        if (strUrl != null) {
            downCmdStart();
            String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            output = text != null;
            downCmdEnd(output);
        }
        return output;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        // Sends the same stop command as panKeyUp, whichever zoom direction was released.
        upCmdStart(200);
        String strUrl = m_strUrlRoot + "/media/ptz.php?id=" + getCamInstance() + "&command=stop";
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }

    //--------------------------------------------------------------------------------
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        //--------------------------------------------------------------------------------
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}
