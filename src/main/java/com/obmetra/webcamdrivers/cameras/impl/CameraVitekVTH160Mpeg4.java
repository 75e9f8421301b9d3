/*
 * Reuses the Vitek frame protocol unchanged but on port 5445. The constructor replaces
 * _iDefaultPort after the parent constructor has set it, so getBitmap and canConnect both use
 * 5445. The provider here hides the parent's constants, so it reports 5445 while the parent's
 * provider still reports 2433.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVitekVTH160Mpeg4 extends CameraVitekVTH160 {

	public static final String CAMERA_SUPERCIRCUITS_DMR27U_DVR = "SuperCircuits dmr27u DVR";
	
	static final String TAG = CameraVitekVTH160Mpeg4.class.getSimpleName();

    static final int CAPABILITIES = 17;
    
    static final int DEFAULT_PORT = 5445;
    
    public CameraVitekVTH160Mpeg4(CameraProviderInterface cameraProvider,
            String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        // Has to come after super(); the parent constructor sets its own default port first.
        _iDefaultPort = DEFAULT_PORT;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return String.format("Experimental driver. The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        @Override
        public String getPortLabel() {
            return "Server Port";
        }
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }
}
