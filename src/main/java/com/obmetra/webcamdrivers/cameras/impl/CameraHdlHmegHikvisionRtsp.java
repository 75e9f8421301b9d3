/*
 * Builds a fixed RTSP address for this model that ignores size and camera instance, and relies on
 * the RTSP base class for streaming.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmegHikvisionRtsp extends CameraStubRtsp {
	final static String TAG = CameraHdlHmegHikvisionRtsp.class.getSimpleName();

	public final static String CAMERA_HDL_HMEG_70_70W_RTSP = "HDL HMEG-70/70W (rtsp)";

	static final int CAPABILITIES = 4097;

	static final String URL_PATH_RTSP = "/H264";
	
	public CameraHdlHmegHikvisionRtsp(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bMax) {
		String strUrl = m_strUrlRoot + URL_PATH_RTSP;
		
		strUrl = WebCamUtils.changePort(strUrl, 554);
		
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

		return strUrl;
	}

	// //////////////////////////////////////////////////////////////////////////
	// //
	// Provider implementation //
	// //
	// //////////////////////////////////////////////////////////////////////////
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		/**
		 * Keeps the base provider's defaults; only the capability set differs from the other
		 * variant.
		 */
		public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel, CAPABILITIES);
			}
	}
}
