/*
 * Camera for RTSP over TCP. It passes the root URL and credentials to convertHttpUrlToRtsp with
 * the first flag set, and leaves streaming and decoding to CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtspTcp extends CameraStubRtsp
{
	static final String			TAG									= CameraGenericUrlRtspTcp.class.getSimpleName();

	static final int			CAPABILITIES						= 4097;

	public CameraGenericUrlRtspTcp(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	public void setBitOptions(int iOptions)
	{
		// The base settings are applied first; option bit 32 then decides whether initial non-key
		// frames are skipped.
		super.setBitOptions(iOptions);
		
		_bIgnoreInitialNonKeyFrames = isOptionSet(32);
	}

	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strRtspUrl = getUrlRoot();
		// Only the first flag is set, which sets this variant apart from the UDP and HTTP ones.
		return(convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false));
	}
	
	public static final String	CAMERA_GENERIC_RTSP_TCP					= " Generic RTSP over TCP";

	/**
	 * Shares the capability set of the other generic RTSP providers and reports the generic URL
	 * protocol.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.GENERIC_URL;
		}

		@Override
		public String getComment()
		{
			return "Enter the full RTSP URL (eg. rtsp://x.com:554/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options.";
		}
		
	}

}
