/*
 * Combines two paths on one camera. Video arrives as JPEG frames from getJpegUrl. createAudio
 * builds an AudioTrendNet301Series reader for the audio path and hands it the URL, the credentials
 * and a prebuilt header block. The provider registers every listed model with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Driver for TRENDnet TV-IP301 series and compatible cameras: JPEG snapshots from /goform, and
 * the camera's ADPCM audio through AudioTrendNet301Series.
 */
public class CameraTrendNetIp301Series extends CameraStubMjpeg {
	public static final String CAMERA_TRENDNET_301 = "TRENDnet TV-IP301 Series";
	public static final String CAMERA_AIRLINK_AICAP650 = "Airlink AICAP650 Series";
	public static final String CAMERA_AIRLINK_AICP310 = "Airlink AICP310 Series";
	public static final String CAMERA_REPOTEC_VP700 = "Repotec RP-VP700";
	public static final String CAMERA_SPARKLAN_CAS771W = "Sparklan CAS-771W";
	public static final String CAMERA_PLANET_ICA210 = "Planet ICA-210";
	
	static final int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_IMAGE = "/goform/capture";
	/**
	 * The audio endpoint is used only by createAudio; image requests never touch it.
	 */
	static final String URL_PATH_AUDIO = "/goform/audio2";
	
	public CameraTrendNetIp301Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	/**
	 * The audio thread repeats its GET line on the kept-alive connection for every block, each
	 * time followed by this header block, which ends the request with the blank line.
	 */
	@Override
	public AudioStub createAudio() {
		// When getBasicAuthString returns null, the block carries no Authorization line, and only
		// the keep-alive header and the blank line remain.
		String strAuth = WebCamUtils.getBasicAuthString(getUsername(), getPassword());
		// The closing \r\n\r\n ends the Keep-Alive line and adds the empty line. Without auth, the
		// block is just "Connection: Keep-Alive" followed by two CRLF pairs.
		String strHeaders = (strAuth != null ? "Authorization: Basic " + strAuth + "\r\n" : "") + "Connection: Keep-Alive\r\n\r\n";
		// The header bytes are built once, at this call, so a later change of username or password
		// reaches the audio reader only through a new createAudio call.
		return new AudioTrendNet301Series(m_strUrlRoot + URL_PATH_AUDIO, getUsername(), getPassword(), strHeaders.getBytes());
	}
}
