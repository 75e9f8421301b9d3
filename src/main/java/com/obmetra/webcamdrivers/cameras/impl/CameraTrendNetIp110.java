/*
 * Gives the framework two fixed addresses on the camera, both appended to the root: getJpegUrl for
 * single frames and getMjpegUrl for a continuous MJPEG stream. The nested provider registers all
 * the listed models with CAPABILITIES.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Driver for TRENDnet TV-IP110 series and compatible cameras: the /cgi image paths of the
 * TV-IP410/422 series, without their pan/tilt and trigger controls.
 */
public class CameraTrendNetIp110 extends CameraStubMjpeg {
	public static final String CAMERA_TRENDNET_110 = "TRENDnet TV-IP110 Series";
	public static final String CAMERA_ZONET_ZVC7610 = "Zonet ZVC7610";
	public static final String CAMERA_FITIVISION_CS131 = "Fitivision CS131";
	
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final String URL_PATH_MJPEG = "/cgi/mjpg/mjpg.cgi";
	static final String URL_PATH_IMAGE = "/cgi/jpg/image.cgi";
	
	public CameraTrendNetIp110(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Screen size, visibility and channel are ignored, so every listed model uses this one
		// still-image path.
		return m_strUrlRoot + URL_PATH_IMAGE;
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The stream path likewise ignores its arguments, so the JPEG and MJPEG modes differ only
		// in the path chosen.
		return m_strUrlRoot + URL_PATH_MJPEG;
	}
}
