/*
 * Fills the CameraStubMjpeg hooks with this camera's fixed snapshot and stream paths and adds an
 * audio source. createAudio builds its URL from the same m_strUrlRoot and reuses the stored
 * credentials. So the video and audio for one camera always go to the same host. The provider
 * gives both listed models the same capability mask.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Video is MJPEG over HTTP, with single JPEGs in the background. Audio is G.726 over HTTP, played
 * by AudioAbsMega4.
 */
public class CameraAbsMegaCamSeries extends CameraStubMjpeg {
	public static final String CAMERA_ABS_MEGACAM_3 = "ABS MegaCam 3Series";
	public static final String CAMERA_ABS_MEGACAM_4 = "ABS MegaCam 4Series";
	static final String TAG = CameraAbsMegaCamSeries.class.getSimpleName();
	/**
	 * This mask differs from the plain video drivers and is what CameraProvider reports for both
	 * model names.
	 */
	static final int CAPABILITIES = 4097;

	static final String URL_PATH_IMAGE = "/image.jpg";
	static final String URL_PATH_MJPEG = "/video.mjpg";
	/**
	 * This path is used only by createAudio; neither video hook reads it.
	 */
	static final String URL_PATH_AUDIO = "/audio.cgi";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAbsMegaCamSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Width, height and visibility are ignored, so every snapshot request hits the same URL.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + URL_PATH_MJPEG;
	}

	@Override
	public AudioStub createAudio() {
		// Joined directly onto m_strUrlRoot, like the video paths.
		String strUrl = m_strUrlRoot + URL_PATH_AUDIO;
		// A new audio object is built on each call, passing the inherited END_MARKER and the
		// credentials as the base class returns them.
		AudioStub audio = new AudioAbsMega4(strUrl, getUsername(), getPassword(), END_MARKER);
		return audio;
	}
}
