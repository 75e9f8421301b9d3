/*
 * Builds a per-channel snapshot URL on the DVR's own web server and loads the JPEG with the
 * configured username and password. No state is kept between calls. The channel is converted once,
 * when it is set, so getBitmap uses the stored value as it is.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraTsmCctvDvrH800 extends CameraInterface.Stub {
	public static final String CAMERA_TSM_DVRH800 ="TSM CCTVDVRH800";
	public static final String CAMERA_A_H264_WEB = "Aposonic A H.264 w/ Web Port";
	public static final String CAMERA_SECURITY_LABS_SLD264 = "Security Labs SLD264";
	public static final String CAMERA_LUPUS_LE800 = "LUPUS LE 800+";
	
	public static final String CAMERA_ADT_DYK4500 = "ADT DYK4500";
	public static final String CAMERA_DVRUSA_VIEWMASTER = "DVRUSA Viewmaster Series";
	public static final String CAMERA_YOKO_IVR0422 = "Yoko Tech IV-R0422";
	public static final String CAMERA_TOPICA_TP_S26404DR = "Topica TP-S26404DR";
	public static final String CAMERA_RAYVISION_RVH = "Rayvision RVH DVR";
	public static final String CAMERA_ARCVISION_ARC19220 = "ArcVision ARC-19220";
	public static final String CAMERA_GKB_R_DVR = "GKB R Series DVR";
	public static final String CAMERA_GADSPOT_GS2102 = "Gadspot GS2102";
	public static final String CAMERA_ICATCH_SDVR_411S = "iCatch SDVR 411S";
	
	public static final String CAMERA_GTEC_GT904H = "GTEC GT904H";
	
	/**
	 * Appended to the URL root, with %1$s filled from the stored camera instance. A stored "0"
	 * gives ".../net_jpeg.cgi?ch=0".
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/net_jpeg.cgi?ch=%1$s";
	static final int CAPABILITIES = 17;
	static final String TAG = CameraTsmCctvDvrH800.class.getSimpleName();
		
		
	public CameraTsmCctvDvrH800(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The value passes through CameraUtils.decrementInteger before it is stored. From then on,
	 * getCamInstance returns the adjusted channel rather than the one the user entered.
	 */
	@Override
	public void setCamInstance(String strCamInstance) {
		//channels are zero based
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		// The scale-down factor comes from the shared scale state and depends on bIsVisible.
		// END_MARKER_BINARY from the base class is passed as the end marker for the image read,
		// and the same credentials are sent on every request.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);

		}

	}
}
