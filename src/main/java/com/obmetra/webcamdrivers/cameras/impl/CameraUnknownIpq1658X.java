/*
 * Builds the RTSP stream address for this camera from its HTTP URL root, as the override of the
 * CameraStubRtsp hook getRtspUrl. The port is changed to 554, and the base-class converter builds
 * the RTSP form of the URL using the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraUnknownIpq1658X extends CameraStubRtsp
{
	static final String TAG = CameraUnknownIpq1658X.class.getSimpleName();
	public static final String CAMERA_UNKNOWN_IPQ1658X = "IPQ1658X";
	static final String URL_PATH_RTSP = "/mpeg4%1$s";
	static final int CAPABILITIES = 4097;

	public CameraUnknownIpq1658X(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		// Instance "1" selects the path /mpeg4. Any other instance, including none, selects
		// /mpeg4cif. That path is appended to the root before the port is changed and the URL
		// converted.
		String strRes = "cif";
		if (StringUtils.equals(m_strCamInstance, "1"))
			strRes = "";
		String strUrl = WebCamUtils.changePort(m_strUrlRoot + String.format(URL_PATH_RTSP, strRes), 554);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

	// ------------------------------------------------------------------------
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
