/*
 * Camera driver that produces frames for display and sends day/night commands over HTTP. getBitmap
 * first uses the last frame decoded from the ffmpeg stream that createAudio builds. If there is
 * none, a hidden view gets a single JPEG snapshot, and a visible view keeps an MJPEG connection
 * open in _s and _is and reads one frame per call. lostFocus closes that connection, which makes
 * the next visible call reconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraSharx extends CameraInterface.Stub {
	
	public static final String CAMERA_LTS_830 = "LTS 830";
	public static final String CAMERA_SHARX = "Sharx";	
	
	static final int CAPABILITIES = 4097;
	
	static final String URL_PATH_IMAGE_LARGE = "/snapshot.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/snapshot_3gp.jpg";
	static final String URL_PATH_MJPEG = "/stream.jpg";
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE };
	
		
	/**
	 * _s, _is and endMarker are set together when the MJPEG connection opens and are cleared by
	 * lostFocus; a null _s means no stream is open.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}

	
    public CameraSharx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1, 1);
    }

    @Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	// A frame from the ffmpeg stream takes priority, so the HTTP paths run only when it
    	// returns null.
    	Bitmap bm = getLastFrameFromAudioFfmpeg();
    	if (bm == null) {
    		if (!bIsVisible) {
    			// background: close any stream and fetch a single snapshot
   				lostFocus();
    	    	String strUrlPath;
    	    	// A width of 480 selects /snapshot.jpg; a width of 320 or less selects
    	    	// /snapshot_3gp.jpg.
    	    	if (iScreenWidth > 320) { 
    	    		strUrlPath = URL_PATH_IMAGE_LARGE;
    	    	}
    	    	else {
    	    		strUrlPath = URL_PATH_IMAGE_SMALL;
    	    	}
    	    	String _strUrl = m_strUrlRoot + strUrlPath;
    	    	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    	    	bm = WebCamUtils.loadWebCamBitmapManual(_strUrl, getUsername(), getPassword(), iScaleDown);
    		}
    		else
    		{
    			// foreground: keep an mjpeg stream open and read frames from it
    			if (_s == null) {
    				String _strUrl = m_strUrlRoot + URL_PATH_MJPEG;
    				try {
			            _s = WebCamUtils.createSocketResponse(_strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						// The marker that ends each frame is taken from the response headers, with
						// END_MARKER_BINARY passed in.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					} catch (Exception e) {
						// If createSocketResponse throws, _s stays null, no frame is read, null is
						// returned and the next call tries again.
						Log.d(TAG, "create mjpeg connection failed", e);
					}
    			}
    			if (_s != null) {
			    	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			    	try {
			    		bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
					}
					// A missing frame or an interrupted thread closes the stream, so the next
					// visible call opens a new connection.
					if (bm == null || Thread.currentThread().isInterrupted()) {
		   				lostFocus();
					}
    			}
    		}
    	}
    	return bm;
    }
    
	@Override
	public void lostFocus() {
    	// Both fields are nulled after closing, so getBitmap sees no connection and opens a new
    	// one.
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
	}

	@Override
	public AudioStub createAudio() {
		// The stream path depends on NetworkUtils.wasHasSpeed(), and setRetrieveVideo(true) makes
		// this stream carry video as well as audio.
		String strUrlPath = (NetworkUtils.wasHasSpeed()) ? "/stream.asf" : "/stream1.asf";
        String strUri = m_strUrlRoot + strUrlPath;
        AudioFfmpeg audio = new AudioFfmpeg(strUri, getUsername(), getPassword());
        audio.setRetrieveVideo(true);
        return audio;
	}
    
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	static private final String CGI_COMMAND_DAY = "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=auto&BWMODE=auto&IRCUT=auto";
	static private final String CGI_COMMAND_NIGHT = "/form/nvctlApply?NVCTL_EXPOSURE=&NVCTL_GAIN=&NVCTL_U=&IRLED=on&BWMODE=auto&IRCUT=on";
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButtonLabel) {
		String strExtraUrl = null;
		switch (extraButtonLabel) {
	        case DAY_MODE:
	        	strExtraUrl = m_strUrlRoot + CGI_COMMAND_DAY;
	            break;

	        case NIGHT_MODE:
	        	strExtraUrl = m_strUrlRoot + CGI_COMMAND_NIGHT;
	            break;
				
	        default:
	            break;
	    }		
		
    	// Any non-null response text counts as success; the request times out after 15 * 1000 =
    	// 15000 ms.
    	String strHttpResponse = WebCamUtils.loadWebCamTextManual(strExtraUrl, getUsername(), getPassword(), 15 * 1000);
		return (strHttpResponse != null);
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returning true reports that hidden and visible requests take different paths: a snapshot
		// or a stream.
		return true;
	}

}
