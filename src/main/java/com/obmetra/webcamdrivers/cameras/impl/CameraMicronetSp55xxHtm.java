/*
 * Drives a pan-tilt-zoom network camera by sending HTTP CGI requests, while video comes from an
 * RTSP stream handled by the inherited CameraStubRtsp logic. getRtspUrl reads the RTSP port from
 * the camera's settings page, caches it in _iRtspPort, and builds an rtsp URL on that port with a
 * stream path chosen by the camera instance. Each movement, preset, relay and extra-button action
 * sends one authenticated GET with a 15-second timeout and reports success when the response is
 * non-null. The nested CameraProvider supplies the capability mask, connection protocol, default
 * port and a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMicronetSp55xxHtm extends CameraStubRtsp

{
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String CAMERA_ENEO_PXD_2018PTZ1080 = "eneo PXD-2018PTZ1080";
    public static final String CAMERA_MICRONET_SP55XXHTM = "Micronet SP55xxHTM";
    public static final String CAMERA_MICRONET_SP5923 = "Micronet SP5923";
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    static final int CAPABILITIES = 4895;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { //
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR //
            , ExtraButtons.EXTRA_LABEL.AUTO_FOCUS //
            , ExtraButtons.EXTRA_LABEL.FOCUS_INCR //
            , ExtraButtons.EXTRA_LABEL.LIGHT_OFF //
            , ExtraButtons.EXTRA_LABEL.LIGHT_ON //
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    static final String URL_PATH_RTSP = "/h264";
    /**
     * Chosen only when m_strCamInstance equals "2"; any other instance, including null, gets
     * URL_PATH_RTSP.
     */
    static final String URL_PATH_RTSP_2 = "/h264_2";

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    int _iRtspPort = -1;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public CameraMicronetSp55xxHtm(CameraProviderInterface provider, String strUrlRoot, String strUsername,
            String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {
        String strUrl = null;

        // the RTSP port is read once from the camera's settings page
        if (_iRtspPort < 0) {
            final String _URL_RET = "/cgi-bin/ret.cgi";
            final String _REGEX = "reconnectRTSPport\" value=\"";
            final String _END_REGEX = "\"";

            String strRetUrl = m_strUrlRoot + _URL_RET;
            String strText = WebCamUtils.loadWebCamTextManual(strRetUrl, getUsername(), getPassword(),
                    15000);
            // Takes the text between the marker and the next quote; a page containing
            // reconnectRTSPport" value="554" gives "554", which toint turns into 554.
            strText = StringUtils.getValueBetween(strText, _REGEX, _END_REGEX);
            _iRtspPort = StringUtils.toint(strText, -1);
        }
        // With no usable port the method returns null and makes no stream URL.
        if (_iRtspPort > 0) {
            String strPath = null;

            if ("2".equals(m_strCamInstance)) {
                strPath = URL_PATH_RTSP_2;
            }
            else {
                strPath = URL_PATH_RTSP;
            }
            strUrl = m_strUrlRoot + strPath;
            // Moves the HTTP root onto the RTSP port, so with a port of 554 the path /h264 is
            // addressed on port 554 instead of the web port.
            strUrl = WebCamUtils.changePort(strUrl, _iRtspPort);
            // Converts the URL to rtsp form and embeds the username and password, since the stream
            // is opened without the HTTP login.
            strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        }
        return strUrl;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean gotoHomePosition()
    {
        final String _URL_HOME = "/cgi-bin/com/ptz.cgi?move=home";
        String strUrl = m_strUrlRoot + _URL_HOME;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);
        // A non-null reply counts as success; the response body itself is not inspected.
        return strHtml != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean gotoPreset(int nPresetNumber)
    {
        final String _URL_GOTO_PRESET = "/cgi-bin/com/ptz.cgi?gotoserverpresetno=";
        // The preset number is appended as given, so preset 3 requests gotoserverpresetno=3.
        String strMove = _URL_GOTO_PRESET + nPresetNumber;
        String strUrl = m_strUrlRoot + strMove;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);
        return strHtml != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean panKeyDown(final PanDirection direction)
    {
        boolean bOk = false;
        String strUrl = null;
        // A direction with no case here leaves strUrl null, so no request is sent and false is
        // returned.
        switch (direction) {
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=left";
                break;

            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=right";
                break;

            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=up";
                break;

            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?move=down";
                break;
        }
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                    15000);
            bOk = strHtml != null;
        }
        return bOk;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean zoomKeyDown(final CameraInterface.ZOOM zoom)
    {
        boolean bOk = false;
        String strUrl = null;
        // Zoom uses relative steps of 100 in either direction; a value without a case returns
        // false without a request.
        switch (zoom) {
            case IN:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=100";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?rzoom=-100";
                break;
        }
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                    15000);
            bOk = strHtml != null;
        }
        return bOk;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean setRelay(int iRelayIndex, final boolean bEnable)
    {
        final String _URL_RELAY = "/cgi-bin/io/output.cgi?action=1:";
        // Appends "/" after "action=1:" to enable and "\" to disable; the backslash is doubled
        // only for Java escaping.
        String strUrl = m_strUrlRoot + _URL_RELAY + (bEnable ? "/" : "\\");
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);
        return strHtml != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nButtonIndex)
    {
        // Looks up nButtonIndex in g_extraLabels, so the buttons appear in that array's order.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, nButtonIndex);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra)
    {
        String strUrl = null;
        // Focus moves in relative steps of 2500 on camera 1, and the infrared light is switched by
        // ir_choice 3 for off and 4 for on.
        switch (extra) {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=-2500";
                break;

            case AUTO_FOCUS:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&autofocus=on";
                break;

            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/com/ptz.cgi?camera=1&rfocus=2500";
                break;

            case LIGHT_OFF:
                strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=3";
                break;

            case LIGHT_ON:
                strUrl = m_strUrlRoot + "/cgi-bin/ir.cgi?ir_choice=4";
                break;
        }
        // The request is sent with whatever URL the switch chose, and success again means a
        // non-null response.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
                15000);
        return strHtml != null;
    }

    // //////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////
    public static class CameraProvider extends CameraStubRtsp.CameraProvider
    {
        public CameraProvider(String strCategory, String strModel)
        {
            // Passes the fixed CAPABILITIES mask, so every model registered through this provider
            // advertises the same features.
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            // The user supplies a web host and port, which become m_strUrlRoot for all CGI
            // requests and for the settings-page lookup of the RTSP port.
            return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
        }

        @Override
        public int getDefaultPort()
        {
            // Port 80 is the default, since all control and port discovery go over plain HTTP.
            return 80;
        }

        @Override
        public String getComment()
        {
            // Shown to the user during setup as guidance on configuring the camera's stream
            // settings.
            return "In camera settings, select RTSP(TCP), disable H.264 CBR mode, and lower resolution/framerate. Enter stream number in Ch.# field.";
        }

        @Override
        public boolean isDvr()
        {
            // Reports the device as a single camera rather than a DVR.
            return false;
        }

    }
}
