package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Shixin IP06 v1: JPEG snapshots with the credentials in the query string, always stream 0,
 * because this class does not read Ch.# (CameraShixinGeneric does, for v2).
 */
public class CameraShixinIp06_3Series extends CameraStubMjpeg {
	public static final String CAMERA_SHIXIN_IP06_V1 = "Shixin IP06 v1";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider( String strCategory, String strModel ) {
			super( strCategory, strModel, CAPABILITIES );
		}
	}
	
	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s";
	
	public CameraShixinIp06_3Series( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword ) {
		super( cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		return m_strUrlRoot + String.format( URL_PATH_IMAGE, getUsername(), getPassword() );
	}
}
