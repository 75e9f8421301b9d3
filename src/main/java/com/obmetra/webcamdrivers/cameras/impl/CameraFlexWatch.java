/*
 * Drives a FlexWatch-style DVR channel through HTTP CGI requests. setCamInstance turns a
 * "module,channel" string into a module number and a zero-based channel index, and every URL is
 * built from those two fields. getBitmap opens one long-lived MJPEG response on first use and
 * reads one frame per call from the shared stream. lostFocus tears that connection down, and
 * getBitmap calls it itself when the view is hidden, a read fails or the thread is interrupted.
 * The PTZ, preset, relay and extra-button methods each send a single authenticated GET and report
 * success when any text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraFlexWatch extends CameraInterface.Stub {
    public static final String CAMERA_MAKE_MODEL = "FlexWatch DVR";
    public static final String CAMERA_SAMSUNG_SMT_DVR = "Samsung SMT DVR";

    /**
     * Argument 1 is the module, argument 2 the zero-based channel sent as PortId, and argument 3
     * the one-based CameraId; for example "0,1" yields ServerId=0, PortId=0, CameraId=1.
     */
    static final String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&CameraId=%3$d&PauseTime=0&FwCgiVer=0x0001";
    
    static final int CAPABILITIES = 799;
    
    /**
     * Set only when the instance string contains a comma, so otherwise it keeps its previous
     * value, which starts at 0.
     */
    int m_iModInstance;
    /**
     * Zero-based channel index; URLs add 1 wherever a one-based camera or PTZ id is needed.
     */
    int m_iCamInstance;
    
    public CameraFlexWatch(CameraProviderInterface provider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    // "module,channel" or just "channel"
    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
         
        int i;
        // i becomes the index of the first comma, or -1 when there is none.
        if ((i=strCamInstance.contains(",") ? strCamInstance.indexOf(",") : -1) >= 0) {
            String strModule = strCamInstance.substring(0, i);
            // The text before the comma is parsed with 0 as the fallback, and the remainder after
            // the comma becomes the channel text.
            m_iModInstance = StringUtils.toint(strModule, 0);
            strCamInstance = strCamInstance.substring(i+1);
        }
        // The channel is entered one-based with a fallback of 1, so "1,2" gives module 1 and index
        // 1, while "3" gives index 2 and leaves the module unchanged.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }
    
    /**
     * Streaming state shared across getBitmap calls; a non-null _s means a connection is open, and
     * lostFocus clears _is and _s together.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bm=null;
        
        // Only the first call after a reset connects, and later calls keep reading successive
        // frames from the same stream.
        if (_s == null) {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG,m_iModInstance,m_iCamInstance, m_iCamInstance+1);
            
            try {
                // If creation throws, _s stays null, so this call returns null and the next call
                // tries to connect again.
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();
                List<Header> l = _s.getResponseHeadersMap();
                // The frame delimiter is taken from the response headers, with the inherited
                // END_MARKER passed as the default.
                endMarker = CameraUtils.getEndMarkerFromHeaders(l, END_MARKER);
            }
            catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        
        if (_s != null) {
            // The scale-down factor depends on whether the view is visible, and it is applied
            // while decoding the frame.
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            try {
                bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
            } 
            catch (Exception e) {
                // read failure leaves bm null, which closes the stream below
            }
            
            // Closing here means the next visible call opens a fresh connection, and an
            // interrupted worker does not keep the socket open.
            if (!bIsVisible || bm==null || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }
        
        return bm;
    }
    
    @Override
    public void lostFocus() {
        // The stream is closed before the socket response that produced it, and nulling both
        // fields is what makes getBitmap reconnect.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
    
    @Override
    public boolean gotoHomePosition() {
        // Uses the same module, port and camera triple as the stream URL; a non-null reply only
        // shows that the DVR answered, not that the camera moved.
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?FwModId=%1$d&PortId=%2$d&CameraId=%3$d&PtzCode=260&PtzParm=0&RcvData=NO&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance, m_iCamInstance+1)
                ; 
        
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
    }

    @Override
    public boolean gotoPreset(int iPreset) 
    {
        // Callers number presets from 1 and the DVR from 0, so preset 1 is sent as PtzParm=0.
        String strUrl = m_strUrlRoot + "/cgi-bin/fwptzctr.cgi?FwModId=" + m_iModInstance + "&PortId=" + m_iCamInstance + "&CameraId=" + (m_iCamInstance+1) + "&PtzCode=274&PtzParm=" + 
            (iPreset-1)+"&RcvData=NO&FwCgiVer=0x0001";
        
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml != null;
    }
    
    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bInterpreted = false;
        String strUrl = null;
        
        // Pan requests address the camera by ServerId and a one-based PtzId rather than the
        // FwModId/PortId/CameraId triple used by home and preset; a direction not listed leaves
        // strUrl null and returns false without a request.
        switch(pan) {
        case Left:
            strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=4&Weight=7&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1); 
            break;
        case Right:
            strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=6&Weight=7&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1); 
            break;
        case Up:
            strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=8&Weight=7&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1); 
            break;
        case Down:
            strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=2&Weight=7&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1); 
            break;
        default:
            break;
        }
        
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(),15000);
            bInterpreted = strHtml != null;
        }
        return bInterpreted;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bInterpreted = false;
        String strUrl = null;
        
        // Any direction other than IN or OUT sends nothing and reports false.
        switch (dir) {
            case IN:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=I&Weight=7&FwCgiVer=0x0001",
                    m_iModInstance,m_iCamInstance+1);
                break;
                
            case OUT:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=O&Weight=7&FwCgiVer=0x0001",
                        m_iModInstance,m_iCamInstance+1);
                break;

            default:
                break;
        }
        
        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(),15000);
            bInterpreted = strHtml != null;
        }
    
        return bInterpreted;
    }

    @Override
    public boolean setRelay(int iRelay, boolean value) {
        boolean bInterpreted = true;
        // DoData carries only the on/off value, true giving 0x01 and false 0x00; this call uses
        // the overload with an extra null argument.
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/fwdoctr.cgi?ServerId=%1$d&DoData=0x0%2$d&FwCgiVer=0x0001",m_iModInstance,value ? 1 : 0); 
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(),null,15000);
        bInterpreted = strHtml != null;
        return bInterpreted;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, -1, true, false, true);
    }

    /**
     * Array order fixes the button index mapping, so index 0 is FOCUS_DECR and index 5 is
     * LIGHT_ON; reordering it changes which command each button sends.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.PATROL,
        ExtraButtons.EXTRA_LABEL.STOP,
        ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
        ExtraButtons.EXTRA_LABEL.LIGHT_ON,
    };
        
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        String strUrl = null;
        
        // Each listed label maps to a single-letter PtzCmd sent with Weight=0 to the same
        // ServerId/PtzId address used for pan and zoom.
        switch (extra) {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=F&Weight=0&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1);
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=N&Weight=0&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1);
                break;
            case LIGHT_OFF:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=L&Weight=0&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1);
                break;
            case LIGHT_ON:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=l&Weight=0&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1);
                break;
            case PATROL:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=A&Weight=0&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1);
                break;
            case STOP:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/fwptzctr.cgi?ServerId=%1$d&PtzId=%2$d&PtzCmd=S&Weight=0&FwCgiVer=0x0001",m_iModInstance,m_iCamInstance+1);
                break;
            default:
                break;
        }
        
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(), getPassword(),15000);
        return strHtml != null;
    }
    
    /**
     * Registers this driver under the given category and model name, using the fixed CAPABILITIES
     * value.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory,strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // The channel-field hint matches the parsing in setCamInstance: "module,channel" with
            // a one-based channel.
            return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2.  Must also disable Encryption and Header Compression Mode in DVR.";
        }
    }
}
