/*
 * Reuses AudioFfmpeg playback, only rewriting the playback URL through
 * CameraStubRtsp.convertHttpUrlToRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

public class AudioRtspFfmpeg extends AudioFfmpeg {

	public AudioRtspFfmpeg(String strRtspPlayback, String strUsername,
			String strPassword) {
		super(strRtspPlayback, strUsername, strPassword);
	}

	public AudioRtspFfmpeg(PlaybackUrlCallback callback, String strUsername,
			String strPassword) {
		super(callback, strUsername, strPassword);
	}

	@Override
	protected String postProcessPlaybackUrl(String strRtspUrl, String strUsername,
			String strPassword) {
		boolean bTcp = strRtspUrl.startsWith("rtsp://") ? true : false;
		String output =  CameraStubRtsp.convertHttpUrlToRtsp(strRtspUrl, strUsername, strPassword, bTcp, !bTcp);
		return output;
	}

}
