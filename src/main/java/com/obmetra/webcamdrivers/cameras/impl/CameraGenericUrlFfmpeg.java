/*
 * Camera for general video stream URLs that CameraGenericUrlImage picks for mmsh, .asf and rtsp
 * addresses. It keeps all streaming from CameraStubRtsp and only turns off skipping of initial
 * non-key frames.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenericUrlFfmpeg extends CameraStubRtsp
{
	static final String			TAG							= CameraGenericUrlFfmpeg.class.getSimpleName();

	static final int			CAPABILITIES				= 4097;

	public CameraGenericUrlFfmpeg(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);

		/* do not skip the initial non-key frames */
		_bIgnoreInitialNonKeyFrames = false;
	}

	public static final String	CAMERA_GENERIC_FFMPEG	= " Generic Video URL";

	/**
	 * Reports the generic URL protocol and asks the user for the full stream URL.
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
			return "Enter the full URL (eg. http://xxx.yyy.com:80/stream.asf).";
		}
	}

}
