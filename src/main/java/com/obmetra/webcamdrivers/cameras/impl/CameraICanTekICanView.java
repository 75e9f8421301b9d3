/*
 * Drives an iCanView-style camera over HTTP and RTSP. Still images are HTTP requests, while PTZ
 * moves and relay switching are plain-text POST bodies sent through
 * WebCamUtils.createSocketManual. getBitmap prefers the last frame from the ffmpeg stream and only
 * falls back to a still JPEG chosen by screen width, switching for good to a backup path after one
 * failure. createAudio builds an AudioRtspFfmpeg that is handed this object, which implements
 * AudioFfmpeg.PlaybackUrlCallback. getRtspPlaybackUrl builds the stream address by scraping the
 * RTSP port from the camera's main page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.net.Socket;
import java.net.URL;

public class CameraICanTekICanView extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
    public static final String CAMERA_INSCAPE_DATA_NVC910H="Inscape Data NVC910H";
    public static final String CAMERA_ICANTEK_ICANVIEW_CAMERA="ICanTek iCanView Camera";

    static final int			CAPABILITIES=4873;
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory,
                String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        @Override public String getComment() {
            return "For audio, RTSP port needs to be accessible.";
        }
    }


	public CameraICanTekICanView(
			CameraProviderInterface	provider,
			String					strUrlRoot,
			String 					strUsername,
			String 					strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    @Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        // A frame from the running ffmpeg stream takes priority; null falls back to an HTTP still
        // image.
        Bitmap bmp=getLastFrameFromAudioFfmpeg();

        if (bmp == null) {
            String strImagePath=null;
            
            // Widths above 320 get the larger still. For example, a 480-wide screen uses
            // /stillimg1.jpg and a 320-wide one uses /stillimg2.jpg.
            if (iScreenWidth > 320)
                strImagePath=URL_PATH_IMAGE;
            else
                strImagePath=URL_PATH_IMAGE_SMALL;
            
            // Once set, the backup flag overrides both size choices on every later call.
            if (_bUseImageBackup)
                strImagePath=URL_PATH_IMAGE_BACKUP;
	
	        String strImageUrl=m_strUrlRoot+strImagePath;
	        int iScaleDown=getScaleState().getScaleDown(bIsVisible);
	        // Forces HTTP/1.1 for this thread only during the fetch, and the finally block
	        // restores the previous setting even if loading throws.
	        String strOldHttpVersion=WebCamUtils.getThreadLocalHttpVersion();
	        try {
	            WebCamUtils.setThreadLocalHttpVersion("1.1");
	            bmp=WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), iScaleDown);
	        } finally {
	            WebCamUtils.setThreadLocalHttpVersion(strOldHttpVersion);
	        }
	        
	        // retry once with the backup image path
	        if (bmp == null && _bUseImageBackup == false && !Thread.currentThread().isInterrupted()) {
	            // The flag is set before recursing so that the nested call takes the backup path
	            // and cannot recurse again; nothing here clears it.
	            _bUseImageBackup=true;
	            bmp=getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	        }
        }
        
        return bmp;
    }
	
        
    @Override public boolean panKeyDown(PanDirection dir) {
        boolean bSuccess=false;
        String strUrl=m_strUrlRoot+"/ptz.htm";
        String strPostData=null;
        // Each direction posts "Ch1" plus a step of 5, and any unlisted direction sends nothing
        // and returns false.
        switch (dir) {
        case Left: strPostData="Ch1 left5"; break;
        case Right: strPostData="Ch1 right5"; break;
        case Up: strPostData="Ch1 up5"; break;
        case Down: strPostData="Ch1 down5"; break;
        }
        
        if (strPostData != null) {
            try {                
                Socket socket=
                    WebCamUtils.createSocketManual(
                        strUrl,
                        getUsername(),
                        getPassword(),
                        null,
                        15000,
                        strPostData);
                // Success only means createSocketManual returned a socket. The socket is closed at
                // once, and exceptions are swallowed and reported as false.
                bSuccess=(socket != null);
                CloseUtils.close(socket);
            } catch (Exception ex) {
            }
        }
        
        return bSuccess;
    }

    @Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        boolean bSuccess=false;
        String strUrl=m_strUrlRoot+"/ptz.htm";
        String strPostData=null;
        switch (dir) {
        // z+5 zooms in and z-5 zooms out; a value not listed sends nothing.
        case IN: strPostData="Ch1 z+5"; break;
        case OUT: strPostData="Ch1 z-5"; break;
        }
        
        if (strPostData != null) {
            try {                
                Socket socket=
                    WebCamUtils.createSocketManual(
                        strUrl,
                        getUsername(),
                        getPassword(),
                        null,
                        15000,
                        strPostData);
                // As with panning, a returned socket counts as success and exceptions yield false.
                bSuccess=(socket != null);
                CloseUtils.close(socket);
            } catch (Exception ex) {
            }
        }
        
        return bSuccess;
    }

    @Override public boolean setRelay(int iRelay, boolean value) {
        boolean bSuccess=false;
        String strUrl=m_strUrlRoot+"/ext_device.htm";
        // iRelay is not used, so the body always targets extDevice01-00; for example, true posts
        // "Ch1 extDevice01-00 on".
        String strPostData="Ch1 extDevice01-00 "+(value ? "on" : "off");
        
        try {                
            Socket socket=
                WebCamUtils.createSocketManual(
                    strUrl,
                    getUsername(),
                    getPassword(),
                    null,
                    15000,
                    strPostData);
            bSuccess=(socket != null);
            CloseUtils.close(socket);
        } catch (Exception ex) {
        }
        
        return bSuccess;
    }
	
    
    @Override public String getRtspPlaybackUrl() {
        String strUrl=null;
        
        String strMainUrl=m_strUrlRoot+"/";
        String strHtml=WebCamUtils.loadWebCamTextManual(strMainUrl, getUsername(), getPassword(), 15000);
        if (strHtml != null) {
            // The substring below treats the returned index as the start of the value, so a page
            // containing RtspPort" value="554" yields 554.
            int iRtspPort=StringUtils.indexOf(strHtml, "RtspPort\" value=\"", 0, true);
            // A result of zero or below is treated as not found and leaves the URL null.
            if (iRtspPort > 0) {
                int iRtspPortEnd=strHtml.indexOf("\"", iRtspPort);
                String strRtspPort=strHtml.substring(iRtspPort, iRtspPortEnd);
                
                try {
                    URL url=new URL(m_strUrlRoot);
                    String strIp=url.getHost();
                    String strRtspUrl="rtsp://%1$s:%2$s/Ch1";
                    strUrl=String.format(strRtspUrl, strIp, strRtspPort);
                } catch (Exception ex) {
                }
            }
        }
        return strUrl;
    }
	
    @Override public AudioStub createAudio() {
        // Asks the RTSP stream for video as well as audio.
        AudioStub audio=new AudioRtspFfmpeg(this, getUsername(), getPassword());
        ((AudioRtspFfmpeg)audio).setRetrieveVideo(true);
        return audio;
    }

    final static String		    URL_PATH_IMAGE="/stillimg1.jpg";
    final static String		    URL_PATH_IMAGE_BACKUP="/stillimg.jpg";
    final static String		    URL_PATH_IMAGE_SMALL="/stillimg2.jpg";
    /**
     * Starts false and is set by getBitmap after the first failed fetch; from then on only the
     * backup path is requested.
     */
    boolean                     _bUseImageBackup;
}
