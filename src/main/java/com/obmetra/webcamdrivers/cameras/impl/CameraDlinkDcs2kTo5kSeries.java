/*
 * Drives a family of network cameras over HTTP CGI requests: it fetches JPEG snapshots, sends pan,
 * zoom, home, preset, auto-motion and relay commands, and for two models opens an RTSP audio
 * stream on /live.sdp. The root URL is resolved once in getBitmap, following an HTTP 302 redirect,
 * and stored in _strRealUrlRoot. The command methods and createAudio then build on that field, so
 * getBitmap must run before them. Each command reports success only by whether the camera returned
 * any text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs2kTo5kSeries extends CameraInterface.Stub {
	/**
	 * These names are compared against the provider's make and model string; CAMERA_5300,
	 * CAMERA_VIVOTEK_PT3122, CAMERA_2120 and CAMERA_5220_V2 change behaviour below.
	 */
	public static final String CAMERA_2000 = "DLink DCS-2000 Series";
	public static final String CAMERA_2100 = "DLink DCS-2100 Series";
	public static final String CAMERA_2120 = "DLink DCS-2120 Series";
	public static final String CAMERA_3220 = "DLink DCS-3220 Series";
	public static final String CAMERA_HAWKING_HNC720G = "Hawking Tech HNC720G";
	public static final String CAMERA_3420 = "DLink DCS-3420 Series";
	public static final String CAMERA_5220_V2 = "DLink DCS-5220 v2";
	public static final String CAMERA_5300 = "DLink DCS-5300 Series";
	public static final String CAMERA_VIVOTEK_PT3122 = "Vivotek PT3122";
	public static final String CAMERA_LEVELONE_1010_2010 = "LevelOne 1010/2010";
	public static final String CAMERA_301 = "DLink DVS-301 Series";
	public static final String CAMERA_6620 = "DLink DCS-6620 Series";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// The OR keeps every bit from CAPABILITIES and adds one, so only the two named models
			// differ from the base set.
			super(strCategory, strModel, CAPABILITIES);

			// these models get the audio capability flag
			if (strModel.equals(CameraDlinkDcs2kTo5kSeries.CAMERA_2120) ||
					strModel.equals(CameraDlinkDcs2kTo5kSeries.CAMERA_5220_V2))
				_iCapabilities |= 0x1000;
		}
		
		@Override
		public String getComment() {
			return "If audio is slow, lower audio quality in camera settings. Setup RTSP path '/live.sdp'.";
		}
	}

	
	/**
	 * Base capability bits shared by every model of this driver; CameraProvider adds to them for
	 * the audio models.
	 */
	static final int CAPABILITIES = 783;
	
	static final String URL_PATH_IMAGE = "/cgi-bin/video.jpg?size=2";
	
	/**
	 * Stays null until getBitmap resolves it; if resolution fails it stays null, so the next
	 * getBitmap call tries again.
	 */
	String _strRealUrlRoot;
	/**
	 * Filled on the first gotoPreset; if the fetch returns null it stays null, so each later call
	 * fetches again.
	 */
	String[] _presetNames;
	CameraUtils.PRESETNAMES_TYPE _presetType;
	

	public CameraDlinkDcs2kTo5kSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		final String strMakeModel = provider.getCameraMakeModel();
		
		// The model decides which page type CameraUtils.getPresetNames reads names from: the 5300
		// uses MAIN_HTML, the PT3122 uses LEFTMAIN_HTML, and all other models use LEFTMAIN_VSPX.
		if (CAMERA_5300.equals(strMakeModel))
			_presetType = CameraUtils.PRESETNAMES_TYPE.MAIN_HTML;
		else if (CAMERA_VIVOTEK_PT3122.equals(strMakeModel))
			_presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_HTML;
		else
			_presetType = CameraUtils.PRESETNAMES_TYPE.LEFTMAIN_VSPX;
	}
	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// When this returns a frame, it is used and no HTTP snapshot is requested.
		Bitmap bitmap = getLastFrameFromAudioFfmpeg();
		if (bitmap == null) {
			// resolve the url root once, following an HTTP 302 redirect if any
			if (_strRealUrlRoot == null)
				_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot == null)
				return null;

			String strUrlSmallImage = _strRealUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor depends on whether the view is visible, and it is passed to
			// the loader together with the credentials.
			final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		}
		return bitmap;
	}


	@Override
	public boolean gotoHomePosition() {
		final String strUrl = _strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=home";
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	

	@Override
	public boolean gotoPreset(int iPreset) {
		if (_presetNames == null)
			_presetNames = CameraUtils.getPresetNames(_strRealUrlRoot, getUsername(), getPassword(), _presetType);

		String strPresetName;
		if (_presetNames == null)
			strPresetName = null;
		else
			strPresetName = _presetNames[iPreset-1];
		// Without a usable name the number itself is sent, so preset 3 gives recall=3.
		if (strPresetName == null || strPresetName.length() == 0)
			strPresetName = Integer.toString(iPreset);
		
		final String strUrl = _strRealUrlRoot + "/cgi-bin/recall.cgi?recall=" + strPresetName;
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		switch(pan) {
		case Left: strUrl =_strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=left"; break;
		case Right: strUrl =_strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=right"; break;
		case Up: strUrl =_strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=up"; break;
		case Down: strUrl =_strRealUrlRoot + "/cgi-bin/camctrl.cgi?move=down"; break;
		}
		// Directions other than the four listed leave strUrl null, so no request is sent and false
		// is returned.
		if (strUrl != null) {
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null;
		}
		return false;
	}

	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;
		switch(dir) {
		case IN: strUrl =_strRealUrlRoot + "/cgi-bin/camctrl.cgi?zoom=tele"; break;
		case OUT: strUrl =_strRealUrlRoot + "/cgi-bin/camctrl.cgi?zoom=wide"; break;
		}
		// Any other zoom value sends nothing and returns false.
		if (strUrl != null) {
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null;
		}
		return false;
	}

	
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// true sends do=h and false sends do=l; the request is the same whatever iRelay is.
		final String strValue = (value) ? "h" : "l";
		final String strUrl = _strRealUrlRoot + "/cgi-bin/setdo.cgi?do=" + strValue;
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}
	

	@Override
	public AudioStub createAudio() {
		AudioStub audio = null;
		final String strMakeModel = this.getProvider().getCameraMakeModel();
		// Only these two models get audio; for any other model null is returned.
		if (strMakeModel.equals(CAMERA_2120) || strMakeModel.equals(CAMERA_5220_V2)) {
			final String strUrl2 = _strRealUrlRoot + "/live.sdp";
			// Video retrieval is switched on for this RTSP stream as well as audio.
			audio = new AudioRtspFfmpeg(strUrl2, getUsername(), getPassword());
			((AudioRtspFfmpeg)audio).setRetrieveVideo(true);
		}
		return audio;
	}
	

	/**
	 * The three extra buttons, each mapped in extraButtonKeyDown to a camctrl.cgi auto= command.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch(extra) {
		// Unlike the other commands, these URLs are built on the configured m_strUrlRoot rather
		// than the redirect-resolved root.
		case PAN_HORZ: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=pan"; break;
		case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=patrol"; break;
		case STOP: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=stop"; break;
		default:
			break;
		}
		if (strUrl != null) {
			final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return strHtml != null;
		}
		return false;
	}
}
