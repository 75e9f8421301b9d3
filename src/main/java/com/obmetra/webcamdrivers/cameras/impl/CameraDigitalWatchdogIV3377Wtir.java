/*
 * Adapts the Etrovision EV driver it extends to a Digital Watchdog model by swapping in its own
 * port, login bytes and acknowledgement setting. It also exposes a provider that describes that
 * port to the settings UI. The camera object and its nested provider share only the
 * DEFAULT_PORT_DW constant, so changing it moves both the connection probe and the displayed
 * default.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigitalWatchdogIV3377Wtir extends CameraEtrovisionEvXx5x {
    public static final String CAMERA_DIGITAL_WATCHDOG_IV3377WTIR = "Digital Watchdog iV3377WTIR";

    static final int CAPABILITIES = 4097;

    static final int DEFAULT_PORT_DW = 0x73C;
    static final byte DATA_LOGIN_DW[] = { 0x43,0x54,0x52,0x4c,0x14,0,0,0,0x32,0,0,0,0x1,0,0,0,0x4c,0x4f,0x47,0x49,0x3,0x1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x37,(byte)0x0e,(byte)0x37 };

    public CameraDigitalWatchdogIV3377Wtir(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
        // These assignments run after the super call, so they overwrite the inherited port, login
        // packet and ack flag, and the inherited fields hold the Digital Watchdog values from then
        // on.
        DEFAULT_PORT = DEFAULT_PORT_DW;
        DATA_LOGIN = DATA_LOGIN_DW;
        _bSendAck = false;
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
        return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT_DW, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment() {
            // With the constants here this reads "The default Stream Port is 1852", since 0x73C is
            // 1852 in decimal.
            return "The default " + getPortLabel() + " is " + getDefaultPort();
        }

        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        public String getPortLabel() {
            return "Stream Port";
        }

        public int getDefaultPort() {
            return DEFAULT_PORT_DW;
        }
    }

}
