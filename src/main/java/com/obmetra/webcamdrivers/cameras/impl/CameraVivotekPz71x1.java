/*
 * Camera driver that gets frames over HTTP as an MJPEG stream or as single JPEG snapshots, and
 * sends pan, zoom, focus, patrol, home and preset commands as one CGI request each. getBitmap
 * first asks the audio ffmpeg pipeline for a frame and fetches over HTTP only when that yields
 * null. The open stream lives in _is, _s and endMarker, which getBitmap and lostFocus share. Once
 * MJPEG fails, this instance keeps using snapshots. createAudio builds an RTSP source for the same
 * stream number, and option 32 governs both its video retrieval and the resolution postfix.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraVivotekPz71x1 extends CameraDlinkDcs5610
{
    /**
     * Registers the driver under the given category and internal name with CAPABILITIES, and
     * reports it as not a DVR.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strInternalName)
        {
            super(strCategory, strInternalName, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Enter stream number in the Ch.# field. For better audio, set stream to h.264, standard quality, low frame rate. Audio can take some time to start.";
        }

        @Override
        public boolean isDvr()
        {
            return false;
        }
    }

    static final int CAPABILITIES = 4895;

    public static final String CAMERA_VIVOTEK_PZ71X1 = "Vivotek PZ-71x1";
    public static final String CAMERA_VIVOTEK_PZ7122 = "Vivotek PZ-7122";
    public static final String CAMERA_VIVOTEK_PT8133 = "Vivotek PT8133";
    public static final String CAMERA_VIVOTEK_SD7313 = "Vivotek SD-7313";
    public static final String CAMERA_TOSHIBA_IK_WR14A = "Toshiba IK-WR14A";
    public static final String LEVEL1_FCS1040 = "LevelOne FCS-1040";

    final static String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
    /**
     * The stream number fills %1$s and is empty for stream 1, so stream 1 gives /video.mjpg and
     * stream 2 gives /video2.mjpg.
     */
    final static String URL_PATH_MJPEG = "/video%1$s.mjpg";
    /**
     * Appended only when _bUseResolutionPostfix is true, and filled from the screen size, so 640
     * by 480 gives ?resolution=640x480.
     */
    final static String RESOLUTION_POSTFIX = "?resolution=%1$dx%2$d";

    /**
     * Starts true and is set false on any MJPEG failure; nothing in this class sets it back, so
     * later calls use snapshots.
     */
    boolean m_bUseMjpeg = true;
    /**
     * Null until getBitmap first has to fetch over HTTP; it is then computed once from option 32
     * and reused.
     */
    Boolean _bUseResolutionPostfix = null;

    public CameraVivotekPz71x1(CameraProviderInterface cp, String strUrlRoot,
            String strUsername, String strPassword)
    {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
            boolean bIsVisible)
    {
        // HTTP fetching below runs only when the audio pipeline has no frame to give.
        Bitmap output = getLastFrameFromAudioFfmpeg();

        if (output == null)
        {
            // When option 32 is not set, URLs carry the resolution postfix.
            if (_bUseResolutionPostfix == null)
                _bUseResolutionPostfix = !isOptionSet(32);

            // once the mjpeg stream fails, fall back to single jpeg snapshots.
            if (bIsVisible && m_bUseMjpeg)
            {
                // Marks that this call opened the stream, so a failed first read counts as MJPEG
                // not working rather than as a dropped stream.
                boolean bNewConn = false;
                if (_is == null)
                {
                    bNewConn = true;

                    int iCamInstance = StringUtils.toint(getCamInstance(), 1);
                    // The stream number falls back to 1, and 1 maps to an empty suffix, matching
                    // the path the camera uses for its first stream.
                    String strCamInstance = iCamInstance == 1 ? "" : (iCamInstance + "");

                    String strUrl = String.format(URL_PATH_MJPEG, strCamInstance);

                    // Two format passes: the first fills %1$s, and the second fills only the
                    // postfix. Stream 2 at 320 by 240 becomes /video2.mjpg?resolution=320x240.
                    // Without the postfix, the spare width and height arguments are ignored.
                    strUrl = m_strUrlRoot + String.format(strUrl
                            + (_bUseResolutionPostfix ? RESOLUTION_POSTFIX : ""), iScreenWidth,
                            iScreenHeight);

                    try
                    {

                        _s = WebCamUtils.createSocketResponse(strUrl,
                                getUsername(), getPassword(), null,
                                WebCamUtils.READ_TIMEOUT, null, true);
                        _is = _s.getInputStream();

                        List<Header> headers = _s.getResponseHeadersMap();
                        // The frame end marker comes from the response headers, with END_MARKER
                        // passed as the default.
                        endMarker = CameraUtils.getEndMarkerFromHeaders(
                                headers, END_MARKER);

                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "create mjpeg connection failed", e);
                        // _is stays null, so this call returns null and the next one goes to the
                        // snapshot branch.
                        m_bUseMjpeg = false;
                    }
                }
                if (_is != null)
                {
                    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                    try
                    {
                        // Read errors are swallowed and leave output null, which the checks below
                        // handle.
                        output = WebCamUtils.readBitmapFromInputStreamMjpeg(
                                _is, false, iScaleDown, endMarker, null, 0);
                    }
                    catch (Exception e)
                    {
                    }

                    // Closing the stream on a failed read or an interrupt makes the next call open
                    // a new connection.
                    if (output == null || Thread.currentThread().isInterrupted())
                    {
                        lostFocus();
                    }

                    // A new connection that gives no frame turns MJPEG off and retries once. Since
                    // m_bUseMjpeg is now false, the retry takes the snapshot branch, so the
                    // recursion is one level deep. It is skipped when the thread is interrupted.
                    if (bNewConn && output == null)
                    {
                        m_bUseMjpeg = false;
                        if (!Thread.currentThread().isInterrupted())
                            output = getBitmap(iScreenWidth, iScreenHeight,
                                    bIsVisible);
                    }
                }
            }
            else
            {
                // Also reached when the view is not visible. An open stream is closed first, so
                // MJPEG restarts when the view is visible again.
                lostFocus();
                String strUrl = m_strUrlRoot
                        + String.format(URL_PATH_IMAGE
                                + (_bUseResolutionPostfix ? RESOLUTION_POSTFIX : ""), iScreenWidth,
                                iScreenHeight);

                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                output = WebCamUtils.loadWebCamBitmapManual(strUrl,
                        getUsername(), getPassword(), iScaleDown);
            }
        }
        return output;
    }

    @Override
    public void lostFocus()
    {
        // Clears both fields so the next getBitmap opens a fresh connection.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoHomePosition()
    {
        // Returns true whatever the camera answers. The 15000 argument is the same for every
        // control request here.
        String strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=home";
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);
        return true;
    }

    /**
     * Cache of preset names, slot iPreset - 1, so only presets 1 to 20 fit.
     */
    String[] _presetNames = new String[20];

    @Override
    public boolean gotoPreset(int iPreset)
    {
        // An iPreset outside 1 to 20 throws ArrayIndexOutOfBoundsException.
        String strPresetName = _presetNames[iPreset - 1];
        // A found name is cached. A null result leaves the slot empty, so the lookup is tried
        // again on the next call.
        if (strPresetName == null)
            strPresetName = _presetNames[iPreset - 1] = CameraUtils
                    .getPresetName(
                            m_strUrlRoot,
                            getUsername(),
                            getPassword(),
                            CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET,
                            iPreset);

        // Uses the number as the name without caching it, so preset 3 is recalled as presetname=3.
        if (strPresetName == null)
            strPresetName = iPreset + "";

        String strUrl = m_strUrlRoot
                + "/cgi-bin/camctrl/recall.cgi?presetname=" + strPresetName
                + "&recall=" + strPresetName;
        WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);

        return true;
    }

    @Override
    public boolean panKeyDown(PanDirection dir)
    {
        boolean output = false;
        String strUrl = null;
        // Directions other than these four leave strUrl null and return false without sending a
        // request. Only the move command is sent here.
        switch (dir)
        {
        case Left:
            strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=left";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=right";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=up";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?move=down";
            break;
        }
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
                    getPassword(), 15000);
            output = true;
        }
        return output;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        boolean output = false;
        String strUrl = null;
        // Any other zoom value sends nothing and returns false.
        switch (zoom)
        {
        case IN:
            strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
            break;
        case OUT:
            strUrl = m_strUrlRoot + "/cgi-bin/camctrl/camctrl.cgi?zoom=wide";
            break;
        }
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
                    getPassword(), 15000);
            output = true;
        }
        return output;
    }

    @Override
    public AudioStub createAudio()
    {
        // Same stream-number mapping as MJPEG, so stream 3 gives /live3.sdp and stream 1 gives
        // /live.sdp.
        int iCamInstance = StringUtils.toint(getCamInstance(), 1);
        String strCamInstance = iCamInstance == 1 ? "" : (iCamInstance + "");
        String strUrl = m_strUrlRoot
                + String.format("/live%1$s.sdp", strCamInstance);

        AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(),
                getPassword());

        // When option 32 is not set, the RTSP source also retrieves video, which getBitmap tries
        // before any HTTP fetch.
        if (!isOptionSet(32))
            output.setRetrieveVideo(true);

        return output;
    }

    /**
     * Top-level extra buttons. PATROL_OPTIONS opens the g_extraLabelsPatrol submenu through
     * getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
    { ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]
    { ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iComponent)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iComponent);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label)
    {
        ExtraButtons.EXTRA_LABEL[] output = null;
        // Only the PATROL_OPTIONS label has a submenu. Any other label, or null, gives null.
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(label))
            output = g_extraLabelsPatrol;
        return output;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eb)
    {
        boolean output = false;
        String strUrl = null;
        // PATROL_OPTIONS has no case here, so pressing it sends nothing and returns false, leaving
        // it to open its submenu.
        switch (eb)
        {
        case FOCUS_DECR:
            strUrl = m_strUrlRoot
                    + "/cgi-bin/camctrl/camctrl.cgi?focus=near";
            break;
        case AUTO_FOCUS:
            strUrl = m_strUrlRoot
                    + "/cgi-bin/camctrl/camctrl.cgi?focus=auto";
            break;
        case FOCUS_INCR:
            strUrl = m_strUrlRoot
                    + "/cgi-bin/camctrl/camctrl.cgi?focus=far";
            break;
        case PAN_HORZ:
            strUrl = m_strUrlRoot
                    + "/cgi-bin/camctrl/camctrl.cgi?auto=pan";
            break;
        case PATROL:
            strUrl = m_strUrlRoot
                    + "/cgi-bin/camctrl/camctrl.cgi?auto=patrol";
            break;
        case STOP:
            strUrl = m_strUrlRoot
                    + "/cgi-bin/camctrl/camctrl.cgi?auto=stop";
            break;
        }
        if (strUrl != null)
        {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
                    getPassword(), 15000);
            output = true;
        }
        return output;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        return true;
    }

    /**
     * A non-null _is means an MJPEG stream is open. getBitmap sets both fields together and
     * lostFocus clears both.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Set on each new MJPEG connection and used for every frame read from it.
     */
    byte[] endMarker;

}
