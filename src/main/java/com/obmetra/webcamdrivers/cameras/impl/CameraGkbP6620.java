/*
 * Loads snapshots from a pan/tilt camera and moves it through HTTP requests. getBitmap needs two
 * requests in order: a text request to the refresh script, and only if that returns text, a second
 * request for the JPEG, scaled down by visibility. gotoHomePosition and panKeyDown each send one
 * GET to controlpanel.cgi with a DIRECTION value. Both report success when any text comes back,
 * and every request uses the stored credentials and a 15-second timeout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/* 
 * GKB P6620 camera: snapshot refresh then image fetch, pan/tilt through controlpanel.cgi.
 */
public class CameraGkbP6620 extends CameraInterface.Stub {

	static final int CAPABILITIES = 11;

	public static final String CAMERA_GKB_P6620 = "GKB P6620";

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {

		public CameraProvider(String strManufacturer, String strProduct) {
			super(strManufacturer, strProduct, CAPABILITIES);
		}
	}

	static final String URL_PATH_REFRESH = "/snapshot.cgi";
	static final String URL_PATH_IMAGE = "/snapshot.jpg";

	public CameraGkbP6620(CameraProviderInterface cameraInfo, String strUrlRoot,
			String strUsername, String strPassword) {
		super(cameraInfo, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmpResult = null;

		StringBuilder sbSmallImageUrl = new StringBuilder();
		sbSmallImageUrl.append(m_strUrlRoot);
		sbSmallImageUrl.append(String.format(URL_PATH_REFRESH, getUsername(),
				getPassword()));
		String strUrl = sbSmallImageUrl.toString();

		String strSiteResultText = null;

		// the snapshot has to be refreshed before the image is fetched
		strSiteResultText = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), 15000);
		// A null refresh result skips the image request, and the method returns null.
		if (strSiteResultText != null) {
			StringBuilder sbSmallImageUrlImage = new StringBuilder();
			sbSmallImageUrlImage.append(m_strUrlRoot);
			sbSmallImageUrlImage.append(String.format(URL_PATH_IMAGE,
					getUsername(), getPassword()));
			strUrl = sbSmallImageUrlImage.toString();
			// The scale-down is looked up only after the refresh succeeded and depends on
			// visibility.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmpResult = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), iScaleDown);
		}

		return bmpResult;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bResult = false;

		String strUrl = null;

		StringBuilder sbSmallImageUrl = new StringBuilder();

		sbSmallImageUrl.setLength(0);
		sbSmallImageUrl.append(m_strUrlRoot);

		// Home uses the same script as panning, with DIRECTION=home.
		sbSmallImageUrl.append("/cgi-bin/controlpanel.cgi?DIRECTION=home");
		strUrl = sbSmallImageUrl.toString();

		int iTimeoutMs = 15000;

		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(),
				getPassword(), iTimeoutMs);

		// Success means only that the request returned text; the response content is not checked.
		bResult = strResult != null;

		return bResult;
	}

	@Override
	public boolean panKeyDown(PanDirection ePusImCommand) {
		boolean bResult = false;

		String strUrl = null;

		StringBuilder sbSmallImageUrl = new StringBuilder();

		// Each of the four directions maps to its own DIRECTION value; any other value leaves
		// strUrl null.
		switch (ePusImCommand) {
		case Up:
			sbSmallImageUrl.setLength(0);
			sbSmallImageUrl.append(m_strUrlRoot);

			sbSmallImageUrl.append("/cgi-bin/controlpanel.cgi?DIRECTION=up");
			strUrl = sbSmallImageUrl.toString();

			break;

		case Down:
			sbSmallImageUrl.setLength(0);
			sbSmallImageUrl.append(m_strUrlRoot);

			sbSmallImageUrl.append("/cgi-bin/controlpanel.cgi?DIRECTION=down");
			strUrl = sbSmallImageUrl.toString();
			break;

		case Left:
			sbSmallImageUrl.setLength(0);
			sbSmallImageUrl.append(m_strUrlRoot);

			sbSmallImageUrl.append("/cgi-bin/controlpanel.cgi?DIRECTION=left");
			strUrl = sbSmallImageUrl.toString();
			break;

		case Right:
			sbSmallImageUrl.setLength(0);
			sbSmallImageUrl.append(m_strUrlRoot);

			sbSmallImageUrl.append("/cgi-bin/controlpanel.cgi?DIRECTION=right");
			strUrl = sbSmallImageUrl.toString();
			break;
		}

		// Without a URL no request is sent, and false is returned.
		if (strUrl != null) {
			int iTimeoutMs = 15000;

			String strResult = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), iTimeoutMs);

			bResult = strResult != null;
		}

		return bResult;
	}

}
