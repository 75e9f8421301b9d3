/*
 * Camera for RTSP carried over HTTP. It passes the root URL and credentials to
 * convertHttpUrlToRtsp with the second flag set, and leaves streaming and decoding to
 * CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtspHttp extends CameraStubRtsp
{
	static final String			TAG									= CameraGenericUrlRtspHttp.class.getSimpleName();

	static final int			CAPABILITIES						= 4097;

	public CameraGenericUrlRtspHttp(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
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
		// Only the second flag is set, which sets this variant apart from the UDP and TCP ones.
		return(convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), false, true));
	}
	
	public static final String	CAMERA_GENERIC_RTSP_HTTP			= " Generic RTSP over HTTP";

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
		public int getDefaultPort()
		{
			// The default port is 80 because the stream arrives at an HTTP URL, as in the example
			// in getComment.
			return (80);
		}
		
		@Override
		public String getComment()
		{
			return "Enter the full HTTP over RTSP URL (eg. http://x.com:80/video.mp4). If output is gray, enable Prefer Quality over Speed in More Options.";
		}
	}

}
