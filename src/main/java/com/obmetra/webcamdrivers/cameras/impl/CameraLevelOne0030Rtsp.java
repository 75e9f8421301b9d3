/*
 * Streams the camera over RTSP by building an HTTP-style channel URL from the camera instance and
 * converting it to an RTSP URL with the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraLevelOne0030Rtsp extends CameraStubRtsp {
	static final int CAPABILITIES = 4113;
	
	/**
	 * %1$s takes the instance value, so instance 2 yields /stream/bidirect/channel2.
	 */
	static final String URL_PATH_RTSP = "/stream/bidirect/channel%1$s";
		
	public static final String CAMERA_BRICKCOM_100_RTSP = "BrickCom xx-100 RTSP";
		
	public CameraLevelOne0030Rtsp(CameraProviderInterface handler, String strUrlRoot, String strUsername, String strPassword) {
		super(handler, strUrlRoot, strUsername, strPassword);
		
		// Tunes the inherited RTSP stub: initial non-key frames are not skipped, and video is
		// given up after 150 packets.
		_bIgnoreInitialNonKeyFrames = false;
		_iPacketsBeforeGivingUpOnVideo = 150;
	}
 	
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = (m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance()));
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strCamera) {
			super(strCategory, strCamera, CAPABILITIES);
		}	
		 
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		
		public boolean isDvr() {
			return false;
		}
	
		public PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}
		public int getDefaultPort() {
			return 80;
		}
	}
}
