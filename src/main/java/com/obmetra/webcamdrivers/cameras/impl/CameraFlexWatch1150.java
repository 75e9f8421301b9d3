/*
 * Streams MJPEG frames from a networked camera over HTTP and sends pan, zoom, focus, patrol and
 * stop commands to its ptz.cgi endpoint. getBitmap opens one socket connection when none is open,
 * keeps it in _s and _is together with the frame boundary in endMarker, and reads one frame per
 * call. lostFocus closes and clears that shared state, so the next getBitmap reconnects. Each
 * control method maps its input to a ptz.cgi path, fills in the camera instance, sends the request
 * and reports success when any text comes back. The nested CameraProvider registers the class with
 * CAPABILITIES.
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

public class CameraFlexWatch1150 extends CameraInterface.Stub
{
	public static final String CAMERA_FLEXWATCH_1150 = "FlexWatch 1150 Cam";
	
	public static final String CAMERA_FLEXWATCH_117x = "FlexWatch 117x Cam";	
	public static final String CAMERA_FLEXWATCH_500A = "FlexWatch 500A";
	
	/**
	 * Handed unchanged to the provider base class by CameraProvider.
	 */
	static final int CAPABILITIES = 281;
	
	/**
	 * The order fixes which label getExtraButtonLabel returns for each index; every label here has
	 * a matching case in extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};	
	
	/**
	 * Connection state shared by getBitmap and lostFocus; null while no stream is open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte endMarker[];

	// MJPEG
	static final String URL_PATH_MJPEG = "/cgi-bin/fwstream.cgi?ServerId=0&AppKey=0x331287e3&CameraId=%1$s&PortId=%2$d&PauseTime=1&FwCgiVer=0x0001";	
	
	public CameraFlexWatch1150(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{		
		super(prov, strUrlRoot, strUsername, strPassword);	
	}
		
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bm = null;
		
		// Connects only when no socket is held, so successive calls reuse one stream.
		if (_s == null)
		{
			// The 1-based instance string becomes a 0-based PortId with 1 as the fallback, e.g.
			// "2" gives PortId 1 and a missing value gives 0.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			// CameraId takes getCamInstance() as is, while PortId takes the zero-based number.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iCamInstance);
			try
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
						null, WebCamUtils.READ_TIMEOUT, null, true);				
				_is = _s.getInputStream();
				
				/*
				 * --mjpegframe
				 * 
				 * Content-Type: image/jpeg
				 * Content-Length: 25497
				 * 
				 * data--mjpegframe
				 * 
				 */
				List<Header> headers = _s.getResponseHeadersMap();		
				// The frame separator comes from the response headers, with END_MARKER as the
				// default; the MJPEG reader needs it to find where each frame ends.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e)
			{
				// If no socket was assigned, the call returns null and the next call tries to
				// connect again.
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_s != null)
		{						
			// The scale-down factor depends on whether the view is visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try 
			{
				// Read errors are swallowed and leave bm null, which makes the check below drop
				// the connection.
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e) 
			{
			}
			
			// Close the stream when hidden, on a failed read or when interrupted
			if (!bIsVisible || (bm == null) || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
				
		return bm;
	}	
		
	@Override
	public void lostFocus()
	{		
		// Setting both fields to null is what makes the next getBitmap open a new connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bResult = false;
		
		String strPath = null;
		// Any other direction leaves strPath null, so no request is sent and false is returned.
		switch(pan)
		{		
		case Left:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=4&speed=5";
			break;
		case Right:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=6&speed=5";
			break;
		case Up:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=8&speed=5";
			break;
		case Down:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=2&speed=5";
			break;
		}
		
		if (strPath != null)
		{
			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			// Success means only that the call returned non-null text; the text itself is not
			// checked.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				bResult = true;
			}
			else
			{
				bResult = false;
			}
		}
				
		return bResult;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM direction)
	{
		boolean bResult = false;
		
		String strPath = null;
		// Only IN and OUT send a command; any other value returns false.
		switch(direction)
		{
		case IN:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=I&speed=5";
			break;
		case OUT:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=O&speed=5";
			break;
		}
		
		if (strPath != null)
		{
			String strUrl = m_strUrlRoot + String.format(strPath, getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				bResult = true;
			}
			else
			{
				bResult = false;
			}
		}
				
		return bResult;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) 
	{		
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) 
	{
		boolean bResult = false;
		
		String strPath = null;
		// Labels outside the four in g_extraLabels leave strPath null and return false without a
		// request.
		switch(label)
		{
		case FOCUS_DECR:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=N&speed=5";
			break;			
		case FOCUS_INCR:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=F&speed=5";
			break;			
		case PATROL:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=A&speed=5";
			break;			
		case STOP:
			strPath = "/cgi-bin/ptz.cgi?ptzcam=%1$s&ptzcmd=S&speed=5";
			break;			
		}
		
		if (strPath != null)
		{
			String strUrl = m_strUrlRoot + String.format(strPath,  getCamInstance());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				bResult = true;
			}
			else
			{
				bResult = false;
			}
		}
				
		return bResult;
	}
	
	@Override 
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) 
	{ 
		return canConnectPort(probeInfo, -1, true, false, true); 
	}
	
	/**
	 * Registers this class under a category and model with the shared CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}			
	}
}
