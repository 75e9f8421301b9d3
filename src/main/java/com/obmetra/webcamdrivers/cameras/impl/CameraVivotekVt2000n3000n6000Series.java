/*
 * Controls one family of network cameras through HTTP CGI requests built on the root URL given to
 * the constructor. Each control method appends a fixed path and query to that root and fetches it
 * with the stored username and password and a 15 * 1000 timeout argument. It reports success only
 * when some text came back; the content of the reply is never examined. Frames come from the
 * ffmpeg stream when one is available, otherwise from a still JPEG. Preset names are looked up
 * once on first use and cached, with the lookup scheme chosen in the constructor from the
 * provider's make/model string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraVivotekVt2000n3000n6000Series  extends CameraInterface.Stub {
    

    /**
     * Model names this driver serves; the constructor compares the provider's make/model against
     * three of them to choose how preset names are read.
     */
    public static final String CAMERA_VIVOTEK_236K                  = "Vivotek VT-2000/3000/6000 Series";
    public static final String CAMERA_VIVOTEK_713x                  = "Vivotek PT7131/PT7135/PT7137"; 
    public static final String CAMERA_LEVEL1_1030                   = "LevelOne 1030/2030";
    public static final String CAMERA_LEVEL1_1040                   = "LevelOne 1040/2040";
    public static final String CAMERA_LEVEL1_1060                   = "LevelOne 1060/2060";
    public static final String CAMERA_LEVEL1_1070_2070              = "LevelOne 1070/2070"; 
    public static final String CAMERA_OVISLINK_OC                   = "OvisLink OC-600/800"; 
    public static final String CAMERA_TELEFONICA_71x7               = "Telefonica IP71x7"; 
    public static final String CAMERA_PLANEX_CS_WMV02               = "Planex CS-WMV02";
    public static final String CAMERA_ABUS_7204                     = "ABUS Digi-Lan TV7204";
    public static final String CAMERA_ABUS_7k                       = "ABUS Digi-Lan TV7230"; 
    public static final String CAMERA_EYSEO_7k                      = "Eyseo TV7230, TV7240";  
    public static final String CAMERA_4XEM_W_SERIES                 = "4XEM W Series";
    static final String URL_PATH_IMAGE                   = "/cgi-bin/video.jpg"; 
    // bitmap, home position, pan, preset, relay, zoom and extra buttons
    static final int CAPABILITIES = 4879;

    
    /**
     * Every model registered through this provider gets the same CAPABILITIES value, passed with
     * the category and model to the base provider.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(final String strCategory, final String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    /**
     * The position of each label here is the extra-button index that getExtraButtonLabel maps, and
     * extraButtonKeyDown has a URL for each of these six labels.
     */
    static final ExtraButtons.EXTRA_LABEL []         g_extraLabels = {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR
        ,ExtraButtons.EXTRA_LABEL.FOCUS_INCR
        ,ExtraButtons.EXTRA_LABEL.IRIS_DECR
        ,ExtraButtons.EXTRA_LABEL.IRIS_INCR
        ,ExtraButtons.EXTRA_LABEL.PATROL
        ,ExtraButtons.EXTRA_LABEL.STOP 
        };

    
    public CameraVivotekVt2000n3000n6000Series(final CameraProviderInterface provider, 
                                         final String strUrlRoot, 
                                         final String strUsername,
                                         final String strPassword) 
                                                 {
        super(provider, strUrlRoot, strUsername, strPassword);
        final String strMakeModel = provider.getCameraMakeModel();
        // Calling equals on the constants keeps a null make/model from throwing; null or any other
        // name falls to the else branch.
        if (CAMERA_VIVOTEK_713x.equals(strMakeModel) 
                ||
                CAMERA_LEVEL1_1060.equals(strMakeModel)
                ||
                CAMERA_OVISLINK_OC.equals(strMakeModel)
                ) {
            _presetsType = CameraUtils.PRESETNAMES_TYPE.PUBINFO_CGI;
        } else {
            _presetsType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX;
        }
    }
    
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
        
        // use the last frame from the ffmpeg stream if there is one, otherwise fetch a still image
        
        Bitmap bmSmall = getLastFrameFromAudioFfmpeg();
        // When the stream gives no frame, a still image is fetched with a scale-down factor that
        // depends on whether the view is visible.
        if (null == bmSmall) {
            final String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            bmSmall = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
        }
        return bmSmall;
    }
    
    public boolean gotoHomePosition() {
        final String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=home";
        final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
        
        // A null reply counts as failure; any non-null text, even an error page, counts as
        // success.
        final boolean bOk = (null != strHtml);
        return bOk;
    }

    
    /**
     * Stays null until a lookup returns an array, so a failed lookup is tried again on the next
     * gotoPreset call.
     */
    String [] _presetNames;
    /**
     * Set once in the constructor and read only by the preset-name lookup.
     */
    CameraUtils.PRESETNAMES_TYPE _presetsType;
    
    public boolean gotoPreset(final int iPreset) {
        if (null == _presetNames)
            _presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(), _presetsType);
        // Presets are numbered from 1, so preset 1 reads index 0; when names are present, iPreset
        // must lie between 1 and the array length.
        String strPresetName = null == _presetNames ? null : _presetNames[iPreset-1];
        
        
        // A missing or empty name falls back to the number itself, so preset 3 with a blank name
        // sends recall=3.
        if (null == strPresetName || 0 == strPresetName.length()) {
            strPresetName = Integer.toString(iPreset);
        }
        final String strUrl = m_strUrlRoot + "/cgi-bin/recall.cgi?recall=" + strPresetName;
        final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
        
        final boolean bOk = (null != strHtml);
        return bOk;
    }
        
    

    // move left, right, up, down
    public boolean panKeyDown(final PanDirection pan) {
        boolean bCmdOk = false;
        String strUrl = null; 
        // Only these four directions produce a URL; any other value leaves strUrl null, so the
        // method returns false without sending a request.
        switch (pan) {
        case Left:          strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=left"; break;
        case Right:         strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=right"; break;
        case Up:            strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=up" ; break;
        case Down:          strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=down"; break;
        }
        // This guard is what separates an unsupported direction (no request, false) from a failed
        // request (request sent, no reply).
        if (null != strUrl) {
            final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            final boolean bOk = (null != strHtml);
            bCmdOk = bOk;
        }
        return bCmdOk;

    }

    public boolean zoomKeyDown(final CameraInterface.ZOOM dir) {
        boolean bCmdOk = false;
        String strUrl = null; 
        // IN maps to tele and OUT to wide; any other ZOOM value sends nothing and returns false.
        switch (dir) { 
        case IN    : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele"   ; break;
        case OUT   : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide"   ; break;
        }
        if (null != strUrl) {
            final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            final boolean bOk = (null != strHtml);
            bCmdOk = bOk;
        }
        return bCmdOk;
    }


    
    @Override
    public boolean setRelay(final int iRelay, final boolean value) {
        // do=h sets the output active, do=l sets it inactive
        final String strUrl = m_strUrlRoot + "/cgi-bin/setdo.cgi?do=" + (value ? "h" : "l");
        final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
        
        final boolean bOk = (null != strHtml);
        return bOk;
    }
    
    
    public AudioStub createAudio() {
        // The stream is opened at /live.sdp under the same root with the same credentials, and
        // video retrieval is switched on as well as audio.
        final String strUrl = m_strUrlRoot + "/live.sdp";
        final AudioRtspFfmpeg audio =  new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
        audio.setRetrieveVideo(true);
        return audio;
    }


        
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(final int buttonIndex) {
        // The index is resolved against the six-entry table above, so the button order there
        // decides which label each index shows.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }
    
    @Override
    public boolean extraButtonKeyDown(final ExtraButtons.EXTRA_LABEL extra) {
        boolean bCmdOk = false;
        String strUrl = null; 
        // Focus near/far, iris close/open and auto patrol/stop each send one camctrl.cgi request;
        // a label not listed here sends nothing and returns false.
        switch (extra) { 
        case FOCUS_DECR  : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=near"; break;
        case FOCUS_INCR  : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?focus=far"; break;
        case IRIS_DECR   : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=close"; break;
        case IRIS_INCR   : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?iris=open"; break;
        case PATROL  : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol"; break;
        case STOP    : strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop"; break;
        }
        if (null != strUrl) {
            final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
            final boolean bOk = (null != strHtml);
            bCmdOk = bOk;
        }
        return bCmdOk;
    }

}
