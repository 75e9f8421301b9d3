/*
 * Reuses everything from CameraZmodo8104UVMobilePort except the provider details and the default
 * port. Its provider labels the port "Mobile Port" and reports 15961.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/*
Select h.264 for Alternate Stream
 */
public class CameraAnxinH264Alternate extends CameraZmodo8104UVMobilePort {

    static final String TAG = CameraAnxinH264Alternate.class.getSimpleName();

    public static final String CAMERA_GT_NMS_D2W_ALTERNATE = "GOING GT-NMS-D2W Alternate";

    static final int CAPABILITIES = 1;

    static final int DEFAULT_PORT = 15961;

    // ------------------------------------------------------------

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Select H.264 for Alternate Stream. Default " + getPortLabel() + " is " + getDefaultPort();
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Mobile Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

    };

    // ------------------------------------------------------------

    public CameraAnxinH264Alternate(
            CameraProviderInterface provider,
            String strUrlRoot, String strUsername, String strPassword
    ) {
        super(
                provider, strUrlRoot, strUsername, strPassword
        );
        // Runs after the superclass constructor and overwrites the inherited _iDefaultPort, so the
        // instance holds 15961, the same value its provider returns from getDefaultPort.
        _iDefaultPort = DEFAULT_PORT;
   }

    // ------------------------------------------------------------

}
