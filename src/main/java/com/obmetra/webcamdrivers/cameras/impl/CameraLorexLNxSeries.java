/*
 * Keeps all of CameraMeritHdCamera's snapshot, talk and audio logic and swaps only the stream
 * path. The parent's createAudio builds its playback URL from getStreamPath, so overriding that
 * one method redirects the audio stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The D1 (standard definition) cameras of the CameraMeritHdCamera family: same pages, another
 * stream name.
 */
public class CameraLorexLNxSeries extends CameraMeritHdCamera
{
	/**
	 * Replaces the parent's "/rtsph2641080p" for these models.
	 */
	static final String URL_PATH_STREAM_D1 = "/rtsph264";
	
	public static final String CAMERA_LOREX_LNX = "Lorex LNx Ip Cams";
	public static final String CAMERA_MERIT_D1 = "Merit Lilin H.264 D1 Camera";
	
	public CameraLorexLNxSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Example: the parent's playback URL becomes m_strUrlRoot + "/rtsph264". The talk URL and the
	 * getimage snapshot are unchanged.
	 */
	@Override
	String getStreamPath()
	{
		return URL_PATH_STREAM_D1;
	}
	
	/**
	 * CAPABILITIES resolves to CameraMeritHdCamera's constant, which this class inherits, so both
	 * register the same value even though this provider extends ClassStub directly.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
