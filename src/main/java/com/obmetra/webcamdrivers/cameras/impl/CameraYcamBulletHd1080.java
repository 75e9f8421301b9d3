/*
 * Drives a Y-cam Bullet HD 1080 that can deliver frames two ways. createAudio discovers the
 * camera's RTSP port and builds an FFmpeg RTSP stream that also retrieves video. getBitmap takes
 * that stream's latest frame and falls back to an HTTP snapshot whenever none is returned.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYcamBulletHd1080 extends CameraInterface.Stub {

	public static final String CAMERA_YCAM_BULLET_HD1080 = "Y-cam Bullet HD 1080";
	static final int CAPABILITIES = 4113;
	
	final static String URL_PATH_IMAGE  = "/cgi-bin/snapshot.cgi";
	final static String URL_PATH_RTSP  = "/v0%1$s";

	public CameraYcamBulletHd1080(CameraProviderInterface cameraProvider, String strUrlRoot, String strUser, String strPassword) {
		super(cameraProvider, strUrlRoot, strUser, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = getLastFrameFromAudioFfmpeg();
		
		if (bm==null) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			
			// The scale-down factor is chosen by the shared scale state from visibility and handed
			// to the snapshot loader.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);				
		}

		return bm;
	}
	
	@Override
	public AudioStub createAudio() {
		AudioRtspFfmpeg output = null;

		String strUrl = m_strUrlRoot + "/cgi-bin/param.cgi?action=list&group=rtsp.port";
		
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The port is parsed from the text between "rtsp.port=" and ";", so a reply containing
		// rtsp.port=554; gives 554; a failed request or unparsable value gives -1, and then no
		// stream is created and null is returned.
		int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strText, "rtsp.port=", ";"), -1);
				
		if (iRtspPort >= 0) {
			strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());					
			strUrl = WebCamUtils.changePort(strUrl, iRtspPort);
			strUrl = strUrl.replaceFirst("https://", "rtsp://").replaceFirst("http://", "rtsp://");

			output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());			
			// Video decoding is switched on here, which supplies the frames that getBitmap reads
			// before trying a snapshot.
			output.setRetrieveVideo(true);
		}
		
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String category, String brand) {
			super(category, brand, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Audio uses RTSP port. Enter stream number in Ch.# field.";
		}
		
		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
