/*
 * Fetches camera frames over HTTP from a persistent MJPEG stream, and falls back to single
 * snapshot requests when a stream read yields nothing. getBitmap caches the redirected URL root on
 * first use and keeps the stream socket and its input stream in fields between calls. lostFocus
 * closes both and nulls them, so the next getBitmap call reconnects. The class also builds the
 * audio channel, drives a light on/off extra button through a CGI POST, and exposes a provider
 * that carries a setup note.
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
import java.util.List;

import org.apache.http.Header;

public class CameraLevelOne0030 extends CameraInterface.Stub {
	static final int CAPABILITIES = 20481;
			
	static final String URL_PATH_MJPEG = "/channel2";

	static final String URL_PATH_IMAGE_ADMIN = "/cgi-bin/media.cgi?action=getSnapshot";

	public static final String CAMERA_LEVELONE_0030 = "LevelOne 0030";
	public static final String CAMERA_LEVELONE_0050 = "LevelOne FCS-0050";
	public static final String CAMERA_LEVELONE_TYPE4 = "LevelOne 0031/1121/3061/5041";
	public static final String CAMERA_BRICKCOM_CB100 = "BrickCom CB-100";
	
	/**
	 * The socket response and its input stream are opened and closed together; a null _s means the
	 * next call must reconnect.
	 */
	WebCamUtils.CreateSocketResponse _s = null;
	InputStream _is = null;	
	byte[] endMarker = null;
	String _strRealUrlRoot = null;
	/**
	 * Toggles between paths: it is set when a stream read fails and cleared when a snapshot fails,
	 * so the two paths alternate across calls.
	 */
	boolean _bUseImageAdmin = false;
	
	public CameraLevelOne0030(CameraProviderInterface handler, String strUrlRoot, String strUsername, String strPassword) {
		super(handler, strUrlRoot, strUsername, strPassword);
	}

	 public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{		
		 
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		
		if ( bitmap == null)
		{
			// Resolved once and reused; while it stays null, every call retries the lookup and
			// returns null.
			if ( _strRealUrlRoot == null ) {
				_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect ( m_strUrlRoot);
			}
			if ( _strRealUrlRoot == null ) {
				return null;
			}
			
			if ( _bUseImageAdmin )
			{	
				String strUrlSmallImage = _strRealUrlRoot + URL_PATH_IMAGE_ADMIN;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
				if ( bitmap == null )
				{
					// Switch back so the next call tries the MJPEG stream again.
					_bUseImageAdmin = false;
				}
			}
			else
			{
				if ( _s == null ) {					
					String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						
						List<Header> headers = _s.getResponseHeadersMap();
						// The boundary used to split frames comes from the response headers, with
						// END_MARKER passed in as well.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
											
					}catch(Exception e) {
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				
				if ( _s != null ) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch(Exception e) {
						// a failed read leaves bitmap null and is handled below
					}
					// Closes the stream when the view is hidden, a read failed or the thread is
					// interrupted, so a broken or unwatched stream is reopened on a later call.
					if ( ! bIsVisible || (bitmap == null) || Thread.currentThread().isInterrupted()) {
						lostFocus();
					}				
				}
				if ( (! _bUseImageAdmin) && (bitmap == null)) {
					_bUseImageAdmin = true;
					if (! Thread.currentThread().isInterrupted()) {
						// Recurses at most once: with the flag now set, the nested call takes the
						// snapshot branch, which never recurses.
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}			
			}
		}	
		return bitmap;
	}

 	public void lostFocus() {
 		CloseUtils.close(_is);
 		_is = null;
 		WebCamUtils.close(_s);
 		_s = null;
 	}

 	public AudioStub createAudio() {
	    // Both audio URLs are built from the configured root, not the redirected one.
	    String strUrlPlayback = m_strUrlRoot + "/stream/bidirect/channel1";
 		String strUrlRecord = m_strUrlRoot + "/cgi-bin/instream.cgi";
	    AudioBrickComIpCam audio = new AudioBrickComIpCam(
	    			strUrlPlayback,
	    			strUrlRecord, 
	    			getUsername(), 
	    			getPassword());
	    audio.setRetrieveVideo(true);
	    return audio;
 	}

	static final byte[] END_MARKER = "--bo".getBytes();
	static final EXTRA_LABEL [] g_extraLabels = {
		EXTRA_LABEL.LIGHT_OPTIONS
 	};
  public EXTRA_LABEL getExtraButtonLabel(int index)
 	{
 	 return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
 	}  
  public EXTRA_LABEL [] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL [] list = null;
			
		// Only the LIGHT_OPTIONS label opens a sub-list; any other label gives null.
		if ( EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			list = ExtraButtons.g_extraLabelsLight;
		}
		return list;
	}
	
  public boolean extraButtonKeyDown(EXTRA_LABEL label)
	{
	 
	   String strUrl = null;
	   String strPost = null;
     switch (label)
     {
     case LIGHT_OFF:
     case LIGHT_ON:
		   strUrl = m_strUrlRoot+ "/cgi-bin/wledctl.cgi";
		   // LIGHT_ON posts level 10 and LIGHT_OFF posts level 0.
		   strPost = "action=set&method=1&apply=1&level=" + (label == EXTRA_LABEL.LIGHT_ON ? "10" : "0");
		   break;
     default:
		   break;
     }
     String strHtml = (strPost == null)
    		 ? WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000)
    		 : WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
     // Any non-null response text counts as success.
     return (strHtml != null);
	}
	
  public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strCamera) {
			super(strCategory, strCamera, CAPABILITIES);
		}
		public String getComment() {
			return "Must enable MJPEG and HTTP Transport for Stream 2 in camera settings.";
		}
	 }
}
