/*
 * Drives a family of network cameras over HTTP. getBitmap picks one of three sources for each
 * frame: an MJPEG stream, single snapshot requests, or frames from the active audio stub. The pan,
 * preset, relay and extra-button methods each send one CGI request. The field m_bUseMjpeg starts
 * null, and the timing of the first snapshot decides it; it then controls both the video path and
 * which audio stub createAudio builds. The open MJPEG socket and its stream persist between
 * getBitmap calls until dropBitmapConnection releases them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraLinksysWvcSeries
	extends CameraInterface.Stub
{
	public static final String CAMERA_LINKSYS_WVC =        "Linksys WVC Series";
	public static final String CAMERA_EYESPY247PTZ = "EyeSpy247PTZ"; // EyeSpy247PTZ	
	public static final String CAMERA_LEVELONE_0010 = "LevelOne 0010/0020"; // LevelOne 0010/0020
	public static final String CAMERA_LEVELONE_WCS0040 = "LevelOne WCS-0040"; // LevelOne WCS-0040	
	public static final String CAMERA_ALLNET_2250   = "Allnet 2250";  //Allnet 2250     
	public static final String CAMERA_CISCO_WVC = "Cisco WVC Series";
	public static final String CAMERA_LEVELONE_FCS3031 = "LevelOne FCS-3031"; // LevelOne FCS-3031	
	public static final String CAMERA_CLAS_OHLSON_NC802APT = "Clas Ohlson NC802APT"; //Clas Ohlson NC802APT
	public static final String CAMERA_SERCOMM_RC8030 = "Sercomm RC8030"; //Sercomm RC8030 
	
	/**
	 * Registers a category and model with the shared capability flags, and supplies setup advice
	 * as its comment text.
	 */
	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);	
		}

		@Override
		public String getComment() 
		{ 			
			return "Enable MJPEG image mode and select G726 16kps Audio in camera settings. Some models require 320x240 resolution for audio to work.";
		}
	}
	
	static final int
		CAPABILITIES          = 21007;
	
	static final String
		URL_PATH_IMAGE = "/img/snapshot.cgi?size=3",
		URL_PATH_MJPEG = "/img/video.mjpeg";
	
	/**
	 * Default frame boundary, used when the first byte of a new MJPEG stream is neither '0' nor
	 * 'M'.
	 */
	static final byte[] 
		END_MARKER = "--Th".getBytes();
	
	/**
	 * Chosen once per new connection from its first byte, then reused for every later frame read
	 * while _s stays open.
	 */
	byte[] endMarker;
	
	/**
	 * Three states: null means not yet probed, true prefers the MJPEG stream, and false uses
	 * snapshots. createAudio also branches on it, and builds nothing while it is null.
	 */
	Boolean m_bUseMjpeg = null;
	/**
	 * Set by createAudio in MJPEG mode so getBitmap can take frames from it. It is cleared when
	 * both microphone and speaker are off, or when focus is lost.
	 */
	AudioLinksysWvcMjpeg _lastAudioStub;
	WebCamUtils.CreateSocketResponse _s; 
	InputStream _is;
	
	/**
	 * Top-level buttons; MOTION_OPTIONS and LIGHT_OPTIONS expand into sub-lists through
	 * getExtraButtonList.
	 */
	static final 
		ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL [] {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,	
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS		
		};
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() 
	{
		return true;
	}
		
	public
	CameraLinksysWvcSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{ 
		super(provider, strUrlRoot, strUsername, strPassword);  		
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
	   // Frames from an ffmpeg audio stub take precedence; the camera is queried only when that
	   // yields null.
	   Bitmap output = getLastFrameFromAudioFfmpeg(); 
	   
	   if (output == null) {
		    int iScaleDown = getScaleState().getScaleDown(bIsVisible);   
		   	   		     
		    // can't use both streams, so use audio
		    if (_lastAudioStub != null && (isMicrophoneOn() || isSpeakerOn())) 	                    
		    {   		                
		    	// The camera serves only one stream at a time, so the MJPEG socket is closed
		    	// before reading video through the audio stub.
		    	dropBitmapConnection();
		    	
		    	output = _lastAudioStub.getBitmap(iScaleDown);

		    	if (output == null) {
		    		// If the stub has no frame yet, wait half a second and then return the last
		    		// cached bitmap for this URL root.
		    		try { Thread.sleep(500); } catch(Exception e) {}		    		
		    		output = LastBitmapCache.getLastBitmap(getUrlRoot());	    	
		    	}
		    }
		    else 
		    {
		        _lastAudioStub = null;		    	
		            		        
				// Streaming needs visibility and m_bUseMjpeg true. When m_bUseMjpeg is null or
				// false, or the view is hidden, the snapshot path runs instead, and on a null
				// value it also performs the probe.
				if (bIsVisible && m_bUseMjpeg != null && !m_bUseMjpeg.equals(Boolean.FALSE))
				{				
					boolean bNewConn = false;
					int iJpegSize = 0;
					
					{  // create connection if necessary
						if (_s == null) {
							bNewConn = true;
						
							String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
							try 
							{
								_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), 
										WebCamUtils.READ_TIMEOUT, null, true);
								_is = _s.getInputStream();
								// The content length is read only on a new connection; on a reused
								// one iJpegSize stays 0.
								iJpegSize = _s.getContentLength();
							}
							catch (Exception e) 
							{	
								Log.d(TAG, "create mjpeg connection failed", e);
								// A failed connect switches this instance to snapshots from then
								// on.
								m_bUseMjpeg = false;		
							}
						}
					}
				
					if (_s != null) {
						try 
						{							
							if (bNewConn) {
								// peek at the first byte to pick the frame boundary marker
								_is.mark(1024);	  								
								
								// mark/reset lets this peek leave the byte in the stream. '0'
								// disables MJPEG, 'M' selects the "MJPG" boundary, and anything
								// else selects END_MARKER.
								int b = _is.read();	
								if (b == '0') { // no image yet								
									m_bUseMjpeg = false;
								}
								else if (b == 'M')
									endMarker = "MJPG".getBytes();									
								else 
									endMarker = END_MARKER;
									
								_is.reset();
							}		
							
							// After a '0' peek m_bUseMjpeg is false, so no frame is read and
							// output stays null, which triggers the fallback below.
							if (m_bUseMjpeg) output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, iJpegSize);
						} catch (Exception e)
						{
							output = null;							
						}		
	
						// Closing here means the next call sees _s == null and reconnects.
						if (output == null || Thread.currentThread().isInterrupted()) 
							dropBitmapConnection();							
						
						// Only a brand-new connection that yields nothing falls back. Because
						// m_bUseMjpeg is now false, the recursive call takes the snapshot branch,
						// so it recurses at most once.
						if (bNewConn && output == null) {
							// fall back to snapshot mode
							m_bUseMjpeg = false;
							
							if (!Thread.currentThread().isInterrupted())
								output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);  		    									
						}
					}
				}
				else {			
					dropBitmapConnection();
					
					{      
						String strUrl = m_strUrlRoot + URL_PATH_IMAGE; 
						  
						// The first snapshot is timed. For example, a 2000 ms fetch exceeds 1500
						// and selects MJPEG, while an 800 ms fetch keeps snapshots.
						if (m_bUseMjpeg == null) 
						{
							// slow snapshots mean the mjpeg stream is preferred
							long lTime = System.currentTimeMillis();
							output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);  
														
							if (System.currentTimeMillis() - lTime > 1500) 
								m_bUseMjpeg = true;
							else
								m_bUseMjpeg = false;									
						}
						else 
							output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);  	
					}
				}	
		    }
		}			
		
	    return output;				
	}

	/**
	 * The stream is closed before the socket. Both are nulled, because a null _s is what makes
	 * getBitmap open a new connection.
	 */
	public void dropBitmapConnection() 
	{
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public void lostFocus ()
	{
		// Releasing the stream and the stub here makes the next getBitmap start fresh.
		dropBitmapConnection();
		_lastAudioStub = null;
	}

	@Override
	public boolean gotoHomePosition() 
	{  		        
		String strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=H,5";
	    
	    // Returns true whatever the camera replies; the request waits up to 15000 ms.
	    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);		    
		return true;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) 
	{         		        		
		String strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?preset=move," + iPreset;
	    
	    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);			
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		
		String strUrl = null;
		// Directions other than these four leave strUrl null, so nothing is sent and false is
		// returned.
		switch (pan)
		{
		case Left :
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=L,5";
			break;
		case Right :
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=R,5";			
			break;
		case Up :
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=U,5";			
			break;
		case Down :
			strUrl = m_strUrlRoot + "/pt/ptctrl.cgi?mv=D,5";			
			break;
		}
			
		if (strUrl != null) 
		{
		    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				
			output = true;
		}
		
		return output;
	}					

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{  		        
		// Every relay index maps to output_1; value true sends 1 and false sends 0.
		String strUrl = m_strUrlRoot + "/io/ioctrl.cgi?output_1=" +  (value ? "1" : "0");
	    
	    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);			
		return true;
	}

	@Override	
	public AudioStub createAudio() 
	{
		AudioStub output = null;
		
		// In MJPEG mode the stub plays the MJPEG feed and records G726; getBitmap also reads
		// frames from it. In snapshot mode an ffmpeg stub opens the ASF stream with video
		// retrieval enabled.
		if (m_bUseMjpeg != null && m_bUseMjpeg)
		{
			String strUrlPlayback = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
			String strUrlRecord = m_strUrlRoot + "/img/g726.cgi";				
			
			_lastAudioStub = new AudioLinksysWvcMjpeg(strUrlPlayback, strUrlRecord, getUsername(), getPassword(), true);
			output = _lastAudioStub;
		}
		else if (m_bUseMjpeg != null && !m_bUseMjpeg)
		{
			String strUrl = m_strUrlRoot + "/img/video.asf";			
			AudioFfmpeg ffmpeg = new AudioFfmpeg(strUrl, getUsername(), getPassword());		
			ffmpeg.setRetrieveVideo(true);				
			output = ffmpeg;
		}
		
		return output;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) 
	{		
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Only the two option labels have sub-lists; any other label returns null.
		ExtraButtons.EXTRA_LABEL[] output = null;
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;

		return output;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
			
		// PAN_HORZ and PATROL move to presets 102 and 101. Labels without a case send nothing and
		// return false.
		switch (extra)
		{		
			case PAN_HORZ :
				strUrl = m_strUrlRoot +  "/pt/ptctrl.cgi?preset=move,102";
				break;
				
			case PATROL :
				strUrl = m_strUrlRoot +  "/pt/ptctrl.cgi?preset=move,101";
				break;		
				
			case LIGHT_ON :
				strUrl = m_strUrlRoot +  "/io/wlledctrl.cgi?action=1";				
				break;
				
			case LIGHT_OFF :
				strUrl = m_strUrlRoot +  "/io/wlledctrl.cgi?action=0";
				break;

			case MOTION_ON :
				strUrl = m_strUrlRoot +  "/adm/file.cgi?h_alerts=enable&todo=save";
				break;
				
			case MOTION_OFF :
				strUrl = m_strUrlRoot +  "/adm/file.cgi?h_alerts=disable&todo=save";							
				break;				
		}					
						
		if (strUrl != null) 
		{
		    WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				
			output = true;
		}
			
		return output;			
	}
}
