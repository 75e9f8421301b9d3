/*
 * Driver for a network camera that logs in through the camera's login page and caches the
 * resulting request headers per URL root in a static map, so all instances for the same camera
 * share one session. getHeaders builds or reuses that session, and getBitmap, setRelay and
 * extraButtonKeyDown all need it before they make requests. getBitmap keeps an MJPEG stream open
 * across calls in _is and _s, and falls back to sized snapshots when streaming is off or fails.
 * lostFocus closes the stream, and logout ends the session and drops the cached headers so the
 * next getHeaders call logs in again.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraCiscoVc240 extends CameraInterface.Stub
{
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Set MJPEG for stream 2 in camera settings.";
		}
	}

	final static int CAPABILITIES = 4609;
	
	final static String URL_PATH_IMAGE = "/cgi-bin/viewer/snapshot.jpg?resolution=%1$dx%2$d";
	final static String URL_PATH_MJPEG = "/video2.mjpg";
	
    public final static String CAMERA_CISCO_VC240 = "Cisco VC240";
    public final static String CAMERA_CISCO_VC220 = "Cisco VC220";
    
    /**
     * Starts true and is cleared when the stream cannot be opened or a fresh stream yields no
     * frame; nothing in this class sets it back, so this instance then uses snapshots only.
     */
    boolean m_bUseMjpeg = true;
	/**
	 * Keyed by m_strUrlRoot; created by the first constructor call and shared by every instance.
	 */
	static ConcurrentHashMap<String, List<Header>> g_headers;
	InputStream _is;
	/**
	 * Frame boundary taken from the stream's response headers and passed to the MJPEG reader.
	 */
	byte endMarker[];
	WebCamUtils.CreateSocketResponse _s;

	public CameraCiscoVc240(CameraProviderInterface providerInterface, String strUrlBase, String strUsername, String strPassword) 
    {
	    super(providerInterface, strUrlBase, strUsername, strPassword);
	    
	    if(g_headers == null)
	    	g_headers = new ConcurrentHashMap<String, List<Header>>();
	}
	
	List<Header> getHeaders()
	{
		List<Header> output;
		// Holding the map lock keeps concurrent callers for the same root from logging in twice.
		synchronized (g_headers) 
		{
			output = g_headers.get(m_strUrlRoot);
			if(output == null)
			{
				// The query value is the current time rounded down to an even millisecond count,
				// e.g. 1001 becomes 1000.
				final String strUrl = m_strUrlRoot + "/login.html?_=" + ((System.currentTimeMillis() / 2)*2);
				// first request without credentials, then log in with them
				WebCamUtils.getCookieManual(strUrl, null, null, null);
				
				final String strCookie = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
				// Only a cookie containing "sessioncookie" counts as a login; otherwise nothing is
				// cached, null is returned and the next call tries again.
				if((strCookie != null) && strCookie.contains("sessioncookie"))
				{
					output = new ArrayList<Header>();
					output.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					output.add(new BasicHeader("Cookie", strCookie));				
					g_headers.put(m_strUrlRoot, output);
				}		
			}
		}
		return(output);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;

		// A frame from the audio object takes priority over any HTTP request.
		bitmap = getLastFrameFromAudioFfmpeg();
		if(bitmap != null)
			return(bitmap);
		
		List<Header> headers = getHeaders();
		if(headers == null)
			bitmap = null;
		else
		{
			if(bIsVisible && m_bUseMjpeg)
			{
				boolean bNewConn = false;
				// A new connection is opened only when no stream is held, so one stream serves
				// many calls.
				if(_is == null)
				{
					bNewConn = true;
					final String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
					try 
					{
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), headers, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						
						List<Header> responseHeaders = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders, END_MARKER);
					} 
					catch (Exception e) 
					{
						Log.d(TAG, "create mjpeg connection failed", e);
						m_bUseMjpeg = false;
					}
				}
				
				if(_is != null)
				{
					final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					{
						try
						{
							bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
						}
						catch(Exception e)
						{
							
						}
					}
					// Closing on failure or interruption makes the next call open a fresh stream.
					if(bitmap == null || Thread.currentThread().isInterrupted())
						lostFocus();
				}
				
				if(bitmap == null)
					logout();
				
				// If a stream just opened gives no frame, MJPEG is turned off and the method calls
				// itself once; with the flag now false that call takes the snapshot branch, so it
				// cannot loop.
				if(bNewConn && (bitmap == null))
				{
					m_bUseMjpeg = false;
					if(!Thread.currentThread().isInterrupted())
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
			else
			{
				// Any open stream is closed first so snapshots and streaming never overlap.
				lostFocus();
				// For a 640 by 480 screen this requests
				// /cgi-bin/viewer/snapshot.jpg?resolution=640x480.
				final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
				final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, headers);
				if(bitmap == null)
					logout();
			}
		}
		
		return(bitmap);
	}
	
	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
    	_s = null;
	}

	@Override
	public void logout()
	{
		synchronized (g_headers) 
		{
			// The camera is contacted only when a session is cached; removing the entry forces a
			// new login.
			List<Header> headers = g_headers.get(m_strUrlRoot);
			if(headers != null)
			{
				final String strUrl = m_strUrlRoot + "/login.html?logout";
				WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
	
				g_headers.remove(m_strUrlRoot);
			}
		}
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bTurnOn)
	{
		boolean output = false;
		
		List<Header> headers = getHeaders();
		if(headers == null)
			output = false;
		else
		{
			final String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (bTurnOn ? "1" : "0");
			String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
			// Any non-null response text counts as success.
			output = (strText != null);
		}
		
		return(output);
	}

	@Override
	public AudioStub createAudio()
	{
		// The RTSP stream is opened with video retrieval enabled as well as audio.
		final String strUrl = m_strUrlRoot + "/live.sdp";
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		audio.setRetrieveVideo(true);
		return(audio);
	}
	
	final static EXTRA_LABEL g_extraLabels[] = new EXTRA_LABEL[]{EXTRA_LABEL.DAY_MODE, EXTRA_LABEL.NIGHT_MODE};
	

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex));
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		boolean output = false;
		
		List<Header> headers = getHeaders();
		if(headers == null)
			output = false;
		else
		{
			String strCmd = null;
			// Labels other than day and night leave strCmd null, so no request is sent and false
			// is returned.
			switch(extra)
			{
			case DAY_MODE:
				strCmd = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=day";
				break;
			case NIGHT_MODE:
				strCmd = "/cgi-bin/admin/valset.cgi?ircutcontrol_mode=night";
				break;
			default:
				break;
			}
	
			if(strCmd != null)
			{
				final String strUrl = m_strUrlRoot + strCmd;
				String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
				if(strText != null)
					output = true;
				else
					output = false;
			}
		}
		
		return output;
	}
}
