/*
 * Drives an Axis 2400-series video server over HTTP CGI calls: it fetches frames, sends pan, zoom,
 * home, preset, relay and virtual-input commands, and builds an audio object. getBitmap keeps one
 * MJPEG stream open while the view is visible and falls back to single JPEG snapshots otherwise.
 * The first snapshot decides whether the server accepts a resolution parameter, and the stream is
 * opened only after that decision. The open stream, its socket response and the frame end marker
 * are shared fields that lostFocus releases.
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

public class CameraAxis2400Server extends CameraInterface.Stub
{
	/**
	 * Passed unchanged to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 21279;
	
	public final static String CAMERA_MAKE_MODEL = "Axis 2400 Server Series";
	
	public final static String CAMERA_AXIS_2401PLUS = "Axis 2401+ Video Server";

	public final static String CAMERA_HESA_GALILEO = "Hesa Galileo 4RTX";

	
	/**
	 * %1$s is the camera instance; RESOLUTION_POSTFIX uses %2$d and %3$d, so one String.format
	 * call fills both, and width and height are simply ignored when the postfix is left off.
	 */
	final static String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?date=1&clock=1&camera=%1$s";
	
	final static String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?date=1&clock=1&camera=%1$s";
	
	final static String RESOLUTION_POSTFIX = "&resolution=%2$dx%3$d";
		
	public CameraAxis2400Server(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
	{
		super(parent, strUrlRoot, strUsername, strPassword);
	}

	
	/**
	 * Tri-state probe result: null means not yet tested, true means snapshots with the resolution
	 * parameter returned a bitmap, and false means URLs are built without it.
	 */
	Boolean _bUseResolutionPostfix = null;

	/**
	 * Open MJPEG stream plus its socket response; both are set together in getBitmap and cleared
	 * together in lostFocus.
	 */
	InputStream _is;

	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Frame boundary read from the stream's response headers, with END_MARKER passed alongside.
	 */
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		// The stream is used only once the resolution probe has run; until then even visible calls
		// take the snapshot branch.
		if(bIsVisible && _bUseResolutionPostfix != null)
		{
			if(_is == null)
			{
				String strUrl = URL_PATH_MJPEG + ((_bUseResolutionPostfix != null && _bUseResolutionPostfix == false) ? "" : RESOLUTION_POSTFIX);
	
				strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance(), iScreenWidth, iScreenHeight);

				try
				{
		    		// On failure the error is logged and _is stays null, so this call returns null
		    		// and the next visible call tries to connect again.
		    		_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
		    		_is = _s.getInputStream();
		    		List<Header> headers = _s.getResponseHeadersMap();
		    		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
		    		
				}catch(Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
				}

	    	}
		
	        if(_is != null)
	        {
	        	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	            try{ output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, /*quickDecode*/false, iScaleDown, endMarker, null, 0); }catch(Exception e){}
	            // A failed decode or an interrupted thread drops the stream, so a later call opens
	            // a fresh connection instead of reading a broken one.
	            if(output == null || Thread.currentThread().isInterrupted())
	            {
	            	lostFocus();
	            }
	        }
	        
		}else
		{
			// Drops any open stream first, so going invisible releases the MJPEG connection before
			// snapshots are polled.
			lostFocus();
			
			String strUrl = URL_PATH_IMAGE + ((_bUseResolutionPostfix != null && _bUseResolutionPostfix == false) ? "" : RESOLUTION_POSTFIX);
			
			strUrl = m_strUrlRoot + String.format(strUrl, getCamInstance(), iScreenWidth, iScreenHeight);
            
        	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            // Example: the first call at 640x480 requests image.cgi with &resolution=640x480; a
            // null result stores false and recurses. A visible recursion then opens video.cgi
            // without the parameter, and an invisible one retries the snapshot without it. The
            // flag is no longer null, so there is no further recursion.
            if(_bUseResolutionPostfix == null)
            {
            	// first iteration: we are determining if we can use the &resolution= postfix or not
            	_bUseResolutionPostfix = output != null;
            	
            	// An interrupted thread stops the retry so that a cancelled load does no extra
            	// request.
            	if(output == null && !Thread.currentThread().isInterrupted())
            	{
               		// Did not work so retry without resolution postfix
            		output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            	}
            }
		}

		return(output);
	}

	@Override
	public void lostFocus()
	{
    	CloseUtils.close(_is);
    	// Nulling the fields is what makes getBitmap reconnect on its next visible call.
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
	}

	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=home", getCamInstance());
		
		// The response is not checked, so this method returns true even when the request fails.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return(true);
	}
	
	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno="+iPreset, getCamInstance());

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return(true);
	}

	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		
		String strUrl = null;
		
		// Any other direction leaves the URL null, sends nothing and returns false.
		switch(pan)
		{
		case Left:
			strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=left", getCamInstance());
			break;
			
		case Right:
			strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=right", getCamInstance());
			break;
			
		case Up:
			strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=up", getCamInstance());
			break;
			
		case Down:
			strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&move=down", getCamInstance());
			break;
			
		}
		
		if(strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}
	
	@Override 
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		
		String strUrl = null;
		
		switch(dir)
		{
		case IN:
			// Each press sends a relative zoom step of 1000 in or out.
			strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=1000", getCamInstance());
			break;
			
		case OUT:
			strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&rzoom=-1000", getCamInstance());
			break;
		}
		
		if(strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;
	}

	
	@Override 
	public boolean setRelay(int iRelay, boolean value)
	{
		// iRelay does not affect the URL; value picks the trailing "/" or backslash for output 1,
		// and success means any text came back.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (value ? "/" : "\\");

		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		
		return (text != null);
	}

	
	@Override
	public AudioStub createAudio()
	{
		String strUrlPlayback = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart&camera=" + getCamInstance();

		String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi?camera=" + getCamInstance();
		
		AudioStub output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		
		return(output);
	}
	
	
	/**
	 * Top-level menu; choosing TRIGGER_OPTIONS makes getExtraButtonList return
	 * g_extraLabelsTrigger as its submenu.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS
	};
	
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger = 
	{
		ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
		ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
	};


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
	{
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex));
	}	
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strSelectedMenu)
	{
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		// Any other menu label returns null.
		if(ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strSelectedMenu))
		{
			output = g_extraLabelsTrigger;
		}
		
		return(output);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		String strUrl = null;
		
		switch(label)
		{
		case TRIGGER_OFF:
			// The off and on URLs differ only in the final backslash or slash, the same form that
			// setRelay uses.
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:\\";
			break;
			
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:/";
			break;
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		boolean output = (strHtml != null);
		
		return output;
	}
	
	
	

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because getBitmap streams MJPEG when visible but fetches snapshots otherwise.
		return(true);
	}	

	
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strName)
		{
			super(strCategory, strName, CAPABILITIES);		
		}
	}
}
