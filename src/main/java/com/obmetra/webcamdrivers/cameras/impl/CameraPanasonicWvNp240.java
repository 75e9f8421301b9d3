/*
 * Drives a family of network cameras that share one CGI interface: it fetches frames and sends
 * pan/tilt, zoom, preset, relay, scan and audio requests over HTTP. While the view is visible,
 * getBitmap keeps one MJPEG stream open in _is and _s and reads one frame per call; lostFocus
 * closes that stream. If the stream cannot be opened or yields no frame, m_bUseMjpeg is cleared,
 * and this call and every later one fetch single JPEG snapshots instead. Each control method
 * builds a URL with the channel from getCamInstance and issues one blocking text request.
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

public class CameraPanasonicWvNp240 extends CameraInterface.Stub {

	public final static String CAMERA_WV_NP240 = "Panasonic WV-NP240";
	public final static String CAMERA_WV_NM100 = "Panasonic WV-NM100";
	public final static String CAMERA_WV_NP244 = "Panasonic WV-NP244";
	public final static String CAMERA_WV_NP1000 = "Panasonic WV-NP1000";
	public final static String CAMERA_WV_NS324 = "Panasonic WV-NS324";
	public final static String CAMERA_WV_NW484 = "Panasonic WV_NW484";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel,int capabilities) {
			super(strCategory,strModel,capabilities);
		}
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}
		public String getComment() {
			return "For audio, select 32kbps g726 audio in the camera settings.";
		}
	}	
	
	/**
	 * Capability set used by the two-argument provider constructor.
	 */
	final static int CAPABILITIES = 21263;
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PATROL
	};	
	
	/**
	 * The channel replaces %1$s and the caller appends the resolution, e.g. channel "1" at 640
	 * gives ...camera?ch=1&resolution=640.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/camera?ch=%1$s&resolution=";
	final static String URL_PATH_MJPEG = "/cgi-bin/jpeg?connect=start&vmdinfo=none&UID=9&ch=%1$s&resolution=";

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Only ever set to false here, so once MJPEG fails this instance stays on single snapshots.
	 */
	boolean m_bUseMjpeg = true;

	public CameraPanasonicWvNp240(CameraProviderInterface provider,String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Fixed channel "1", substituted into every request URL.
	 */
	public String getCamInstance() {
		return "1";
	}
	
    /**
     * Frame delimiter taken from the response headers when a stream opens, then reused for every
     * frame read from that stream.
     */
    byte[] endMarker;
	public android.graphics.Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible) {
		Bitmap bitmap = null;
		
        if (bIsVisible && m_bUseMjpeg) {
        	boolean bNewConn = false;
        	if (_is == null) {
        		bNewConn = true;
	        	// bIsVisible is always true inside this branch, so the stream is always requested
	        	// at 640.
	        	final String strUrl = m_strUrlRoot+ String.format(URL_PATH_MJPEG,getCamInstance())+(bIsVisible?"640":"320");
				try {
					_s = WebCamUtils.createSocketResponse(strUrl,
													getUsername(), getPassword(), null,
													WebCamUtils.READ_TIMEOUT,
													null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG,"create mjpeg connection failed",e);
					// Clearing the flag here sends the retry at the end of this branch to the
					// snapshot path.
					m_bUseMjpeg = false;
				}
        	}

        	if (_is != null) {
        		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,iScaleDown,
																		endMarker,
																		null,0);
					// Only the first frame of a fresh connection is checked; a gray frame counts
					// as no frame, which forces the snapshot fallback.
					if (bNewConn && bitmap != null) {
						if (CameraPanasonicBlKxSeries.isGray(bitmap)) {
							bitmap = null;
						}
					}
				} catch (Exception e) {
				}        	
				
				// Closing the stream on failure or interruption makes the next visible call
				// reconnect instead of reading a broken stream.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
        	}
        	
			// The retry runs with m_bUseMjpeg false, so it takes the snapshot branch and recurses
			// at most one level.
			if (bitmap == null && !Thread.currentThread().isInterrupted()) {
				m_bUseMjpeg = false;
				bitmap = getBitmap(iScreenWidth, iScreenHeight,bIsVisible);
			}
        } else {
        	// Closes any stream left from visible mode, so background polling does not hold an
        	// MJPEG connection open.
        	lostFocus();
        	// Resolution follows screen width, e.g. width 480 asks for 640 and width 320 asks for
        	// 320.
        	final String strUrl = m_strUrlRoot+ String.format(URL_PATH_IMAGE,getCamInstance())+(iScreenWidth>320?"640":"320");
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),iScaleDown);
	    }
	    return bitmap;
	}
	
	/**
	 * Nulling both fields makes the next visible getBitmap open a fresh stream.
	 */
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	public boolean gotoHomePosition() {
		final String strUrl = m_strUrlRoot+ String.format("/cgi-bin/camctrl?ch=%1$s&preset=0",getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return true;
	}
	
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended after the formatted prefix, e.g. preset 3 on channel 1
		// ends in preset=3.
		final String strUrl = m_strUrlRoot+ String.format("/cgi-bin/camctrl?ch=%1$s&preset=",getCamInstance())+iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return true;
	}
		
	/**
	 * Returns true for the four directions without checking the response text, unlike zoomKeyDown.
	 */
	public boolean panKeyDown(PanDirection pan) {
		boolean bRet = false;
		String strUrl = null;
		
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot+"/cgi-bin/camctrl?ch="+getCamInstance()+"&pan=-1";
			break;
		case Right:
			strUrl = m_strUrlRoot+"/cgi-bin/camctrl?ch="+getCamInstance()+"&pan=1";
			break;
		case Up:
			strUrl = m_strUrlRoot+"/cgi-bin/camctrl?ch="+getCamInstance()+"&tilt=-1";
			break;
		case Down:
			strUrl = m_strUrlRoot+"/cgi-bin/camctrl?ch="+getCamInstance()+"&tilt=1";
			break;
		}		
		
		if (null != strUrl) {
			WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			bRet = true;
		}
		
		return bRet;
	}
	

	/**
	 * Each press steps the zoom by 2 or -2 and reports success only if response text came back.
	 */
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRet = false;
		String strUrl = null;
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot+"/cgi-bin/directctrl?ch="+getCamInstance()+"&zoom=2";
				break;
			case OUT:
				strUrl = m_strUrlRoot+"/cgi-bin/directctrl?ch="+getCamInstance()+"&zoom=-2";
				break;
		}			
		if (null != strUrl) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			if (null != strHtml) bRet = true;
		}
		
		return bRet;
	}

    public boolean setRelay(int num0_4,boolean on) {
    	// on sends aux=0 and off sends aux=1; the result is true when response text came back.
    	final String strUrl = m_strUrlRoot+ String.format("/cgi-bin/auxoutput?ch=%1$s&aux=",getCamInstance())+(on?"0":"1");
    	String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    	return (null != strHtml);
    }	
    
	// extra
		
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		// The order of g_extraLabels sets which index maps to which button.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,index);
	}

	/**
	 * PAN_HORZ starts a horizontal pan scan and PATROL starts a preset scan, both on the current
	 * channel.
	 */
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
			case PAN_HORZ	:
				strUrl = m_strUrlRoot+ String.format("/cgi-bin/camctrl?ch=%1$s&pan=scan",getCamInstance());
				break;
			case PATROL :
				strUrl = m_strUrlRoot+ String.format("/cgi-bin/camctrl?ch=%1$s&preset=scan",getCamInstance());
				break;
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		return (null != strHtml);
	}	
	
	// Audio
	
	public AudioStub createAudio() {
		AudioStub pInterface = null;
		
		// The audio stream URL and the credentials go to the audio reader; the provider comment
		// asks for 32kbps G.726 audio on the camera.
		String strUrl = m_strUrlRoot+ String.format("/cgi-bin/audio?connect=start&protocol=http&ch=%1$s",getCamInstance());
		pInterface = new AudioPanasonicWvNpSeries(strUrl,getUsername(),getPassword(),0);
		
		return pInterface;
	}	

	// Foreground uses the mjpeg stream, background uses single images
	public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; }	    
}
