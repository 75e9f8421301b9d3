/*
 * Drives a family of network cameras over HTTP, appending fixed CGI paths to the root URL.
 * getBitmap chooses between a persistent MJPEG stream, held in _s and _is and read one frame per
 * call while the view has focus, and single snapshot requests. lostFocus closes that stream, and
 * it runs whenever a frame read fails or the view lacks focus. Pan, zoom, preset, relay and
 * extra-button methods each send one GET or POST and report success when the response text is
 * non-null. The model string given to the constructor selects the audio class and the starting
 * zoom command style.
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
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraPanasonicBlKxSeries extends CameraInterface.Stub
{
    public static final String CAMERA_BL = "Panasonic BL Series";
    public static final String CAMERA_KX = "Panasonic KX Series";
    public static final String CAMERA_BB = "Panasonic BB Series";

    final static int CAPABILITIES = 54031;

    final static String URL_PATH_MJPEG = "/nphMotionJpeg?Resolution=%1$dx%2$d";
    final static String URL_PATH_IMAGE = "/SnapshotJPEG?Resolution=%1$dx%2$d";

    /**
     * Top-level extra buttons; the PATROL_OPTIONS, LIGHT_OPTIONS and MORE_OPTIONS entries open
     * submenus whose contents getExtraButtonList returns.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MORE_OPTIONS,
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PAN_VERT,
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = {
        ExtraButtons.EXTRA_LABEL.ALARM,
        ExtraButtons.EXTRA_LABEL.PRIVACY_OFF, ExtraButtons.EXTRA_LABEL.PRIVACY_ON,
    };

    /**
     * Divisor applied to the requested width and height in stream and snapshot URLs. It is -1
     * until a scale is chosen, and while it is -1 getBitmap takes the snapshot path and runs its
     * timing probe. Afterwards it is 1 or 2.
     */
    int m_iCamUrlScale = -1;
    /**
     * Starts true and is set false after the first failed MJPEG frame. No method in this class
     * sets it back to true, so later calls use snapshots.
     */
    boolean m_bUseMjpeg = true;
    /**
     * True only for the BL model string; it makes createAudio use the plain /nphAudio URL with
     * AudioPanasonicBlSeries instead of the mixed-mode URL.
     */
    boolean m_bDisableTalkToCamera;
    /**
     * Starts true only for the BB-HCM547 model. zoomKeyDown also sets it true for the rest of the
     * object's life once the Set-style zoom command fails.
     */
    boolean m_nphZoomCommands;

    /**
     * Open MJPEG connection and its stream, shared between getBitmap and lostFocus. A null _s
     * means no stream is open, and lostFocus clears both together.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;

    /**
     * Frame boundary for MJPEG reads, taken from the stream's response headers with END_MARKER
     * passed as the fallback. It is refreshed each time a new connection opens.
     */
    byte[] endMarker;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment()
        {
            return "You must setup your camera to use MJPEG for Single Camera Refresh Rate.";
        }
    }

    public static final String CAMERA_BB_HCM547 = "Panasonic BB-HCM547";

    public CameraPanasonicBlKxSeries(
            CameraProviderInterface cameraProviderInterface, String urlroot,
            String username, String password)
    {
        super(cameraProviderInterface, urlroot, username, password);
        // Both flags use exact string equality, so the KX and BB series strings leave both false.
        String strMakeModel = cameraProviderInterface.getCameraMakeModel();
        m_bDisableTalkToCamera = CAMERA_BL.equals(strMakeModel);
        m_nphZoomCommands = CAMERA_BB_HCM547.equals(strMakeModel);

        getScaleState().setInitialScaleDown(1, 1);
    }

    // detects the gray placeholder frame instead of a real camera image
    public static boolean isGray(Bitmap bitmap)
    {
        boolean gray = false;
        // A frame 160 pixels wide counts as gray whatever it contains; for any other width only
        // the top-left pixel is compared against two fixed colour values.
        if(bitmap.getWidth() == 160)
        {
            gray = true;
        }
        else
        {
            int pixel = bitmap.getPixel(0, 0);
            if(pixel == -5131855 || pixel == -5066062)
            {
                gray = true;
            }
        }
        return gray;
    }

    @Override
    public void setBitOptions(int option_bits)
    {
        super.setBitOptions(option_bits);
        // When bit value 32 is set, the scale is fixed at 1, which lets the next focused getBitmap
        // use MJPEG at once. When it is clear, the scale resets to -1, so the next call measures a
        // snapshot first.
        m_iCamUrlScale = isOptionSet(32) ? 1 : -1;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean hasFocus)
    {
        Bitmap bitmap = null;

        // MJPEG is used only when the view has focus, a scale has been chosen and MJPEG has not
        // been given up; every other case takes the snapshot branch.
        if(hasFocus && (m_iCamUrlScale >= 0) && m_bUseMjpeg)
        {
            String url;
            boolean readHeader = false;
            // A connection opens only when none is held. readHeader marks the first frame from
            // that connection, the only frame checked with isGray.
            if (_s == null)
            {
                readHeader = true;
                // Example: width 640, height 480 and scale 2 give
                // "/nphMotionJpeg?Resolution=320x240".
                url = m_strUrlRoot
                        + String.format(URL_PATH_MJPEG, (width / m_iCamUrlScale),
                                (height / m_iCamUrlScale));
                try
                {
                    _s = WebCamUtils.createSocketResponse(url,
                            getUsername(), getPassword(),
                            WebCamUtils
                                    .getFirefoxRequestHeader(),
                            WebCamUtils.READ_TIMEOUT,
                            null, true);
                    _is = _s.getInputStream();

                    {
                        List<Header> headers = _s
                                .getResponseHeadersMap();

                        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
                    }
                }
                catch (Exception e)
                {
                    // The exception is only logged. If _s is still null, the frame read below is
                    // skipped and the fallback to snapshots runs.
                    Log.d(TAG,"create mjpeg connection failed", e);
                }
            }

            if (_s != null)
            {
                int scaleDown = getScaleState().getScaleDown(hasFocus);
                try
                {
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,scaleDown, endMarker, null, 0);
                    if (readHeader && (bitmap != null))
                    {
                        // A gray first frame is discarded, so it counts as a failure: the stream
                        // is closed and the call switches to snapshots.
                        if(isGray(bitmap))
                        {
                            bitmap = null;
                        }
                    }
                }
                catch (Exception e)
                {
                }

                // Closing on a null frame or on interruption makes the next focused call reconnect
                // rather than keep reading the same stream.
                if(bitmap == null || Thread.currentThread().isInterrupted())
                {
                    lostFocus();
                }
            }

            if(bitmap == null)
            {
                // m_bUseMjpeg is cleared before the recursive call, so that call takes the
                // snapshot branch and cannot recurse again. The retry is skipped if the thread is
                // interrupted.
                m_bUseMjpeg = false;
                if(!Thread.currentThread().isInterrupted())
                {
                    bitmap = getBitmap(width, height, hasFocus);
                }
            }
        }
        else
        {
            // The snapshot path first closes any open stream, so losing focus releases the
            // connection.
            lostFocus();
            int scaleDown = getScaleState().getScaleDown(hasFocus);

            String url;
            // Timing probe: the first snapshot is requested at full size. If it takes more than
            // 2500 ms, later requests use half the size (scale 2); otherwise they use scale 1.
            // Example: a 3000 ms load turns later 640x480 requests into 320x240. Because the scale
            // is now at least 0, the next focused call tries MJPEG.
            if(m_iCamUrlScale < 0)
            {
                url = m_strUrlRoot
                        + String.format(URL_PATH_IMAGE, width, height);
                long start_time = System.currentTimeMillis();
                bitmap = WebCamUtils.loadWebCamBitmapManual(url,
                        getUsername(), getPassword(), scaleDown);
                if ((System.currentTimeMillis() - start_time) > 2500)
                {
                    m_iCamUrlScale = 2;
                }
                else
                {
                    m_iCamUrlScale = 1;
                }
            }
            else
            {
                url = m_strUrlRoot
                        + String.format(URL_PATH_IMAGE, (width / m_iCamUrlScale),
                                (height / m_iCamUrlScale));

                bitmap = WebCamUtils.loadWebCamBitmapManual(url,
                        getUsername(), getPassword(), scaleDown);

            }
        }

        return bitmap;
    }

    @Override
    public void lostFocus()
    {
        CloseUtils.close(_is);
        // Both fields are nulled after closing, so getBitmap's null check on _s opens a fresh
        // connection next time.
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoHomePosition()
    {
        String text;
        String strUrl = m_strUrlRoot
                + "/nphControlCamera?Direction=HomePosition&Sync=1";
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }

    @Override
    public boolean gotoPreset(int preset)
    {
        String text;
        String strUrl = m_strUrlRoot
                + "/nphControlCamera?Direction=Preset&PresetOperation=Move&Data="
                + preset + "&Sync=1";
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }

    @Override
    public boolean setPreset(int preset)
    {
        String text;
        String strUrl = m_strUrlRoot
                + "/nphPresetName";
        // The same argument fills both fields: preset 3 gives
        // "Data=3&presetSelect=3&PreSave=Save".
        String strPost = String.format("Data=%1$d&presetSelect=%1$d&PreSave=Save", preset);
        text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
        return text != null;
    }

    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean handled = false;
        String text;
        String strUrl = null;
        // Directions other than the four handled leave strUrl null, and the method returns false
        // without a request.
        switch(pan)
        {
        default:
            break;
        case Left:
            strUrl = m_strUrlRoot
                    + "/nphControlCamera?Direction=PanLeft&Sync=1";
            break;
        case Right:
            strUrl = m_strUrlRoot
                    + "/nphControlCamera?Direction=PanRight&Sync=1";
            break;
        case Up:
            strUrl = m_strUrlRoot
                    + "/nphControlCamera?Direction=TiltUp&Sync=1";
            break;
        case Down:
            strUrl = m_strUrlRoot
                    + "/nphControlCamera?Direction=TiltDown&Sync=1";
            break;
        }
        if(strUrl != null)
        {
            text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            handled = (text != null);
        }
        return handled;
    }

    @Override
    public boolean zoomKeyDown(ZOOM dir)
    {
        boolean handled = false;
        String text = null;
        String strZoomIn = null;
        switch(dir)
        {
        case IN:
            // Two command styles: the nph style sends Direction=ZoomTele or ZoomWide to
            // nphControlCamera, and the other sends /Set?Func=Zoom with ZoomMode 4 or 6. Any other
            // ZOOM value leaves strZoomIn null and returns false.
            strZoomIn = m_nphZoomCommands ? "ZoomTele" : "Kind=0&ZoomMode=4";
            break;
        case OUT:
            strZoomIn = m_nphZoomCommands ? "ZoomWide" : "Kind=0&ZoomMode=6";
            break;
        }
        String strUrl;
        if(strZoomIn != null)
        {
            if(m_nphZoomCommands)
            {
                strUrl = m_strUrlRoot + "/nphControlCamera?" + "Direction=" + strZoomIn;
                text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            }
            else
            {
                strUrl =
                    m_strUrlRoot
                    + "/Set?Func=Zoom&" + strZoomIn;
                text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            }
            // fall back to the nph zoom commands if the camera rejects the Set command
            if(!m_nphZoomCommands && (text == null || text.contains("Return:-")))
            {
                // Setting the flag before retrying makes the recursive call take the nph branch,
                // which ends the recursion after one retry. Later zoom calls keep using the nph
                // commands.
                m_nphZoomCommands = true;
                return zoomKeyDown(dir);
            }
            else
            {
                handled = (text != null);
            }
        }
        return handled;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        return true;
    }

    @Override
    public boolean setRelay(int relay, boolean value)
    {
        // true sends OutputType=2&OutputName=Short and false sends OutputType=1&OutputName=Open.
        String strUrl = m_strUrlRoot
                + "/nphControlCamera?"
                + "OutputType="
                + (value ? "2" : "1")
                + "&OutputName="
                + (value ? "Short" : "Open");
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return text != null;
    }


    @Override
    public AudioStub createAudio()
    {
        AudioStub audio;
        String strUrl;

        // The BL model gets the plain /nphAudio URL. Every other model gets Mode=Mixed with the
        // WvNp audio class.
        if(m_bDisableTalkToCamera)
        {
            strUrl = m_strUrlRoot
                    + "/nphAudio";
            audio = new AudioPanasonicBlSeries(strUrl, getUsername(), getPassword());
        }
        else
        {
            strUrl = m_strUrlRoot
                    + "/nphAudio?Mode=Mixed";
            audio = new AudioPanasonicWvNpSeries(strUrl, getUsername(), getPassword(), 0);
        }
        return audio;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int position)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, position);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        ExtraButtons.EXTRA_LABEL[] list = null;
        // Submenus are matched by label text. An unmatched label returns null, and the light
        // submenu reuses the shared list in ExtraButtons.
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
        {
            list = g_extraLabelsPatrol;
        }
        else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
        {
            list = g_extraLabelsMore;
        }
        else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
        {
            list = ExtraButtons.g_extraLabelsLight;
        }
        return list;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
    {
        boolean handled = false;
        String strUrl = null;
        switch (label)
        {
        default:
            break;
        case FOCUS_DECR:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=FocusNear");
            break;
        case FOCUS_INCR:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=FocusFar");
            break;
        case AUTO_FOCUS:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=FocusAuto");
            break;

        case BRIGHTNESS_DECR:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=Darker");
            break;
        case BRIGHTNESS_INCR:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=Brighter");
            break;

        case LIGHT_ON:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=BacklightOn");
            break;
        case LIGHT_OFF:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=BacklightOff");
            break;

        case ALARM:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=Sound");
            break;
        case PAN_HORZ:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=PanScan");
            break;
        case PAN_VERT:
            strUrl = (m_strUrlRoot + "/nphControlCamera?Direction=TiltScan");
            break;
        case PRIVACY_OFF:
        {
            // Both privacy cases POST a form to /CgiPowerDown and return right away, so they skip
            // the GET at the end of the method.
            strUrl = (m_strUrlRoot + "/CgiPowerDown");
            String strPost = "Language=0&PowerDownExec=4&Go=Disable+Privacy+Mode";
            String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
            handled = (text != null);
            return handled;
        }
        case PRIVACY_ON:
        {
            strUrl = (m_strUrlRoot + "/CgiPowerDown");
            String strPost = "page=PowerDown&Language=0&Enable=0&PowerDownExec=3&Save=++++Save++++";
            String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
            handled = (text != null);
            return handled;
        }
        }

        // Every remaining case sends a single GET to the URL chosen in the switch.
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        handled = (text != null);
        return handled;
    }
}
