/*
 * Drives an Astak Mole camera through two channels. Pictures and audio come from an ffmpeg-backed
 * RTSP session on /iphone.mov, and an HTTP JPEG snapshot is fetched whenever that session has no
 * frame. Home, presets, pan, scans, stop and the infrared light are each a single authenticated
 * GET to one of the camera's CGI scripts, judged successful by a non-null reply. The g_extraLabels
 * array lists the extra buttons, and extraButtonKeyDown turns each label back into a URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAstakMole extends CameraInterface.Stub {
	public static final String CAMERA_ASTAK_MOLE = "Astak Mole";
	final static int CAPABILITIES = 4111;
	final static String URL_PATH_IMAGE = "/tmpfs/auto.jpg";
	/**
	 * getExtraButtonLabel resolves button indexes against this array, so reordering the entries
	 * changes which label an index returns.
	 */
	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
		ExtraButtons.EXTRA_LABEL.PAN_VERT,
		ExtraButtons.EXTRA_LABEL.STOP,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
	};
	
	public CameraAstakMole(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null) {
			String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
			final int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		}
		return output;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=0";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The number is appended unchecked, so gotoPreset(2) sends preset.cgi?-act=goto&-number=2,
		// and success means only that some reply arrived.
		String strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;

		switch(pan) {
		case Left:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlleft.cgi";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlright.cgi";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrlup.cgi";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/cgi-bin/ptzctrldown.cgi";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}

		return output;
	}

	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/iphone.mov";
		AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		if (!isOptionSet(32)) {
			output.setRetrieveVideo(true);
		}
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Audio may take some time to start.";
		}
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch(extra) {
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=hscan";
			break;
		case PAN_VERT:
			strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=vscan";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/ptzctrl.cgi?-step=0&-act=stop";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close";
			break;
		default:
			break;
		}

		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
		return output;
	}
}
