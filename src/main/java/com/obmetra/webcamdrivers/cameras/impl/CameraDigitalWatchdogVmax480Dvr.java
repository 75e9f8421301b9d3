/*
 * Pulls MJPEG frames from a multi-channel DVR over one TCP connection per host, kept in a HostInfo
 * shared by every instance of this class that points at the same URL root. getBitmap locks that
 * HostInfo and opens and logs in when no socket exists, selecting the channel as part of that
 * login. It then reads one frame and answers with a keep-alive. Any null frame tears the
 * connection down so the next call starts over. Switching to a different channel also forces a
 * disconnect, because the channel is chosen only once per login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Arrays;

public class CameraDigitalWatchdogVmax480Dvr extends CameraInterface.Stub {
    static final String TAG = CameraDigitalWatchdogVmax480Dvr.class.getSimpleName();
    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX480 = "Digital Watchdog VMAX480 DVR";

    static final int CAPABILITIES = 17;
    static final int DEFAULT_PORT = 9010;

    static final byte LOGIN_PACKET[] = { 1,0,0,0,0,0,0,0x28,0x50,0x53,0x50,0x52,0x4f,0x54,0x4f,0x43,0x4f,0x4c,0,0,0,0,0,0,0,0,0,1,0,0,0,0x18 };
    static final byte SET_CHANNEL_PACKET[] = { 1,0,0,0,0,0,0,0x28,0x50,0x53,0x50,0x52,0x4f,0x54,0x4f,0x43,0x4f,0x4c,0,0,0,0,0,0,0,0,0,2,0,0,0,8,0,0,0,0,0,0,0,0,0,0,0,0xf,0,0,0,0 };
    static final byte KEEP_ALIVE_PACKET[] = { 1,0,0,0,0,0,0,0x28,0x50,0x53,0x50,0x52,0x4f,0x54,0x4f,0x43,0x4f,0x4c,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0 };
    static final byte END_MARKER[] = { (byte) 0xff, (byte) 0xd9, 1, 0 };

    public CameraDigitalWatchdogVmax480Dvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    int m_iCamInstance;

    public void setCamInstance(String str) {
        super.setCamInstance(str);
        m_iCamInstance = StringUtils.toint(str, 1) - 1;
        // Turns the 1-based channel string into a one-bit mask: "3" becomes index 2 and then 1 <<
        // 2 = 4. This mask is later written into byte 43 of the channel packet.
        m_iCamInstance = 1 << m_iCamInstance;
    }

    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean needBitmap) {
        Bitmap bitmap = null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo) {
            // When the channel recorded for this host differs from this instance's, the shared
            // socket is dropped so the code below logs in and selects this channel again.
            if (!StringUtils.equals(m_strCamInstance, hostInfo._strLastChannel)) {
                disconnect();
                hostInfo._strLastChannel = m_strCamInstance;
            }

            try {
                boolean bNeedLogin = false;

                // A missing socket is the only thing that triggers login; an open socket is reused
                // as is.
                if (hostInfo._sData == null) {
                    bNeedLogin = true;

                    URL url = new URL(m_strUrlRoot);
                    String strIp = url.getHost();
                    int iPort = url.getPort();
                    if (iPort < 0)
                        iPort = DEFAULT_PORT;

                    hostInfo._sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    hostInfo._isData = hostInfo._sData.getInputStream();
                    // Wraps the socket stream only when it lacks mark support, so the stream
                    // handed to the frame reader always supports mark.
                    if (!hostInfo._isData.markSupported()) {
                        hostInfo._isData = new BufferedInputStream(hostInfo._isData, ResourceUtils.READBUF_SIZE);
                    }
                    hostInfo._osData = hostInfo._sData.getOutputStream();
                }

                if (bNeedLogin) {
                    byte[] buf = ResourceUtils.getReadBuf();

                    System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);

                    // add user name
                    Arrays.fill(buf, 32, 80, (byte) 0);
                    byte[] bufUsername = getUsername().getBytes();
                    // Builds the login payload after the 40-byte header. For user "admin" and
                    // password "1234": byte 41 = 6 and the name goes at 42–46, then ix = 48.
                    // Skipping two gives 50, where byte 50 = 5, and the password goes at 51–54,
                    // then ix = 57. Bytes 57–58 get 2 and 3, and ix ends at 63.
                    int ix = 40+1;
                    buf[ix++] = (byte) (bufUsername.length+1);
                    System.arraycopy(bufUsername, 0, buf, ix, bufUsername.length);
                    ix += bufUsername.length + 1 /*null at end of string*/;

                    // add password
                    byte[] bufPassword = getPassword().getBytes();
                    ix += 2;
                    buf[ix++] = (byte) (bufPassword.length+1);
                    System.arraycopy(bufPassword, 0, buf, ix, bufPassword.length);
                    ix += bufPassword.length + 2;

                    buf[ix++] = 2;
                    buf[ix++] = 3;
                    ix += 4;

                    // Byte 31 holds the length beyond the 40-byte header, 23 in the example above,
                    // and 63 bytes are sent in all.
                    buf[31] = (byte) (ix-40);

                    hostInfo._osData.write(buf, 0, ix);

                    // send keep alives before reading the login reply
                    for (int iRep = 0; iRep < 11; iRep++) {
                        hostInfo._osData.write(KEEP_ALIVE_PACKET);
                    }

                    int iRead = ResourceUtils.readIntoBuffer(hostInfo._isData, buf, 0, 52);
                    // The reply must be at least 52 bytes with zero at bytes 40 and 43; otherwise
                    // null is returned and the finally block disconnects.
                    if (iRead < 52 || buf[40] != 0 || buf[43] != 0)
                        return null;

                    // set channel
                    System.arraycopy(SET_CHANNEL_PACKET, 0, buf, 0, SET_CHANNEL_PACKET.length);
                    buf[43] = (byte)m_iCamInstance;
                    hostInfo._osData.write(buf, 0, SET_CHANNEL_PACKET.length);
                    // The channel reply is read into buf and discarded; only end of stream counts
                    // as failure.
                    if (hostInfo._isData.read(buf) < 0)
                        return null;
                }

                int iScaleDown = getScaleState().getScaleDown(needBitmap);
                bitmap = WebCamUtils.readBitmapFromInputStream(hostInfo._isData, false, iScaleDown, END_MARKER, null, -1);

                // A keep-alive follows every frame read on the shared socket.
                hostInfo._osData.write(KEEP_ALIVE_PACKET);
            } catch (Exception e) {
                Log.d(TAG, "failed to get vmax mjpeg", e);
            } finally {
                // Any failed frame, including the early null returns above, closes the shared
                // connection so the next call reconnects and logs in.
                if (bitmap == null)
                    disconnect();
            }

            return bitmap;
        }
    }

    public void disconnect() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo) {
            hostInfo.close();
        }
    }

    public void logout() {
        // Calls HostInfo.clear with just the URL root, without the class key that disconnect uses
        // and without taking the lock.
        HostInfo.clear(m_strUrlRoot);
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
        return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
        return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "Set dvr to mjpeg mode. Default Mobile Port is " + getDefaultPort() + ".";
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
