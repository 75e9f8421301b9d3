/*
 * Drives a pan/tilt/zoom camera over HTTP. Still frames come from one fixed CGI path through the
 * inherited MJPEG stub. Pan, zoom and preset commands are GET requests to a PTZ CGI, sent with the
 * stored credentials and a 15000 ms timeout, and each reports success only when the request
 * returns non-null text. Key-down moves are wrapped in downCmdStart/downCmdEnd, and key-up sends a
 * stop command. Audio is pulled over RTSP on port 554 from a channel path built from the camera
 * instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraProbePtiH2100 extends CameraStubMjpeg {

	public static final String CAMERA_PROBE_PTI_H2100 = "Probe PTI-H2100";
	
	static final String URL_PATH_IMAGE = "/cgi-bin/video.cgi";
	static final int CAPABILITIES = 4381;
	
	public CameraProbePtiH2100(
			CameraProviderInterface camProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size and visibility are ignored, so every frame request uses the same path.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is appended unchecked, so any int, including negatives, is sent as
		// given.
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?gotopreset=" + iPreset;
		String test = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (test != null);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bRes = false;
		String strUrl = null;
		// A direction other than the four listed leaves strUrl null, so no request is sent and
		// false is returned.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=left&speed=2";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=right&speed=2";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=up&speed=2";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=down&speed=2";
				break;
		}
		if (strUrl != null) {
			// The request sits between downCmdStart and downCmdEnd, and downCmdEnd is given
			// whether the request returned text.
			downCmdStart();
			String test = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRes = (test != null);
			downCmdEnd(bRes);
		}
		
		return bRes;
	}	
	
	@Override
	public boolean panKeyUp(PanDirection panKeyCode) {
		// upCmdStart(250) runs before the stop request. The direction argument is unused because
		// one stop command ends any move.
		upCmdStart(250);
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?move=stop";
		String test = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (test != null);
	}	
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRes = false;
		String strUrl = null;
		// As in panKeyDown, an unlisted zoom value leaves strUrl null and returns false without a
		// request.
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=out";
				break;
		}
		if (strUrl != null) {
			downCmdStart();
			String test = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRes = (test != null);
			downCmdEnd(bRes);
		}
		
		return bRes;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// One stop command ends either zoom direction. Unlike panKeyUp, no upCmdStart call
		// precedes it.
		String strUrl = m_strUrlRoot + "/cgi-bin/admin/ptz.cgi?zoom=stop";
		String test = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (test != null);
	}

	@Override
	public AudioStub createAudio() {
		// The channel path uses the camera instance, so instance 2 gives "/channel2". The port is
		// switched to 554 before the URL is converted to RTSP with the credentials.
		String url = WebCamUtils.changePort(m_strUrlRoot + String.format("/channel%1$s", getCamInstance()), 554);
		url = CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(url, getUsername(), getPassword());
		// option 32 disables video retrieval alongside the audio stream
		if (!isOptionSet(32))
			audio.setRetrieveVideo(true);
		return audio;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must use admin user account. Uses RTSP port for audio. Lower resolution if audio stutters.";
		}
		
	}

}
