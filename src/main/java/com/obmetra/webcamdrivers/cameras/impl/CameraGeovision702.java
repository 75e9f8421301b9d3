/*
 * Loads one JPEG snapshot per call from a DVR over HTTP. The nested provider supplies the
 * capability value and a setup hint shown to the user. setCamInstance turns the one-based channel
 * text into a zero-based index, and getBitmap formats that index into the image path. getBitmap
 * then appends the path to the root URL and loads it with the stored credentials, a scale-down
 * chosen by visibility and a fixed User-Agent header.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/* 
 * Geovision 6.0 / 7.02 DVR, JPEG snapshot through Mobile Phone access.
 * 
 * username/password
 */
public class CameraGeovision702 extends CameraInterface.Stub {

	static final int CAPABILITIES = 17;

	public static final String CAMERA_GEOVISION_7 = "Geovision 7.02";
	public static final String CAMERA_GEOVISION_6 = "Geovision 6.0";

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {

		public CameraProvider(String strManufacturer, String strProduct) {
			super(strManufacturer, strProduct, CAPABILITIES);
		}

		@Override
		public String getComment() {
			StringBuilder sbComment = new StringBuilder();
			sbComment
					.append("You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups.");
			return sbComment.toString();
		}
	}

	static final String URL_PATH_IMAGE = "/cam%1$d.jpg";

	/**
	 * Zero-based channel index; it stays 0 until setCamInstance runs, so the path is /cam0.jpg
	 * until then.
	 */
	int m_iCamInstance = 0;

	public CameraGeovision702(CameraProviderInterface cameraInfo,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraInfo, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Channel text "3" gives index 2 and the image path /cam2.jpg.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		StringBuilder sbSmallImageUrl = new StringBuilder();
		sbSmallImageUrl.append(m_strUrlRoot);
		sbSmallImageUrl
				.append(String.format(URL_PATH_IMAGE, m_iCamInstance));

		// The scale-down factor depends on whether the view is currently visible.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		// User-Agent: GeoVision (Compatible; MSIE 5.00; Windows 98)
		List<Header> listHeaders = new ArrayList<Header>();
		listHeaders.add(new BasicHeader("User-Agent",
				"GeoVision (Compatible; MSIE 5.00; Windows 98)"));
		
		// Credentials, scale-down and the header list go to the loader; the remaining arguments
		// are left null.
		return WebCamUtils.loadWebCamBitmapManual(sbSmallImageUrl.toString(),
				getUsername(), getPassword(), iScaleDown, null,
				listHeaders, null);
	}

}
