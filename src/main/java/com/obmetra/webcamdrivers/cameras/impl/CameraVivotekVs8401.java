/*
 * Loads JPEG snapshots of one channel of a Vivotek VS8401 server at the requested screen size, and
 * toggles its digital output. For audio, createAudio builds an AudioRtspFfmpeg and passes this
 * object as its playback URL callback. getRtspPlaybackUrl supplies that address by reading the
 * RTSP port from getparam.cgi and combining it with the host and the camera instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.net.URL;

public class CameraVivotekVs8401 extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
	final static String TAG = CameraVivotekVs8401.class.getSimpleName();
	public static final String CAMERA_VIVOTEK_VS8401 = "Vivotek VS8401 Video Server";
	final static int CAPABILITIES = 4625; 
	final static String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?channel=%1$d&resolution=%2$dx%3$d";
	int _iCamInstance;
	
	public CameraVivotekVs8401(CameraProviderInterface crsi, String strUrlRoot, String strUsername, String strPassword) {
		super(crsi,strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The instance is 1-based while the channel query is 0-based, so instance "3" becomes
		// channel 2.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// Channel 2 on a 640x480 screen requests video.jpg?channel=2&resolution=640x480.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance, iScreenWidth, iScreenHeight);
		int iScaleDownFactor = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDownFactor);
	}	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
	      // Uses the raw instance string rather than _iCamInstance, so instance 1 addresses do1;
	      // "1" means on and "0" off.
	      String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do" + getCamInstance() +
	    		  "=" + (value ? "1" : "0");
			String text = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			return text != null;
	}

	@Override
	public String getRtspPlaybackUrl() {
		
		String output = null;
		
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/getparam.cgi";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strHtml!=null) {
			// iStart points just past rtsp_port=', so the substring up to the next quote is the
			// port; rtsp_port='554' gives 554. If the key is absent, the result stays null.
			int iStart = StringUtils.indexOf(strHtml, "rtsp_port='", 0, true);
			if (iStart>0) {
				int iEnd = strHtml.indexOf("'", iStart);
				String strPort = strHtml.substring(iStart, iEnd);
			
				try {
					URL url = new URL(m_strUrlRoot);
					String strIp = url.getHost();
					String strCamInstance = StringUtils.toString(m_strCamInstance, "");
					output = String.format("rtsp://%1$s:%2$s/live%3$s.sdp", strIp, strPort, strCamInstance);
				}
				catch(Exception e) {
					
				}
			}
		}
		
		return output;
	}

	@Override
	public AudioStub createAudio() 
	{
		AudioStub output = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "For audio, RTSP port needs to be accessible.";
		}
	}
}
