/*
 * Builds the RTSP address for this model from the URL root and a two-digit channel taken from the
 * camera instance, and leaves streaming to the RTSP base class. The provider asks for
 * host-and-port entry with port 80 and reports that the model is not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHdlHmegHikvision extends CameraStubRtsp {
	final static String TAG = CameraHdlHmegHikvision.class.getSimpleName();

	public final static String CAMERA_HDL_HMEG_70_70W = "HDL HMEG-70/70W";

	static final int CAPABILITIES = 4113;

	static final String URL_PATH_RTSP = "/H264/ch%1$s";
	
	public CameraHdlHmegHikvision(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bMax) {
		String strCamInstance = getCamInstance();
		// A one-character instance is zero-padded, so "1" gives "/H264/ch01" while "12" stays
		// "/H264/ch12".
		if (1 == strCamInstance.length()) {
			strCamInstance = "0" + strCamInstance;
		}
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, strCamInstance);
		
		// The http-style address is rewritten to rtsp with the credentials. The two flags are the
		// reverse of those used by the rtsp-only variant of this model.
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);

		return strUrl;
	}

	// //////////////////////////////////////////////////////////////////////////
	// //
	// Provider implementation //
	// //
	// //////////////////////////////////////////////////////////////////////////
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel, CAPABILITIES);
			}

			@Override
			public CameraProviderInterface.PROTOCOL getProtocol() {
				return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
			}

			@Override
			public int getDefaultPort() {
				return 80;
			}

			@Override
			public boolean isDvr() {
				return false;
			}	
	}
}
