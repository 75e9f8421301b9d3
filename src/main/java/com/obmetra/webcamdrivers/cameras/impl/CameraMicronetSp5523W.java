/*
 * Drives a network camera that serves JPEG snapshots over HTTP and live video over RTSP, plus day
 * and night buttons. getRtspUrl reads the camera's liveview page once to get the RTSP port and the
 * stream path for the configured channel. It caches both in fields and turns them into an rtsp URL
 * with credentials. getBitmap fetches single snapshots while the view is not visible and otherwise
 * uses the RTSP base class. The extra buttons send a CGI request that sets the ircutfilter
 * parameter.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraMicronetSp5523W extends CameraStubRtsp
{
    public static final String CAMERA_MICRONET_SP5523W = "Micronet SP5523W";

    static final int CAPABILITIES = 4113;
    
    static final String URL_PATH_IMAGE = "/snap.jpg";
    
    /**
     * Stays below zero until a port is parsed, so getRtspUrl keeps reloading the liveview page on
     * later calls until one is found.
     */
    int _iRtspPort = -1;
	String _strRtspPath;

	/**
	 * Array order sets the button index, so getExtraButtonLabel(0) gives DAY_MODE and
	 * getExtraButtonLabel(1) gives NIGHT_MODE.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = { ExtraButtons.EXTRA_LABEL.DAY_MODE,
                                                              ExtraButtons.EXTRA_LABEL.NIGHT_MODE };

    public CameraMicronetSp5523W(CameraProviderInterface cpi, 
					 			 String strUrlRoot, 
					 			 String strUsername, 
					 			 String strPassword)
	{
		super(cpi, 
			  strUrlRoot,
			  strUsername,
			  strPassword);
	}	
	
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
	    String output = null;

        // rtsp port and stream path are read once from the liveview page
        if(_iRtspPort < 0)
		{       
            String strUrl = m_strUrlRoot + "/cgi-bin/viewer/viewer.cgi?action=get.liveview";
    		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

    		_iRtspPort = StringUtils.toint( StringUtils.getValueBetween(strHtml, "rtsp_port = '", "'"), -1);
    
    		// The channel field counts from 1 (default 1), but the page's media_profile_url array
    		// counts from 0, so channel 2 reads media_profile_url[1].
    		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
            
    		String strBefore = "media_profile_url[" + iCamInstance + "] = '";
            _strRtspPath = StringUtils.getValueBetween(strHtml, strBefore, "'");
		}

        // A port of 0 or a missing path returns null, so there is no stream URL.
        if(_iRtspPort > 0 && _strRtspPath != null)
		{
			output = m_strUrlRoot + "/" + _strRtspPath;
			// Replaces the HTTP port in the URL with the RTSP port before the scheme is converted.
			output = WebCamUtils.changePort(output, _iRtspPort);
			output = convertHttpUrlToRtsp(output, getUsername(), getPassword(), true, false);
		}

        return output;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, 
			   		          String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		public int getDefaultPort()
		{
			return 80;
		}
		
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.WEB_HOST_PORT;
		}

		public boolean isDvr()
		{
			return false;
		}
		
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output;

		// While not visible, calls lostFocus and loads one JPEG snapshot, reduced by the scale
		// state, instead of the stream.
		if(!bIsVisible)
		{
			lostFocus();

	        String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return output;
	}
    
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
    {
        String strUrl = null;
        
        switch(label)
        {
            case DAY_MODE:
    			strUrl = m_strUrlRoot + "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=5&barcmd=15";
                break;
            
            case NIGHT_MODE:
                strUrl = m_strUrlRoot + "/cgi-bin/operator/operator.cgi?action=set.camera.setting&imaging_settings_ircutfilter=1&barcmd=15";
                break;

            default:
                break;
        }
        
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        // Counts any returned text as success; the reply body is not checked.
        return strHtml != null;
    }	
}
