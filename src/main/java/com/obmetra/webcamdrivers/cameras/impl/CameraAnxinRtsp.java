/*
 * Builds an RTSP URL for cameras whose web server reports their RTSP port. getRtspUrl loads
 * netrtsp.asp with the account credentials and reads the port from a script assignment. It puts
 * that port into the root URL, appends a path with channel and stream numbers, and passes the
 * result to convertHttpUrlToRtsp from CameraStubRtsp. The nested providers differ only in isDvr
 * and comment text, and isDvr decides whether Ch.# picks the channel or the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAnxinRtsp extends CameraStubRtsp 
{
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public PROTOCOL getProtocol() 
		{
			return PROTOCOL.WEB_HOST_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return 80;
		}
		
		@Override
		public String getComment() 
		{	
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}

		
	}
	
	/**
	 * Reports isDvr true and no comment, so getRtspUrl treats Ch.# as a channel number.
	 */
	public static class DvrProvider extends CameraProvider
	{
		public DvrProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
		}
		
		@Override
		public String getComment() 
		{	
			return null;
		}

		@Override
		public boolean isDvr()
		{
			return true;
		}
	}

	public static final String CAMERA_BEWARD_B_SERIES_RTSP = 
		"Beward B Series (RTSP)";
	public static final String CAMERA_HISTREAM_RTSP_IP_CAM = 
		"Histream RTSP IP Camera";
	public static final String CAMERA_GT_DVS_WH900_RTSP = 
		"GOING GT-DVS-WH900 RTSP";
	/**
	 * Format string filled with the channel first and the stream index second.
	 */
	static final String URL_PATH_RTSP = "/av%1$d_%2$d";
	static final int CAPABILITIES = 4113;

	public CameraAnxinRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) 
	{
		String strPath = m_strUrlRoot + "/netrtsp.asp";
		String strServerConfig = WebCamUtils.loadWebCamTextManual(
			strPath, getUsername(), getPassword(), 15000);

		// read the RTSP port from the server config page
    	int iRtspPort = StringUtils.toint(StringUtils.getValueBetween(
    		strServerConfig, "frm.rtspport.value='", "'"), -1);
    	final int DEFAULT_PORT = 554;

		// fall back to the default RTSP port if none was found
		if (iRtspPort < 0)
		{
			strPath = WebCamUtils.replaceDefaultPort(m_strUrlRoot, DEFAULT_PORT);
		}
		else strPath = WebCamUtils.changePort(m_strUrlRoot, iRtspPort);
		strPath += URL_PATH_RTSP;
		
		// For DVRs, Ch.# picks a zero-based channel and the stream stays 1. Otherwise the channel
		// is 0, and a non-empty Ch.# picks a zero-based stream, else stream 1. A non-DVR "1" gives
		// /av0_0, an empty entry gives /av0_1, and a DVR "3" gives /av2_1.
		int iChannel = 0;
		int iCamInstance = 1;
		if (getProvider().isDvr()) iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
		else if (!StringUtils.isEmpty(m_strCamInstance)) iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		strPath = String.format(strPath, iChannel, iCamInstance);
		
		return convertHttpUrlToRtsp(strPath, getUsername(), getPassword(), true, false);
	}
}
