package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Web port of the DVRs named below, all of one make. The camera instance is the channel, e.g.
 * chn=2. The Mobile Port and Media Port entries of other Q-See DVRs use CameraQseeDvr and
 * CameraQseeDvrMediaPort.
 */
public class CameraQseeQt426 extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi?chn=%1$s";
	
	public static final String CAMERA_QSEE_QT426 = "Q-See QT426 DVR";
	public static final String CAMERA_LTS_LTD2308 = "LTS LTD2308";
	public static final String CAMERA_ACTIVE_VISION_SX414 = "Active Vision SX-414";
	public static final String CAMERA_QSEE_QT528 = "Q-See QT528 DVR";
	public static final String CAMERA_LTS_LTD2516 = "LTS LTD2516";
	public static final String CAMERA_TVT_TD2500HE = "TVT TD-2500HE";
	public static final String CAMERA_COPUSA_C264_16ME = "COP-USA DVR C264-16ME";
	public static final String CAMERA_QSEE_QT504 = "Q-See QT504 DVR";
	public static final String CAMERA_ACTIVE_VISION_SX461 = "Active Vision SX-461/471";
	
	static final int CAPABILITIES = 17;
	
	public CameraQseeQt426(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
