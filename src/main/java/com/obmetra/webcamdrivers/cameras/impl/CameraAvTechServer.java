/*
 * Fills both CameraStubMjpeg URL hooks with the same guest CGI. The media parameter picks a single
 * JPEG or an MJPEG stream, and the camera instance picks the channel. The two URLs differ only in
 * that one parameter, so a snapshot and a stream for one instance always target the same channel.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * AVTECH DVR through the same guest CGI as CameraAvTechAvSeries, with the channel from Ch.#. For
 * example, Ch.# 3 streams "/cgi-bin/guest/Video.cgi?media=MJPEG&channel=3".
 */
public class CameraAvTechServer extends CameraStubMjpeg {
	public static final String CAMERA_AVTECH_DVR = "AVTECH DVR";
	public static final String CAMERA_CPCAM_CPD541D = "CPCAM CPD541D";
	public static final String CAMERA_MONACOR_DMR524 = "Monacor DMR-524";
	static final String TAG = CameraAvTechServer.class.getSimpleName();
	/**
	 * Reported for all three model names through CameraProvider and inherited by subclasses that
	 * forward only category and model.
	 */
	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG&channel=%1$s";
	static final String URL_PATH_MJPEG = "/cgi-bin/guest/Video.cgi?media=MJPEG&channel=%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAvTechServer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The channel comes from getCamInstance(); width, height and visibility are ignored.
		return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// For instance 1 this gives root + "/cgi-bin/guest/Video.cgi?media=MJPEG&channel=1".
		return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
	}
}
