/*
 * Reuses the WvNp240 driver with its own capability value, and reports camera instance "1" when
 * none is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPanasonicWjNt304 extends CameraPanasonicWvNp240 {

    public static final String CAMERA_PANASONIC_WJ_NT304 = "Panasonic WJ-NT304";

    /**
     * Hides the parent's field and reaches the provider through the parent provider's
     * three-argument constructor.
     */
    static final int CAPABILITIES = 21279;

    public CameraPanasonicWjNt304(CameraProviderInterface provider, String strUrlRoot, String strUsername, 
            String strPassword) 
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public String getCamInstance() 
    {
        String strOutput = m_strCamInstance;
        // A null or empty instance becomes "1", while "3" stays "3".
        if ((strOutput == null) ||
            (strOutput.length() == 0)) {
            
            strOutput = "1";
         }
        
        return strOutput;
    }

    public static class CameraProvider extends CameraPanasonicWvNp240.CameraProvider {

        public CameraProvider(String strCategory, String strModel) {

            super(strCategory, strModel, CAPABILITIES);
        }
    }

}
