/*
 * Builds an RTSP address for a camera and leaves streaming to CameraStubRtsp. The instance string
 * is appended after "10" in the path, so stream 1 gives a path ending in 101.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHikvisionDs2Cd8153Fe extends CameraStubRtsp {
	static final String TAG = CameraHikvisionDs2Cd8153Fe.class.getSimpleName();

	static final int CAPABILITIES = 4113;

	public static final String CAMERA_HIKVISION_DS2CD8153FE = "Hikvision DS-2CD8153F-E";
	static final String URL_PATH_RTSP = "/PSIA/streaming/channels/10%1$s";
	static public class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strDriverName, String strCamName) {
			super(strDriverName, strCamName, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		/**
		 * Reports the device as a single camera rather than a recorder.
		 */
		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraHikvisionDs2Cd8153Fe(CameraProviderInterface driver,
			String strUrl, String strUsername, String strPassword) {
		super(driver, strUrl, strUsername, strPassword);		
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// String.format inserts the instance as text, so a null instance becomes "10null"; the
		// root URL and credentials are then converted to an rtsp URL.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance()) ; // camInstance is the stream number
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}
}
