/*
 * Streams a camera's single fixed MPEG-4 path over RTSP. Its provider reports the WEB_HOST_PORT
 * protocol with a default port of 80.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvi201z extends CameraStubRtsp {
	static final String TAG = CameraAvTechAvi201z.class.getSimpleName();
	public static final String CAMERA_AVTECH_AVI201Z = "AVTECH AVI201Z";
	
	final static String URL_PATH_VIDEO = "/live/mpeg4";
	final static int CAPABILITIES = 4097;
	
	public CameraAvTechAvi201z(CameraProviderInterface clazz, String strUrlRoot, String strUsername,
			String strPassword) {
		super(clazz, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrlImage = m_strUrlRoot + URL_PATH_VIDEO;
		// The two flags are passed in the opposite order to the channel-based recorder driver, so
		// the URL conversion differs between the two drivers.
		return convertHttpUrlToRtsp(strUrlImage, getUsername(), getPassword(), false, true);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		/**
		 * These two overrides replace the values inherited from CameraStubRtsp.CameraProvider, so
		 * this model is set up by host and port, starting from port 80.
		 */
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}	
		
		@Override
		public int getDefaultPort() {
			return 80;
		}
	}
}
