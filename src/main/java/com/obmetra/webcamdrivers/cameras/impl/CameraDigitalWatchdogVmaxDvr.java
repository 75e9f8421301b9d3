/*
 * Streams MJPEG frames from a DVR over a TCP socket that each instance holds in its own fields.
 * The first getBitmap call connects and sends a login command and a channel command, both built by
 * createCmd. After that, every call sends an empty command and reads one frame. A null frame,
 * whether from a failed step or an exception, runs lostFocus, which closes the streams and clears
 * _sData so the next call repeats the login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraDigitalWatchdogVmaxDvr extends CameraInterface.Stub {
    static final String TAG = CameraDigitalWatchdogVmaxDvr.class.getSimpleName();
    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX = "Digital Watchdog VMAX DVR";
    public static final String CAMERA_TOPICA_TP_HD26416DR = "Topica TP-HD26416DR";

    static final int CAPABILITIES = 17;
    static final int DEFAULT_PORT = 9011;

    public CameraDigitalWatchdogVmaxDvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    Socket _sData;
    InputStream isData;
    OutputStream osData;

    int m_iCamInstance;

    public void setCamInstance(String str) {
        super.setCamInstance(str);
        // Stores a zero-based channel index, so "1" becomes 0. It is sent as is in byte 12 of the
        // channel command, not as a bit mask.
        m_iCamInstance = StringUtils.toint(str, 1) - 1;
    }

    /**
     * Fills the start of the shared read buffer with a 12-byte header: byte 0 = 0xb, byte 1 is the
     * command type, byte 3 the subcommand and byte 11 the payload length. Bytes up to 31 are
     * zeroed so unused header and early payload bytes read as 0.
     */
    byte[] createCmd(byte cmdType, byte cmdSub, byte dataLen) {
        byte[] buf = ResourceUtils.getReadBuf();

        Arrays.fill(buf, 0, 32, (byte)0);
        buf[0] = 0xb;

        buf[1] = cmdType;
        buf[3] = cmdSub;
        buf[11] = dataLen;

        return buf;
    }
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean needBitmap) {
        Bitmap bitmap = null;

        try {
            if (_sData == null) {
                URL url = new URL(m_strUrlRoot);
                String strIp = url.getHost();
                int iPort = url.getPort();
                if (iPort < 0)
                    iPort = DEFAULT_PORT;

                _sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                isData = _sData.getInputStream();
                if (!isData.markSupported()) {
                    isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
                }

                osData = _sData.getOutputStream();

                byte[] bufUsername = getUsername().getBytes();
                byte[] bufPassword = getPassword().getBytes();

                // The payload length counts the zero byte at 12, the name length byte, the name,
                // the skipped byte, the password length byte, the password and the trailing 0x15.
                // For "admin"/"1234" that is 14, so 26 bytes are sent, with 0x15 at byte 25.
                int iLen = bufUsername.length + 2 + 2 + bufPassword.length + 1;
                byte[] buf = createCmd((byte)1, (byte)0x01, (byte)iLen);
                buf[12+1] = (byte)bufUsername.length;
                System.arraycopy(bufUsername, 0, buf, 12+1+1, bufUsername.length);
                int ix = 12 + 1+1 + bufUsername.length;
                // skip the byte after the user name
                ix++;
                buf[ix++] = (byte)bufPassword.length;
                System.arraycopy(bufPassword, 0, buf, ix, bufPassword.length);
                ix += bufPassword.length;
                buf[ix++] = (byte)0x15;

                iLen += 12;

                osData.write(buf, 0, iLen);
                int iRead = isData.read(buf);
                // Login fails on a reply shorter than 12 bytes or one with bit 0x80 set in byte 4.
                if (iRead < 12 || (buf[4]&0x80) > 0)
                    return null;

                buf = createCmd((byte)1, (byte)3, (byte)11);
                buf[12] = (byte)m_iCamInstance;
                // The 23 bytes are the 12-byte header plus the 11-byte payload declared in
                // createCmd; the reply is read and discarded.
                osData.write(buf, 0, 23);
                if (isData.read(buf) < 0)
                    return null;
            }

            // reads mjpeg
            int iScaleDown = getScaleState().getScaleDown(needBitmap);

            byte[] buf = createCmd((byte)0, (byte)0, (byte)0);
            // A header-only command with type and subcommand 0 is sent before each frame read.
            osData.write(buf, 0, 12);

            bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(isData, false, iScaleDown, END_MARKER_BINARY, null, 0);
        } catch (Exception e) {
            Log.d(TAG, "failed to get vmax mjpeg", e);
        } finally {
            if (bitmap == null)
                lostFocus();
        }

        return bitmap;
    }

    public void lostFocus() {
        CloseUtils.close(isData);
        CloseUtils.close(osData);
        CloseUtils.close(_sData);
        // Clearing _sData is what makes the next getBitmap reconnect and log in again.
        _sData = null;
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
        return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "Default Mobile Port is " + getDefaultPort() + ".";
        }

        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        public String getPortLabel() {
            return "Mobile Port";
        }

        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }

}
