/*
 * Drives a network camera through HTTP CGI requests built by appending fixed paths to
 * m_strUrlRoot. Still JPEG and MJPEG URLs use the same video script with a different media value.
 * getBitmap first tries the latest frame from the RTSP stream opened by createAudio, and only then
 * falls back to the superclass image fetch. Preset, pan, zoom and light actions each send one
 * authenticated GET with a 15-second timeout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechAvSeries extends CameraStubMjpeg {
	public static final String CAMERA_AVTECH_252 = "AVTECH AVx 252";
	public static final String CAMERA_AVTECH_322 = "AVTECH AVx 322";
	public static final String CAMERA_AVTECH_AVN812 = "AVTECH AVN812";
	public static final String CAMERA_LOGILINK_WC0016 = "Logilink WC0016";
	public static final String CAMERA_ALLNET_2297 = "Allnet ALL2297";

	final static String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG";
	final static String URL_PATH_MJPEG = "/cgi-bin/guest/Video.cgi?media=MJPEG";
	final static String URL_PATH_VIDEO = "/live/h264_ulaw";

	final static String RESOLUTION_POSTFIX = "&resolution=%1$s";

	final static int CAPABILITIES = 4367;

	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
			ExtraButtons.EXTRA_LABEL.LIGHT_OFF, ExtraButtons.EXTRA_LABEL.LIGHT_ON, };

	public CameraAvTechAvSeries(CameraProviderInterface clazz,
			String strUrlRoot, String strUsername, String strPassword) {
		super(clazz, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// Only visibility picks the size; the screen width and height are ignored, so a hidden
		// view asks for the smaller CIF frame instead of VGA.
		String strResolution = bIsVisible ? "VGA" : "CIF";

		String strUrlImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The format fills %1$s, so a visible view gets a URL whose query ends in
		// media=JPEG&resolution=VGA.
		strUrlImage += String.format(RESOLUTION_POSTFIX, strResolution);

		return strUrlImage;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strResolution = bIsVisible ? "VGA" : "CIF";

		String strUrlImage = m_strUrlRoot + URL_PATH_MJPEG;
		strUrlImage += String.format(RESOLUTION_POSTFIX, strResolution);

		return strUrlImage;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {

		// sometimes the audio stream will contain video
		Bitmap bitmapAudio = getLastFrameFromAudioFfmpeg();
		// When a frame is available here, no HTTP image request is made at all.
		if (bitmapAudio != null) {
			return bitmapAudio;
		}

		return super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
	}

	@Override
	public boolean gotoHomePosition() {
		// Preset number 0 serves as home, so this sends the same request as gotoPreset(0).
		String strUrlPanKey = m_strUrlRoot
				+ "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrlPanKey,
				getUsername(), getPassword(), 15000);
		// Success means only that some response text came back; the body is not inspected, so an
		// error page from the camera still counts as success.
		return strHtml != null;
	}

	@Override
	public boolean gotoPreset(int iPreset) {

		String strUrlPanKey = m_strUrlRoot
				+ "/cgi-bin/user/PTZ.cgi?action=goto&preset_no=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrlPanKey,
				getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	@Override
	public boolean panKeyDown(PanDirection ePanDirection) {
		// Each direction writes its own fixed byte sequence to the camera's serial channel through
		// Serial.cgi. Any direction not handled leaves the URL null, so the method returns false
		// without sending a request.
		String strUrlPanKey = null;
		switch (ePanDirection) {
		case Left:
			strUrlPanKey = m_strUrlRoot
					+ "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20BF%20FF%2015%2000%2023";
			break;
		case Right:
			strUrlPanKey = m_strUrlRoot
					+ "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%207F%20FF%20D5%2000%2023";
			break;
		case Up:
			strUrlPanKey = m_strUrlRoot
					+ "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20EF%20FF%2045%2000%2023";
			break;
		case Down:
			strUrlPanKey = m_strUrlRoot
					+ "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20DF%20FF%2035%2000%2023";
			break;
		}

		if (strUrlPanKey != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlPanKey,
					getUsername(), getPassword(), 15000);
			return strHtml != null;
		}

		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eDirection) {
		// Zoom works like panning: a fixed serial write per direction, and an unhandled value
		// returns false with no request.
		String strUrlPanKey = null;
		switch (eDirection) {
		case IN:
			strUrlPanKey = m_strUrlRoot
					+ "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FE%20FF%2054%2000%2023";
			break;
		case OUT:
			strUrlPanKey = m_strUrlRoot
					+ "/cgi-bin/user/Serial.cgi?action=write&device=MASTER&channel=1&data=07%20D0%2000%203C%204B%20FD%20FF%2053%2000%2023";
			break;
		}

		if (strUrlPanKey != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlPanKey,
					getUsername(), getPassword(), 15000);
			return strHtml != null;
		}

		return false;
	}

	@Override
	public AudioStub createAudio() {
		// The audio reader connects to the camera's H.264 live path, the same stream that
		// getBitmap polls for frames.
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrl, getUsername(),
				getPassword());
		// Video retrieval is turned on for the audio reader unless option 32 is set.
		if (isOptionSet(32) == false) {
			audio.setRetrieveVideo(true);
		}

		return audio;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
		// The index is looked up in g_extraLabels, where button 0 is LIGHT_OFF and button 1 is
		// LIGHT_ON.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel) {

		String strUrl = null;

		// LIGHT_ON sets the IR control value to 0 and LIGHT_OFF sets it to 2; the result is judged
		// only by whether a response arrived.
		switch (eLabel) {
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=0";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/cgi-bin/user/Config.cgi?action=set&Camera.General.IRControl.Value=2";
			break;
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		boolean bIsSuccess = strHtml != null;

		return bIsSuccess;
	}

	/**
	 * Registers the model with the fixed CAPABILITIES value and adds no behavior to the stub.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

	}

}
