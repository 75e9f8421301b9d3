package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Snapshots from liveimg.cgi, the same page in server-push mode as the MJPEG stream. Audio and
 * talk go through get_audio.cgi and post_audio.cgi (AudioSanyoVccVdc).
 */
public class CameraSanyoVccSeries extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/liveimg.cgi";
	static final String URL_PATH_MJPEG = "/liveimg.cgi?serverpush=1";
	
	public static final String CAMERA_SANYO_VDC = "Sanyo VDC Series";
	public static final String CAMERA_SANYO_VCC = "Sanyo VCC Series";
	
	static final int CAPABILITIES = 20481;
	
	public CameraSanyoVccSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		return strUrl;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
		
		return strUrl;
	}
	
	@Override
	public AudioStub createAudio()
	{
		return new AudioSanyoVccVdc(m_strUrlRoot, getUsername(), getPassword());
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
