/*
 * Supplies the RTSP stream address for a family of network cameras; the streaming itself is done
 * by CameraStubRtsp, which calls getRtspUrl. The nested provider passes CAPABILITIES and reports
 * the device as not a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlexWatch11xxRtsp extends CameraStubRtsp
{
	public static final String CAMERA_FLEXWATCH_FW11XX_RTSP = "FlexWatch FW11xx RTSP";
	public static final String CAMERA_ENEO_PXBD_20202080 = "eneo PXB/PXD-2020/2080";
	public static final String CAMERA_ENEO_PTB_SERIES = "eneo PTB Series";
	
	static final int CAPABILITIES = 4113;
	
	/**
	 * The zero-based stream number goes after the fixed "/cam0_" prefix.
	 */
	static final String URL_PATH_RTSP = "/cam0_%1$d";
	
	public CameraFlexWatch11xxRtsp(CameraProviderInterface prov, String strUrlRoot, String strUsername, String strPassword)
	{		
		super(prov, strUrlRoot, strUsername, strPassword);		
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String rtspUrl;
		
		// A 1-based instance with 1 as the fallback, so "1" or a missing value gives "/cam0_0" and
		// "3" gives "/cam0_2".
		int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;

		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iCamInstance);
		// Turns the HTTP root plus path into an RTSP URL that carries the credentials.
		rtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false); 
		return rtspUrl;
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}			
	}
}
