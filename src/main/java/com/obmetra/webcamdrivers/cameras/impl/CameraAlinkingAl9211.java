/*
 * Drives a pan-tilt camera through HTTP CGI queries built on m_strUrlRoot, while video comes over
 * an RTSP URL derived from that same root. Each action builds its query and sends it with
 * loadWebCamTextManual using the stored credentials and a 15-second timeout, and any non-null
 * reply counts as success. Brightness and contrast are cached in two fields that updateCustomState
 * fills once from a parameter listing. Each button press then steps the cached value by 10, keeps
 * it within 10 to 90, and sends it back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAlinkingAl9211 extends CameraStubRtsp
{
    final static String TAG = CameraAlinkingAl9211.class.getSimpleName();
    
    // Alinking AL-9211
    public final static String CAMERA_ALINKING_AL9211 = "Alinking AL-9211";   
    final static int CAPABILITIES = 4111;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }       
    }
    
    /**
     * Button ids are resolved against this array, so reordering it changes which action each extra
     * button triggers.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR};
    

    public CameraAlinkingAl9211(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    
    }    
    

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
    {        
        String strUrl = m_strUrlRoot;
        // Screen size and visibility are ignored, so every caller gets the same stream URL,
        // converted from the root URL with the stored credentials.
        return convertHttpUrlToRtsp(strUrl,getUsername(), getPassword(), false, true);        
    }

    @Override
    public boolean gotoHomePosition()
    {

        String strUrl = m_strUrlRoot + "/ptz.cgi?move=home"; 
        String text = WebCamUtils.loadWebCamTextManual(strUrl,  getUsername(), getPassword(), 15000);     
        // Only the presence of a reply is checked; its content is never parsed.
        return (text!=null);
    }

    @Override
    public boolean gotoPreset(int iPreset)
    {
        // The preset number is shifted down by one before sending, so preset 1 sends
        // gotoserverpresetno=0 and preset 4 sends 3.
        String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset-1); 
        String text = WebCamUtils.loadWebCamTextManual(strUrl,  getUsername(), getPassword(), 15000);     
        return (text!=null);
    }

    @Override
    public boolean panKeyDown(PanDirection pan)
    {
        boolean bRet = false;
        String strUrl = null;
        // Only these four directions produce a URL. Any other value leaves strUrl null, and the
        // method returns false without contacting the camera.
        switch(pan) {
        case Left:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=left";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=right";
            break;
        case Up:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=up";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/ptz.cgi?move=down";
            break;
        }
        
        if ( strUrl != null)
        {
            String text = WebCamUtils.loadWebCamTextManual(strUrl,  getUsername(), getPassword(), 15000);
            if ( text != null)
                bRet = true;
        }        
        return bRet;
    }
        
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int id)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, id);
    }

    /**
     * A value of -1 means not yet read from the camera. updateCustomState tests only contrast as
     * that marker, and both fields are filled together.
     */
    int m_iContrast = -1;   
    int m_iBrightness = -1; 
    
    public static String getConfigValue(String strConfig, String strKey)
    {
        // The value is the text between key=" and the next quote, so Brightness="60" in the
        // listing yields "60".
        String str = strKey + "=\"";
        final String ENDTOKEN = "\"";
        String output = StringUtils.getValueBetween( strConfig, str, ENDTOKEN);        
        return output;
    }
    
    /**
     * Updates brightness and contrast from the camera.
     * This should be called before doing any updates to the optional video values 
     * @return false if the values could not be read
     */
    public boolean updateCustomState()
    {
        // Only the first successful call queries the camera. Later calls reuse the cached numbers,
        // so changes made on the camera by other means are not seen.
        if (m_iContrast == -1)
        {
            String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,  getUsername(), getPassword(), 15000);
            if ( strHtml != null )
            {
                String strValue = getConfigValue(strHtml, "Brightness");
                // 50 is passed to toint as the fallback for this value.
                m_iBrightness = StringUtils.toint(strValue,50);
                
                strValue = getConfigValue(strHtml, "Contrast");                
                m_iContrast = StringUtils.toint(strValue,50);               
            }
            
            // Contrast is still -1 only if the listing request returned nothing. The caller then
            // gets false and sends no update.
            if(m_iContrast == -1)
                return false;
        }
        return true;
    }
    
    
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
    {
        boolean bRet = false;
        String strUrl = null;
        // Each of the four image cases fills the cache first and returns false at once if the
        // camera cannot be read.
        switch( extra) {
        case BRIGHTNESS_DECR:
            if (!updateCustomState()) return false;            
            // Values move in steps of 10 and are clamped. From 15, a decrease gives 10; from 85,
            // an increase gives 90; at 90, a further increase sends 90 again.
            m_iBrightness = Math.max(10, m_iBrightness-10);            
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
            break;
        case BRIGHTNESS_INCR:
            if (!updateCustomState()) return false;            
            m_iBrightness = Math.min(90, m_iBrightness+10);            
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
            break;
        case CONTRAST_DECR:
            if (!updateCustomState()) return false;            
            m_iContrast = Math.max(10, m_iContrast-10);            
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
            break;
        case CONTRAST_INCR:
            if (!updateCustomState()) return false;            
            m_iContrast = Math.min(90, m_iContrast+10);            
            strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
            break;
         // PTZ.Tour.Active=enable starts the auto pan, PTZ.Tour.Active=disable stops it
        case PATROL:
            strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=enable"; 
            break;
        case STOP:
            strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.Type=autopan&PTZ.Tour.Active=disable"; 
            break;
        }
        
        if ( strUrl != null)
        {
            // Success means only that some reply came back, and the cached value has already been
            // changed even if the request then fails.
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,  getUsername(), getPassword(), 15000);
            if ( strHtml != null)
                bRet = true;
        }        
        
        return bRet;
    }

}
