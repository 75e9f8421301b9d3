package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Door station camera: snapshots only.
 */
public class CameraProTalkPTDoor01Cav extends CameraStubMjpeg
{
	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	
	public static final String CAMERA_PROTALK_PT_DOOR01CAV = "ProTalk PT-Door01CAV";
	
	static final int CAPABILITIES = 1;
	
	public CameraProTalkPTDoor01Cav(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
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
