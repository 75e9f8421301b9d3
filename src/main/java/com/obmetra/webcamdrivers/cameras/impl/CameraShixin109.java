package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Shixin IP-109: the snapshot path of the Shixin IP series (CameraShixinGeneric).
 */
public class CameraShixin109 extends CameraShixinGeneric {
	public static final String CAMERA_SHIXIN_IP109 = "Shixin IP-109";
	
	public static class CameraProvider extends CameraShixinGeneric.CameraProvider {
		public CameraProvider( String strCategory, String strModel ) {
			super( strCategory, strModel );
		}
	}
	
	public CameraShixin109( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword ) {
		super( cpi, strUrlRoot, strUsername, strPassword);
	}
}
