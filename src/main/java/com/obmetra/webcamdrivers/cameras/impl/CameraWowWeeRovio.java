/*
 * Drives a WowWee Rovio over HTTP. When the view is hidden, getBitmap fetches single JPEG
 * snapshots. When it is visible, getBitmap opens one MJPEG stream and reads a frame from it on
 * each call. The socket, its input stream and the frame end marker are fields shared with
 * lostFocus, which closes and clears them so the next visible call reconnects. Home, movement,
 * light and day/night commands are each one authenticated request to a command CGI, and audio
 * comes from a PCM endpoint.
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

public class CameraWowWeeRovio extends CameraInterface.Stub
{
	public final static String CAMERA_MAKE_MODEL = "WowWee Rovio";

	/**
	 * Capability flags handed to the provider base class in CameraProvider's constructor.
	 */
	final static int CAPABILITIES = 4619;


	/**
	 * Labels that getExtraButtonLabel looks up by button index and that extraButtonKeyDown
	 * handles.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = { 
		                                                     ExtraButtons.EXTRA_LABEL.DAY_MODE,
	                                                         ExtraButtons.EXTRA_LABEL.NIGHT_MODE };


	
	final static String URL_PATH_IMAGE   = "/Jpeg/CamImg.jpg"; 

	final static String URL_PATH_MJPEG   = "/GetData.cgi";  

	// m-jpeg
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Set together with _s when a stream connects, and cleared together in lostFocus.
	 */
	InputStream _is;
	/**
	 * Frame delimiter built from the stream's response headers and END_MARKER_BINARY, then reused
	 * for every frame read on that connection.
	 */
	byte[] endMarker;
	
	
	// constructor
	public CameraWowWeeRovio(CameraProviderInterface provider, String strUrlRoot, 
	                          String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel) 
		{
			super(strCategory, strModel, CAPABILITIES); 
		}	
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bm = null;
		if ( bIsVisible==false )
		{
			// Closes any open stream first, so a hidden view does not keep the MJPEG socket open
			// between snapshots.
			lostFocus();
			// get single jpeg snapshot
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);				
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
		{			
			// have socket?
			if ( _s == null )
			{
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try
				{
					// returned string will look like
					// --borderstring\r\n
					// Content-type: image/jpeg\r\n
					// Content-Length: XXXXX\r\n
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				}
				catch (Exception e)
				{ 
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if (_s!=null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try 
				{
					// Each call consumes one frame, so the stream position carries over from one
					// call to the next.
					bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				} 
				catch (Exception e) 
				{ 
					// ignored; a failed read leaves bm null and the connection is reset below
				}
				// A missing frame or an interrupted thread drops the connection, so the next
				// visible call starts a fresh stream instead of reading a broken one.
				if ( bm == null || Thread.currentThread().isInterrupted() )
					lostFocus();
			}
		}
		
		
			
		return bm;	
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
	public boolean isBackgroundForegroundBitmapMethodsDifferent() 
	{ 
		return true; 
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=13";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		// Returns true whatever the camera answers.
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		boolean bSuccess = false;
		String strUrl = null;
		switch (pan)
		{
			case Left:
				strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=5&speed=5";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=6&speed=5";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=1&speed=5";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=18&drive=2&speed=5";
				break;
		}
		
		// A direction outside the four cases leaves strUrl null, so no request is sent and false
		// is returned.
		if ( strUrl != null )
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			// Success here means only that the request was issued; the returned text is not
			// checked.
			bSuccess = true;
		}
		return bSuccess;
	}

	
	// lights
	@Override
	public boolean setRelay(int iRelay, boolean bEnabled) 
	{
		String strUrl = m_strUrlRoot + "/rev.cgi?Cmd=nav&action=19&LIGHT=" + (bEnabled?"1":"0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		// A null from the loader counts as failure, and any returned body counts as success.
		return (strHtml!=null);
	}
	

	@Override
	public AudioStub createAudio()
	{
		String strUrl = m_strUrlRoot + "/GetAudioData.cgi?Format=Pcm";
		// Audio reads raw PCM from this endpoint with the same credentials used for images.
		AudioStub stub = new AudioRawPcm(strUrl, getUsername(), getPassword());
		return stub;
	}


	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}


	// day/night mode is set by writing the sensor register over i2c
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		switch (extra)
		{
			case DAY_MODE:
				strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x38";
				break;
			case NIGHT_MODE:
				strUrl = m_strUrlRoot + "/debug.cgi?action=write_i2c&address=0x14&value=0x58";
				break;
			default:
				break;
		}
		
		// The result depends only on whether the loader returned text.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean bSuccess;
		if ( strHtml != null )
			bSuccess = true;
		else
			bSuccess = false;
		return bSuccess;
	}

}
