/*
 * Drives the H.264 variant of an Etrovision EV-series camera on top of its parent driver. It talks
 * to the camera's /config CGI endpoints with the stored credentials and a 15-second timeout.
 * Before frames are fetched, it looks up the stream port from the profile chosen by the camera
 * instance and caches it; until a port is known, no bitmap is returned. Pan, tilt, zoom and focus
 * each send a continuous-move command on key down and an all-zero command on key up. A request
 * counts as successful whenever any response text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

@SuppressWarnings("serial")
public class CameraEtrovisionEvXx5xH264 extends CameraEtrovisionEvXx5x {
    public static final String CAMERA_ETROVISION_EV6250A = "Etrovision EV6250A";
    
    static final int CAPABILITIES = 4893;
    
    /**
     * Registers this model with the shared capability flags and reports that it is not a DVR. Its
     * comment tells the user which stream settings to choose on the camera.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            return "Select TCP Stream Protocol in camera settings and enter stream number in Ch.# field.";
        }

    }
    
    public CameraEtrovisionEvXx5xH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // The port is looked up only while it is negative, so once a valid port is parsed, later
        // frames skip this extra HTTP request. A failed lookup is retried on the next call.
        if (_iStreamPort < 0) {
            // find stream port from the profile config
            final String URL_PATH_VIDEO = "/config/video.cgi?profileid=";
            String strUrl = m_strUrlRoot + URL_PATH_VIDEO + getCamInstance();
            String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strText != null) {
                // The search pattern starts with a newline, so only a line that begins with port=
                // matches. The value runs to the next carriage return, or to the end of the text
                // if none follows.
                int iStart = StringUtils.indexOf(strText, "\nport=", 0, true);
                if (iStart > 0) {
                    int iEnd = strText.indexOf('\r', iStart);
                    if (iEnd < 0)
                        iEnd = strText.length();
                    String strPort = strText.substring(iStart, iEnd);
                    // Text that does not parse leaves the port at -1, so the lookup is repeated on
                    // the next call.
                    _iStreamPort = StringUtils.toint(strPort, -1);
                }
            }
        }
        // No frame is fetched from the parent until a stream port is known.
        if (_iStreamPort < 0)
            return null;
        return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
    }
    
    @Override
    public boolean gotoPreset(int iPreset) {
        final String URL_PATH_PRESET_GOTO1 = "/config/ptz_preset.cgi?name=";
        final String URL_PATH_PRESET_GOTO2 = "&act=go";
        // For preset 3, this requests /config/ptz_preset.cgi?name=3&act=go, so the preset number
        // is sent as the preset name.
        String strUrl = m_strUrlRoot + URL_PATH_PRESET_GOTO1 + iPreset + URL_PATH_PRESET_GOTO2;
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }

    /**
     * Handle pan/tilt arrow button presses
     * @param pan [Left, Right, Up, Down]
     * @return true if successfully sent url
     */
    @Override
    public boolean panKeyDown(final PanDirection pan) {
        final String URL_PATH_PT1 = "/config/ptz_move_cont.cgi?p=";
        final String URL_PATH_PT2 = "&t=";
        final String URL_PATH_PT3 = "&z=";
        int p, t, z;
        p = t = z = 0;
        // Each direction sets one axis to a speed of 2, with the sign giving the direction. Any
        // other value sends nothing and returns false.
        switch(pan) {
        case Left: p = -2; break;
        case Right: p = 2; break;
        case Up: t = 2; break;
        case Down: t = -2; break;
        default: return false;
        }
        String strUrl = m_strUrlRoot + URL_PATH_PT1 + p + URL_PATH_PT2 + t + URL_PATH_PT3 + z;

        // downCmdStart and downCmdEnd bracket the request, and the end call is told whether it
        // succeeded.
        downCmdStart();
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRetval = strText != null;
        downCmdEnd(bRetval);
        return bRetval;
    }

    @Override
    public boolean panKeyUp(final PanDirection pan) {
        final String URL_PATH_PT1 = "/config/ptz_move_cont.cgi?p=";
        final String URL_PATH_PT2 = "&t=";
        final String URL_PATH_PT3 = "&z=";
        int p, t, z;
        // All three axes are zero, which ends the continuous move whichever direction was pressed,
        // so the pan argument is not needed.
        p = t = z = 0;
        String strUrl = m_strUrlRoot + URL_PATH_PT1 + p + URL_PATH_PT2 + t + URL_PATH_PT3 + z;

        upCmdStart(200);
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }
    @Override
    public boolean zoomKeyDown(final ZOOM dir) {
        final String URL_PATH_PT1 = "/config/ptz_move_cont.cgi?p=";
        final String URL_PATH_PT2 = "&t=";
        final String URL_PATH_PT3 = "&z=";
        int p, t, z;
        p = t = z = 0;
        // Zoom in sends z=2 and zoom out sends z=-2, with pan and tilt left at zero. Other values
        // return false without a request.
        switch(dir) {
        case IN: z = 2; break;
        case OUT: z = -2; break;
        default: return false;
        }
        String strUrl = m_strUrlRoot + URL_PATH_PT1 + p + URL_PATH_PT2 + t + URL_PATH_PT3 + z;

        downCmdStart();
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRetval = strText != null;
        downCmdEnd(bRetval);
        return bRetval;
    }
    @Override
    public boolean zoomKeyUp(final ZOOM dir) {
        final String URL_PATH_PT1 = "/config/ptz_move_cont.cgi?p=";
        final String URL_PATH_PT2 = "&t=";
        final String URL_PATH_PT3 = "&z=";
        int p, t, z;
        // The same all-zero command that panKeyUp sends also ends a zoom.
        p = t = z = 0;
        String strUrl = m_strUrlRoot + URL_PATH_PT1 + p + URL_PATH_PT2 + t + URL_PATH_PT3 + z;

        upCmdStart(200);
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }
    @Override
    public boolean setRelay(int iRelay, boolean bOn) {
        final String URL_SET_RELAY1 = "/config/io.cgi?out1=";
        // The flag is sent as on or off for out1, for example /config/io.cgi?out1=on.
        String strUrl = m_strUrlRoot + URL_SET_RELAY1 + (bOn ? "on" : "off");

        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }
    @Override
    public AudioStub createAudio() {
        // Each call builds a new 16-bit PCM push-block stub and keeps it in _lastAudioStub,
        // replacing any earlier one.
        _lastAudioStub = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, 4132);
        return _lastAudioStub;
    }
    AudioPushBlocks _lastAudioStub;
    
    /**
     * Array order sets the button index: index 0 is focus decrease and index 1 is focus increase.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels =
    {
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
    };
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        final String URL_FOCUS_CONT1 = "/config/focus_cont.cgi?f=";
        String strUrl = null;
        // FOCUS_DECR sends f=32 and FOCUS_INCR sends f=-32 as a continuous focus step count. Any
        // other label leaves the url null and returns false.
        switch(extra) {
        case FOCUS_DECR:
            {
                int numSteps = 32;
                strUrl = m_strUrlRoot + URL_FOCUS_CONT1 + numSteps;
            }
            break;
        case FOCUS_INCR:
            {
                int numSteps = -32;
                strUrl = m_strUrlRoot + URL_FOCUS_CONT1 + numSteps;
            }
            break;
        default:
            break;
        }
        if (strUrl == null)
            return false;
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
        final String URL_FOCUS_CONT1 = "/config/focus_cont.cgi?f=";
        String strUrl = null;
        // Both focus labels send f=0, which ends the continuous focus started on key down.
        switch(extra) {
        case FOCUS_DECR: {
                int numSteps = 0;
                strUrl = m_strUrlRoot + URL_FOCUS_CONT1 + numSteps;
            }
            break;
        case FOCUS_INCR: {
                int numSteps = 0;
                strUrl = m_strUrlRoot + URL_FOCUS_CONT1 + numSteps;
            }
            break;
        default:
            break;
        }
        if (strUrl == null)
            return false;
        String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strText != null;
    }

}
