/*
 * Supplies the snapshot address, the audio object and the provider for these cameras. All three
 * addresses hang off m_strUrlRoot, so one host entry serves snapshots, the stream and talk.
 * createAudio builds the audio object from the stream path and the talk path. The stream path
 * comes from an overridable method, which is what CameraLorexLNxSeries changes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Snapshots from the getimage page. Audio is the sound of the camera's H.264 stream, and talk posts
 * microphone audio to the talk page (AudioMeritLilin).
 */
public class CameraMeritHdCamera extends CameraStubMjpeg
{
	/**
	 * Snapshots take no channel or size parameter.
	 */
	static final String URL_PATH_IMAGE = "/getimage";
	/**
	 * Used only through getStreamPath, never read directly by createAudio.
	 */
	static final String URL_PATH_STREAM = "/rtsph2641080p";
	static final String URL_PATH_TALK = "/cgi-bin/audiopost.cgi";
	
	public static final String CAMERA_MERIT_HD = "Merit Lilin H.264 HD Camera";
	public static final String CAMERA_MERIT_IMEGAPRO = "Merit Lilin iMEGAPRO Camera";
	
	static final int CAPABILITIES = 20481;
	
	public CameraMeritHdCamera(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Screen size and visibility are ignored, so every still comes from the same page.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
	}
	
	/**
	 * The stream that carries the audio; the D1 models (CameraLorexLNxSeries) name theirs
	 * differently.
	 */
	String getStreamPath()
	{
		return URL_PATH_STREAM;
	}
	
	/**
	 * Each call builds a new AudioMeritLilin from the current root and credentials; nothing is
	 * cached in this class.
	 */
	@Override
	public AudioStub createAudio()
	{
		// Playback reads getStreamPath rather than the constant, so subclass overrides take
		// effect. Recording always posts to the fixed talk path.
		String strUrlPlayback = m_strUrlRoot + getStreamPath();
		String strUrlRecord = m_strUrlRoot + URL_PATH_TALK;
		AudioMeritLilin audio = new AudioMeritLilin(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		// Unless option 32 is set, the stream's video frames are shown ahead of the snapshots.
		if (!isOptionSet(32))
		{
			audio.setRetrieveVideo(true);
		}
		return audio;
	}
	
	/**
	 * Subclass providers such as CameraLorexLNxSeries's read this same CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
