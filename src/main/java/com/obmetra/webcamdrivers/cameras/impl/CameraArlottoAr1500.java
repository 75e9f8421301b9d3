/*
 * Supplies the RTSP address for an arlotto AR1500 camera, while CameraStubRtsp does the streaming
 * itself. The URL is built from a PSIA streaming path and the channel, then converted to an RTSP
 * URL with the credentials. The provider marks the model as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraArlottoAr1500 extends CameraStubRtsp {
	public final static String CAMERA_ARLOTTO_AR1500 = "arlotto AR1500";
	
	final static String URL_PATH_RTSP = "/PSIA/Streaming/channels/%1$d?videoCodecType=H.264";

	final static String TAG = CameraArlottoAr1500.class.getSimpleName();
	final static int CAPABILITIES = 4113;
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter H.264 stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraArlottoAr1500(final CameraProviderInterface creator, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(creator, strUrlRoot, strUsername, strPassword);
	}

    @Override
	protected String getRtspUrl(final int iScreenWidth, final int iScreenHeight, final boolean isVisible) {
    	// The 1-based Ch.# value becomes the 0-based channel, and blank or unparsable text falls
    	// back to 1. For example, "2" gives "/PSIA/Streaming/channels/1?videoCodecType=H.264".
    	int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		// The HTTP-form URL and the credentials are handed to convertHttpUrlToRtsp to produce the
		// final RTSP address.
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

}
