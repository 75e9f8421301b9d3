/*
 * Drives a family of network cameras over HTTP. Frames come from the audio decoder when it has
 * one, and otherwise from a still JPEG. Pan, home, preset and infrared light commands are sent as
 * CGI requests, and each one reports success by whether any reply text came back. createAudio
 * builds an MP4 audio object that uses one URL for playback and another for transmit. panKeyDown
 * starts a move that this class stops only when panKeyUp sends move=stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLorexLnz4001 extends CameraInterface.Stub {
	/**
	 * Model name strings grouped with this driver; nothing in this class reads them.
	 */
	public final static String CAMERA_LOREX_LNZ4001 = "Lorex LNZ4001";
	public final static String CAMERA_LOREX_LNE3003 = "Lorex LNE3003";
	public final static String CAMERA_AIRLIVE_POE280HD = "AirLive POE-280HD";
	public final static String CAMERA_AIRLIVE_WL260 = "AirLive WL-260CAM";
	public final static String CAMERA_AIRLIVE_WL2600 = "AirLive WL-2600CAM";
	public final static String CAMERA_TSM_IPZW400 = "TSM IPZW400";
	public final static String CAMERA_TPLINK_TLSC4171 = "TP-Link TL-SC4171";
	public final static String CAMERA_TPLINK_TLSC3430 = "TP-Link TL-SC3430";
	public final static String CAMERA_ZAVIO_P5110_5115 = "Zavio P5110/P5115";

	final static String URL_PATH_IMAGE = "/jpg/image.jpg";

	/**
	 * The order of these labels decides which extra button number maps to which label when
	 * getExtraButtonLabel looks them up.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
			ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
			ExtraButtons.EXTRA_LABEL.LIGHT_ON
	};

	final static int CAPABILITIES = 20495;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
	    public CameraProvider(String strCategory, String strModel) {
	    	super(strCategory, strModel, CAPABILITIES);
	    }
		/**
		 * Returns fixed advice text that is the same for every camera this provider creates.
		 */
		public String getComment() {
			return "Lower resolution if audio stutters. Reboot camera if no audio.";
		};
	}

	public CameraLorexLnz4001(CameraProviderInterface camData, String strUrlRoot, String strUsername, String strPassword) {
		super(camData, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Prefers the newest frame decoded by the audio side, so no HTTP request is made while that
	 * stream supplies frames. Only a null result triggers a still JPEG fetch, scaled down by the
	 * factor the scale state gives for the current visibility.
	 */
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmRet = getLastFrameFromAudioFfmpeg();
		if ( bmRet == null ) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmRet = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		return bmRet;
	}

    public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?gotoserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	boolean m_bUseMjpeg = true;

	public boolean panKeyDown(PanDirection iKey) {
		String strUrl = null;
		// Any other direction leaves the URL null, so no request is sent and the method returns
		// false.
		switch ( iKey ) {
			// Nothing here stops the move; panKeyUp sends move=stop whichever key was released.
			case Left : strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=left&move=repeat"; break;
			case Right: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=right&move=repeat"; break;
			case Up: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=up&move=repeat"; break;
			case Down: strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=down&move=repeat"; break;
		}
		boolean bRet = false;
		if ( strUrl != null ) {
			String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bRet = html != null;
		}
		return bRet;
	}

	public boolean panKeyUp(PanDirection iKey) {
		String strUrl = m_strUrlRoot + "/cgi-bin/operator/ptzset?move=stop";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/video.mp4";
		String strUrlRecord = m_strUrlRoot + "/cgi-bin/operator/transmit";
		AudioZavioMp4 audZavio = new AudioZavioMp4(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		// Unless option 32 is set, video retrieval is turned on in addition to audio.
		if ( ! isOptionSet(32) ) {
			audZavio.setRetrieveVideo(true);
		}
		return audZavio;
	}

	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonNum) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonNum);
	}

	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		String strUrl = null;
		switch ( label ) {
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=off"; break;
		case LIGHT_ON: strUrl = m_strUrlRoot + "/cgi-bin/admin/param?action=update&ImageSource.I0.IR.Type=on"; break;
		}
		String html = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// A reply that does not begin with OK counts as failure even though the request completed,
		// and a null reply is treated the same way.
		if ( html != null && html.startsWith("OK") ) {
			return true;
		}
		return false;
	}
}
