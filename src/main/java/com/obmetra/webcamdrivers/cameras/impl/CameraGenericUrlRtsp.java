/*
 * Camera for a user-entered RTSP URL over UDP. It builds the stream address from the root URL and
 * credentials through convertHttpUrlToRtsp and leaves connection and decoding to CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlRtsp extends CameraStubRtsp
{
	static final String			TAG									= CameraGenericUrlRtsp.class.getSimpleName();

	static final int			CAPABILITIES						= 4097;

	public CameraGenericUrlRtsp(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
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
		// Both flags are false here, while the TCP variant sets the first and the HTTP variant
		// sets the second.
		return(convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), false, false));
	}
	
	/**
	 * CameraGenericUrlImage looks up this provider by this exact name for rtsp, mmsh and .asf
	 * URLs.
	 */
	public static final String	CAMERA_GENERIC_RTSP					= " Generic RTSP over UDP";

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
