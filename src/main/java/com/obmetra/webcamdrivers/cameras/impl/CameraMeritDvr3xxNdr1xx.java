/*
 * Builds the snapshot address for one channel of these recorders and supplies the provider that
 * registers both model labels. Only getJpegUrl of CameraStubMjpeg is overridden. The channel comes
 * from getCamInstance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * The getimage page of the Merit Lilin cameras (CameraMeritHdCamera), with the camera instance as
 * the DVR channel, e.g. camera=2.
 */
public class CameraMeritDvr3xxNdr1xx extends CameraStubMjpeg
{
	/**
	 * The page name matches CameraMeritHdCamera's snapshot path; only the camera query is added.
	 */
	static final String URL_PATH_IMAGE = "/getimage?camera=%1$s";
	
	/**
	 * Two labels share this one driver and its capabilities.
	 */
	public static final String CAMERA_MERIT_DVR3XX_NDR1XX = "Merit Lilin DVR3xx/NDR1xx";
	public static final String CAMERA_MERIT_DVR5XX = "Merit Lilin DVR5xx";
	
	static final int CAPABILITIES = 17;
	
	public CameraMeritDvr3xxNdr1xx(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * With the instance "2", the result is m_strUrlRoot + "/getimage?camera=2". A null instance
	 * becomes "camera=null", and the screen arguments are unused.
	 */
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		return strUrl;
	}
	
	/**
	 * Registers with this class's CAPABILITIES.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
