/*
 * Builds the RTSP stream address for a GeoVision camera or video server and leaves the streaming
 * itself to CameraStubRtsp. The provider gives no setup hint and reports itself as a DVR only for
 * the video server model. getRtspUrl fills the stream path with the channel text, appends it to
 * the root URL and hands it with the credentials to convertHttpUrlToRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/* 
 * 
 * Geovision Camera
 * 
 * RTSP stream: /CH00<stream>.sdp
 * 
 * username/password
 */
public class CameraGeovisionGvCamera extends CameraStubRtsp {

	static final String TAG = CameraGeovisionGvCamera.class.getSimpleName();

	static final int CAPABILITIES = 4113;

	public static final String CAMERA_GEOVISION_GV = "Geovision GV Camera";
	public static final String CAMERA_GEOVISION_GV_VS = "Geovision GV Video Server";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {

		public CameraProvider(String strManufacturer, String strProduct) {
			super(strManufacturer, strProduct, CAPABILITIES);
		}

		@Override
		public String getComment() {
			StringBuilder sbComment = new StringBuilder();
			// The video server model gets no hint, so null is returned rather than an empty
			// string.
			if (CAMERA_GEOVISION_GV_VS.equals(getCameraMakeModel())) {
				sbComment = null;
			} else {
				sbComment.append("Enter stream number in Ch.# field. May not work with admin account.");
			}
			return sbComment != null ? sbComment.toString() : null;
		}

		@Override
		public boolean isDvr() {
			return CAMERA_GEOVISION_GV_VS.equals(getCameraMakeModel());
		}
	}

	static final String URL_PATH_RTSP = "/CH00%1$s.sdp";

	public CameraGeovisionGvCamera(CameraProviderInterface cameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = null;

		StringBuilder sbRtspUrl = new StringBuilder();
		sbRtspUrl.append(m_strUrlRoot);
		// The channel text is inserted unchanged: "1" gives /CH001.sdp.
		sbRtspUrl.append(String.format(URL_PATH_RTSP, getCamInstance()));
		strUrl = sbRtspUrl.toString();

		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(),
				true, false);

		return strUrl;
	}

}
