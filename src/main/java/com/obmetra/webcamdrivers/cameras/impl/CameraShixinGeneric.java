package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Shixin IP06 v2 and other Shixin IP cameras: JPEG snapshots of the stream chosen in Ch.#, with
 * the credentials in the query string (the snapshot path of CameraShixin109HRtsp).
 */
public class CameraShixinGeneric extends CameraStubMjpeg {
	public static final String CAMERA_SHIXIN_IP06_V2 = "Shixin IP06 v2";
	public static final String CAMERA_SHIXIN_GENERIC = "Shixin IP Series (Generic)";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider( String strCategory, String strModel ) {
			super( strCategory, strModel, CAPABILITIES );
		}
		
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
		
		public boolean isDvr() {
			return false;
		}
	}
	
	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	
	public CameraShixinGeneric( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword ) {
		super( cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Ch.# is 1-based and strm is 0-based, so "2" requests strm=1.
		int iCamInstance = StringUtils.toint( m_strCamInstance, 1)-1;
		return m_strUrlRoot + String.format( URL_PATH_IMAGE, getUsername(), getPassword(), iCamInstance );
	}
}
