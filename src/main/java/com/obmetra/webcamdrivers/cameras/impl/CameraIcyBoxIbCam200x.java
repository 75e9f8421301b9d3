/*
 * Drives an Icy Box IB-CAM200x over HTTP. The MJPEG base class pulls frames from the fixed
 * operator JPEG and video URLs. Preset, pan and zoom each send one camctrl.cgi request and report
 * success when any text comes back. createAudio uses a dedicated audio class when no stream number
 * is set; otherwise it plays the numbered RTSP stream and sends recorded audio to send_audio.cgi
 * through a record-only delegate.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200x extends CameraStubMjpeg
{
	final static String TAG = CameraIcyBoxIbCam200x.class.getSimpleName();

	final static int CAPABILITIES = 20765; 
	public final static String CAMERA_ICYBOX_IBCAM200X = "Icy Box IB-CAM200x";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES); 
		}

		@Override
		public String getComment() {
			return "Requires operator/admin account. Select 'ulaw' in camera audio setting. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	final static String URL_PATH_IMAGE = "/operator/get_jpeg.cgi";
	final static String URL_PATH_MJPEG = "/operator/get_video.cgi?channel=1&video=0";

	public CameraIcyBoxIbCam200x(CameraProviderInterface provider, String strUrlRoot, String strLogin, String strPassword)
	{
		super(provider, strUrlRoot, strLogin, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		return strUrl;
	}
	
	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		return strUrl;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		final String URL_PATH_GOTO = "/operator/camctrl.cgi?go_preset=";
		// The preset number is appended as is, so preset 3 sends
		// "/operator/camctrl.cgi?go_preset=3". A null reply counts as failure.
		String strUrl = m_strUrlRoot + URL_PATH_GOTO + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		final String URL_PATH_PAN = "/operator/camctrl.cgi?move=";
		boolean output = false;

		String strUrl = null;
		// Any direction other than the four listed leaves strUrl null, so no request is sent and
		// false is returned.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "left";
				break;
			case Right:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "right";
				break;
			case Up:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "up";
				break;
			case Down:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "down";
				break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}

		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		final String URL_PATH_ZOOM = "/operator/camctrl.cgi?zoom=";
		boolean output = false;

		String strUrl = null;
		// Only IN and OUT send a request; any other value returns false without network access.
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + URL_PATH_ZOOM + "in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + URL_PATH_ZOOM + "out";
				break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}

		return output;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output;
		// With no camera instance the dedicated audio class is used. With instance "2", playback
		// reads root + "/stream2" through the FFmpeg RTSP player. Recording goes to a RecordPart
		// that posts to send_audio.cgi with the same credentials.
		if (StringUtils.isEmpty(m_strCamInstance)) {
			output = new AudioIcyBoxIbCam200x(m_strUrlRoot, getUsername(), getPassword()); 
		} else {
			String strUrlPlayback = m_strUrlRoot + String.format("/stream%1$s", getCamInstance());
			String strUrlRecord = m_strUrlRoot + "/operator/send_audio.cgi";

			AudioRtspFfmpeg audio = new AudioRtspFfmpeg(strUrlPlayback, getUsername(), getPassword());
			audio.setRetrieveVideo(true);

			AudioIcyBoxIbCam200x.RecordPart myDelegate = new AudioIcyBoxIbCam200x.RecordPart(audio, strUrlRecord, getUsername(), getPassword());
			audio.setRecordOnlyDelegate(myDelegate);

			output = audio;
		}
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}}
