/*
 * Builds the snapshot address for one channel of these DVRs. One provider class serves the four
 * model labels, which differ only in name. getJpegUrl inserts getCamInstance into a fixed path,
 * and CameraStubMjpeg does the fetching.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Reaches the DVR directly on its web port. The " (2)" labels of the same DVRs on CameraTrueHDvr
 * go through the mobile relay instead. The camera instance is the channel, e.g. ch=2.
 */
public class CameraPinetronPdrXmDvr extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/jpg/image.jpg?ch=%1$s";
	
	/**
	 * All four labels share this driver, path and capabilities.
	 */
	public static final String CAMERA_PINETRON_PDR_XM = "Pinetron PDR-XM DVR";
	public static final String CAMERA_NUVICO_EVL400N = "Nuvico EVL-400N";
	public static final String CAMERA_DIGIMERGE_DH200 = "Digimerge DH200 DVR";
	public static final String CAMERA_TELVIEW_SWB1612 = "TelView SWB1612";
	
	static final int CAPABILITIES = 17;
	
	public CameraPinetronPdrXmDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Width, height and visibility are unused. With the instance "2", the result is m_strUrlRoot +
	 * "/jpg/image.jpg?ch=2", and a null instance is written as "null".
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}
	
	/**
	 * Registers whichever label is passed as strModel with this class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
