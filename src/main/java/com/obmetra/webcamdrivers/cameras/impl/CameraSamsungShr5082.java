/*
 * Reuses the CameraSamsungSrd driver, but starts at scale factor 1, 1 and sets the inherited
 * uppercase-username flag; its provider only relabels the port as "TCP Port".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungShr5082 extends CameraSamsungSrd {
	
	public static final String CAMERA_SAMSUNG_SHR5082 = "Samsung SHR-5082";
	
	public static final String TAG = CameraSamsungShr5082.class.getSimpleName();
	
	public CameraSamsungShr5082(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
		
        _bUppercaseUsername = true;
	}
	
	public static class CameraProvider extends  CameraSamsungSrd.CameraProvider {
    	
    	public CameraProvider(String strCategory, String strModel) {
        	super(strCategory, strModel);
        }
    	
        @Override
        public String getPortLabel() {
            return "TCP Port";
        }
	}
}
