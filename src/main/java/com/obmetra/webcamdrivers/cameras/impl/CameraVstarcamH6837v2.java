/*
 * Drives a network camera through HTTP CGI requests: it builds snapshot and MJPEG stream URLs and
 * sends pan, preset, relay, infrared light and image-setting commands. Most requests carry the
 * credentials as query parameters in strPostfix, built once in the constructor. The first JPEG or
 * MJPEG URL request follows a possible HTTP 302 redirect and caches the real root, and every
 * command URL is built from that cached root, so a stream or snapshot URL must be requested before
 * any command. Brightness, contrast and mode are read from the camera once by updateCustomState,
 * then changed locally, and each new value is sent back as a camera_control request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVstarcamH6837v2 extends CameraStubMjpeg {
    final static String TAG = CameraVstarcamH6837v2.class.getSimpleName();

    /**
     * Model names handled by this driver; the three share the same CGI interface below.
     */
    public static final String CAMERA_VSTARCAM_H6837WI_V2 = "H6837WI (2)";
    public static final String CAMERA_EASYSE_H3E = "EasySE H3e";
    public static final String CAMERA_EASYN_H6_837 = "EasyN H6-837";

    /**
     * Both paths end in "?" so strPostfix can be appended directly without a separator.
     */
    final static String URL_PATH_MJPEG = "/videostream.cgi?";
    final static String URL_PATH_IMAGE = "/snapshot.cgi?";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    final static int CAPABILITIES = 4621;

    /**
     * Button order here defines the extra button indexes resolved by getExtraButtonLabel.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = 
    {
        ExtraButtons.EXTRA_LABEL.AC_MODE,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
        ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
        ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
        ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PATROL,
        ExtraButtons.EXTRA_LABEL.STOP,
        ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
        ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };

    boolean m_bUseMjpeg = true;

    /**
     * -1 marks these settings as not yet read from the camera; updateCustomState checks
     * m_iContrast alone to decide whether to fetch.
     */
    int m_iMode = -1;
    int m_iBrightness = -1;
    int m_iContrast = -1;

    String strPostfix;

    public CameraVstarcamH6837v2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        // With user "admin" and password "pw" this yields "user=admin&pwd=pw"; commands append it
        // after "&" and get_params.cgi after "?".
        strPostfix = String.format("user=%1$s&pwd=%2$s", strUsername, strPassword);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        return true;
    }

    /**
     * Filled lazily by the first getJpegUrl or getMjpegUrl call and shared by every command
     * method, which only read it.
     */
    String _strRealUrlRoot;
    @Override
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // resolve a possible HTTP 302 redirect once and cache the real root
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

        // If the redirect lookup returns null the cache stays null, so the next call tries the
        // lookup again instead of keeping a failure.
        return (_strRealUrlRoot == null) ? null : _strRealUrlRoot + URL_PATH_IMAGE + strPostfix;
    }
    @Override
    protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

        return (_strRealUrlRoot == null) ? null : _strRealUrlRoot + URL_PATH_MJPEG + strPostfix;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset number goes into the sit parameter; success means only that a reply arrived
        // within the 15 second timeout.
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command="+(15)+"&sit="+iPreset;
        strUrl += "&"+strPostfix;

        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);

        return text != null;
    }    

    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean bRet = false;
        String strUrl = null;
        // Only the four basic directions map to a URL; any other direction leaves strUrl null and
        // the method returns false without sending anything.
        switch (pan)
        {
        case Left: 
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=3"; 
            break;
        case Right:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=6"; 
            break;
        case Up:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=1"; 
            break;
        case Down:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?onestep=0&command=2"; 
            break;
        default: break;
        }
        if (strUrl != null) {
            strUrl += "&"+strPostfix;            
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            bRet = strHtml != null;
        }
        return bRet;
    }
    @Override
    public boolean setRelay(int iRelay, boolean bOn) {
        // iRelay is not used in the URL, so the same switch is turned on or off whatever relay
        // index is passed.
        String strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command="+(bOn ? "94" : "95");
        strUrl += "&"+strPostfix;            
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
        // Unlike the other commands, success here needs the reply text to begin with "ok", not
        // just any reply.
        return strHtml != null && strHtml.startsWith("ok");
    }
    @Override
    public AudioStub createAudio() {
        // The audio stream is read from the camera's ASF stream URL, with video retrieval turned
        // on for the ffmpeg reader.
        String strUrl = _strRealUrlRoot + "/videostream.asf?" + strPostfix;

        AudioFfmpeg audio = new AudioFfmpeg(strUrl, getUsername(), getPassword());
        audio.setRetrieveVideo(true);
        return audio;
    }

    /**
     * Reads one value from text of the form "key=value;". For "var vbright=128;var mode=2;" and
     * key "vbright", iStart moves past "vbright=" and the substring up to the next ';' gives
     * "128". Returns null when the key is not found.
     */
    public static String getConfigValue(String strConfig, String strKey)
    {
        String strValue = null;
        String str = strKey+"=";
        int iStart = strConfig.indexOf(str);
        if (iStart > 0) {
            iStart += str.length();
            int iEnd = strConfig.indexOf(';', iStart);
            strValue = strConfig.substring(iStart, iEnd);
        }
        return strValue;
    }

    String _strRtspUsername;
    String _strRtspPassword;
    int _iRtspPort;

    /**
     * Returns true when settings are already cached or were just read; returns false only when no
     * settings could be fetched, so callers skip the change.
     */
    public boolean updateCustomState()
    {
        // The camera is queried once; after a successful read m_iContrast is no longer -1 and
        // later calls return at once with the cached values.
        if (m_iContrast == -1) {
            String strUrl = _strRealUrlRoot + "/get_params.cgi";
            strUrl += "?"+strPostfix;

            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            if (strHtml != null) {
                String strValue;

                strValue = getConfigValue(strHtml, "vbright");
                m_iBrightness = StringUtils.toint(strValue, 96);
                strValue = getConfigValue(strHtml, "vcontrast");
                m_iContrast = StringUtils.toint(strValue, 96);
                strValue = getConfigValue(strHtml, "mode");
                m_iMode = StringUtils.toint(strValue, 0);

                // The RTSP user, password and port are stored for use beyond this file; port
                // defaults to 554 when it cannot be parsed.
                _strRtspUsername = getConfigValue(strHtml, "rtsp_user");
                _strRtspPassword = getConfigValue(strHtml, "rtsp_pwd");
                strValue = getConfigValue(strHtml, "rtspport");
                _iRtspPort = StringUtils.toint(strValue, 554);
            }
            // A null reply leaves m_iContrast at -1, so the next button press retries the fetch.
            if (m_iContrast == -1)
                return false;
        }
        return true;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
    {
        boolean bRet = false;
        String strUrl = null;
        switch (extra)
        {
        case LIGHT_ON:
            strUrl = _strRealUrlRoot + "/cgi-bin/set_ir_gpio.cgi?val=1";
            // The infrared light CGI takes loginuse and loginpas parameters instead of the
            // user/pwd pair in strPostfix.
            strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", getUsername(), getPassword());            
            break;
        case LIGHT_OFF:
            strUrl = _strRealUrlRoot + "/cgi-bin/set_ir_gpio.cgi?val=0";
            strUrl += String.format("&loginuse=%1$s&loginpas=%2$s", getUsername(), getPassword());            
            break;
        case BRIGHTNESS_INCR:
            if (! updateCustomState())
                return false;
            // Brightness moves in steps of 16 inside 16..240; from 96 one increase sends 112, and
            // at 240 it stays 240.
            m_iBrightness = Math.min(240, m_iBrightness + 16);
            strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value="+m_iBrightness;
            strUrl += "&"+strPostfix;
            break;
        case BRIGHTNESS_DECR:
            if (! updateCustomState())
                return false;
            m_iBrightness = Math.max(16, m_iBrightness - 16);
            strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=1&value="+m_iBrightness;
            strUrl += "&"+strPostfix;
            break;
        case CONTRAST_INCR:
            if (! updateCustomState())
                return false;
            // Contrast moves in steps of 1 inside 0..6; at 6 an increase sends 6 again.
            m_iContrast = Math.min(6, m_iContrast + 1);
            strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value="+m_iContrast;
            strUrl += "&"+strPostfix;
            break;
        case CONTRAST_DECR:
            if (! updateCustomState())
                return false;
            m_iContrast = Math.max(0, m_iContrast - 1);
            strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=2&value="+m_iContrast;
            strUrl += "&"+strPostfix;
            break;
        case STOP:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command="+(0); 
            strUrl += "&"+strPostfix;
            break;
        case PAN_HORZ:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command="+(10); 
            strUrl += "&"+strPostfix;
            break;
        case PAN_VERT:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command="+(11); 
            strUrl += "&"+strPostfix;
            break;
        case PATROL:
            strUrl = _strRealUrlRoot + "/cgi-bin/decoder_control.cgi?command="+(12);
            strUrl += "&"+strPostfix;
            break;
        case AC_MODE:
            // cycle through the three modes; 2 is outdoor
            if (! updateCustomState())
                return false;
            // The mode cycles 0, 1, 2, 0; from the default 0 one press sends 1, and from 2 it
            // wraps to 0.
            m_iMode = (m_iMode + 1) % 3;
            strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value="+m_iMode;
            strUrl += "&"+strPostfix;
            break;
        case OUTDOOR_MODE:
            // Sets the mode directly without reading the camera first.
            m_iMode = 2;
            strUrl = _strRealUrlRoot + "/cgi-bin/camera_control.cgi?param=3&value="+m_iMode;
            strUrl += "&"+strPostfix;            
            break;
        default: break;
        }
        // Labels without a case leave strUrl null, so the method returns false and sends nothing.
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            bRet = strHtml != null;
        }
        return bRet;
    }
}
