/*
 * Drives a camera that serves still JPEGs and an MJPEG stream from fixed paths under the URL root,
 * inheriting the fetching from CameraStubMjpeg and supplying only the two URLs. Audio comes from
 * an RTSP stream whose port is not known in advance. createAudio builds an AudioRtspFfmpeg with
 * this driver as its PlaybackUrlCallback, and getRtspPlaybackUrl reads the port from a device page
 * to build the RTSP address.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAviosysKamera9070Series extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	static final String URL_PATH_MJPEG = "/ipcam/mjpeg.cgi";

	public final static String CAMERA_MAKE_MODEL = "AVIOSYS Kamera 9070 Series";
	static final int CAPABILITIES = 4097;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must port forward RTSP ports for audio.";
		}
	}

	public CameraAviosysKamera9070Series(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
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
	public String getRtspPlaybackUrl() {
		String output = null;

		String strUrl = m_strUrlRoot + "/nrtsp.htm";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null) {
			// the RTSP port is the quoted value following the "rtspport2" entry
			int iStart = StringUtils.indexOf(strHtml, "rtspport2\",\"", 0, true);
			iStart = StringUtils.indexOf(strHtml, "\",\"", iStart, true);

			Ptr<Integer> pStart = new Ptr<Integer>();
			pStart.set(iStart);
			int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\",\"", "\"", pStart), -1);
			if (iRtspPort > 0) {
				strUrl = m_strUrlRoot + "/mpeg4";
				strUrl = WebCamUtils.changePort(strUrl, iRtspPort);
				strUrl = strUrl.replaceFirst("https://", "rtsp://");
				strUrl = strUrl.replaceFirst("http://", "rtsp://");
				output = strUrl;
			}
		}

		return output;
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = new AudioRtspFfmpeg(this, getUsername(), getPassword());
		((AudioRtspFfmpeg)output).setRetrieveVideo(true);
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
