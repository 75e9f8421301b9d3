/*
 * Fetches JPEG snapshots from a DVR web interface over HTTP and sends PTZ commands through the
 * same CGI endpoint. getBitmap first requests the raw JPEG for the zero-based channel. The first
 * failure turns m_bUseMobileApi on, and from then on each call loads a camera setup page and
 * follows the image path found in it. Pan, zoom, home and preset calls each build one set_live URL
 * with a numeric cmd code and report success when any response text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSamsungSmeDvr extends CameraInterface.Stub {

	
	public static final String CAMERA_SAMSUNG_DVR = "Samsung SME DVR";
	public static final String CAMERA_HONEYWELL_HREP = "Honeywell HREP";
	public static final String CAMERA_LOREX_L23WD = "Lorex L23WD";
	public static final String CAMERA_AVS_TITANAPOLLOATOM = "Avs TitanApolloAtom DVR";
	public static final String CAMERA_DIGIMERGE_DHU616 = "Digimerge DHU616";
	public static final String CAMERA_VITEK_VT_EH8 = "Vitek VT-EH8";
	public static final String CAMERA_USAG_DVR_E216480 = "USAG US-DVR-E216480";
	
	static final String URL_PATH_IMAGE = "/cgi-bin/webra_fcgi.fcgi?api=get_jpeg_raw&chno=%1$d";
	
	/**
	 * Set when the direct JPEG request fails; nothing here clears it, so the fallback stays in use
	 * for the life of the object.
	 */
	boolean m_bUseMobileApi;
	int m_iCamInstance;
	
	public CameraSamsungSmeDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output;
		if( !m_bUseMobileApi ) {
			// The channel in this URL is the zero-based m_iCamInstance, while the PTZ URLs pass
			// the instance string exactly as given.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
                    if (output == null) {
                            // Retries once at most: with the flag now set, the recursive call
                            // takes the fallback branch and cannot recurse again.
                            m_bUseMobileApi = true; 
                            if (!Thread.currentThread().isInterrupted())
                            {
                                    output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
                            }
                    }
		}
		else {
			
			String s = m_strUrlRoot  + "/cgi-bin/webra_fcgi.fcgi?action=get_setup&menu=camera.motion&chno=" + m_iCamInstance;
			String strHtml = WebCamUtils.loadWebCamTextManual(s, getUsername(), getPassword(), 15000);
			if( strHtml==null )
				output = null;
			else {
				// Takes the text from the first "/jpeg" up to the next "&" or the end of the page
				// and appends it to the root URL; a page holding "/jpeg?ch=0&t=1" yields root +
				// "/jpeg?ch=0". A missing page or no match gives null.
				int iStart = strHtml.indexOf("/jpeg");
				if( iStart<0 )
					output = null;
				else {
					int iEnd = strHtml.indexOf("&", iStart);
					if( iEnd<0 )
						iEnd = strHtml.length();
					s = strHtml.substring(iStart, iEnd).trim();
					
					s = m_strUrlRoot + s;
					
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					
					output = WebCamUtils.loadWebCamBitmapManual(s, getUsername(), getPassword(), iScaleDown);
				}
			}
		}
		
		return output;
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// non number will return default of 0
		m_iCamInstance =  (StringUtils.toint(strCamInstance, 1)) - 1 ;
	}
	
	static final int CAPABILITIES = 287;
	
	@Override
	public boolean gotoHomePosition() {
		// cmd 17 with param1 0 is the same request that gotoPreset(0) sends.
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=0&param2=null", 
				getCamInstance());
		
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// Success only means some response arrived; its content is not checked.
		return text!=null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {

		String strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=17&param1=%2$d&param2=null", 
				getCamInstance(), iPreset);
        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text!=null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Left, Right, Up and Down map to cmd 0 to 3; any other direction leaves strUrl null and
		// returns false without a request.
		switch( pan ) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=0&param1=1&param2=null", 
						getCamInstance());
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=1&param1=1&param2=null", 
						getCamInstance());
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=2&param1=1&param2=null", 
						getCamInstance());
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=3&param1=1&param2=null", 
						getCamInstance());
				break;
		}
		
		boolean b = false;
		if( strUrl!=null ) {
	        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        if( text!=null ) {
	        	b = true;
	        }
	        else {
	        	b = false;
	        }
		}
		
		return b;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {

		String strUrl = null;
		// IN sends cmd 5 and OUT sends cmd 4; any other value sends nothing and returns false.
		switch( dir ) {
			case IN:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=5&param1=1&param2=null", 
						getCamInstance());
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cgi-bin/webra_fcgi.fcgi?action=set_live&menu=live.ptz&channel=%1$s&cmd=4&param1=1&param2=null", 
						getCamInstance());
				break;
		}
		
		boolean b = false;
		if( strUrl!=null ) {
	        String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        if( text!=null ) {
	        	b = true;
	        }
	        else {
	        	b = false;
	        }
		}
		
		return b;

	}
	

    /**
     * Registers the driver with CAPABILITIES and a fixed user-facing comment.
     */
    public static class CameraProvider extends  CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Might need an admin account.";
        }
        
    }


}
