/*
 * Builds an RTSP address for DVRs sold under several brand names, using the camera instance as the
 * whole stream path, and leaves streaming to the RTSP base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHiSiliconRtspTcpDvr extends CameraStubRtsp {
	final static String TAG = CameraHiSiliconRtspTcpDvr.class.getSimpleName();

	public final static String CAMERA_HISILICON_RTSP_TCP_DVR = "HiSilicon RTSP(TCP) DVR";
	public final static String CAMERA_SWANN_RTSP_TCP_DVR = "Swann RTSP(TCP) DVR";
	public final static String CAMERA_NIGHTOWL_RTSP_TCP_DVR = "Night Owl RTSP(TCP) DVR";
	public final static String CAMERA_QSEE_RTSP_TCP_DVR = "Q-See RTSP(TCP) DVR";
	public final static String CAMERA_ZMODO_RTSP_TCP_DVR = "Zmodo RTSP(TCP) DVR";

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_RTSP = "/%1$s";
	
	public CameraHiSiliconRtspTcpDvr(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bMax) {
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
		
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
		 * The provider keeps the RTSP base provider's defaults and only supplies the capability
		 * set.
		 */
		public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel, CAPABILITIES);
			}
	}
}
