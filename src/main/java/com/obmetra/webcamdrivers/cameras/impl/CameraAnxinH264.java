/*
 * Captures one H.264 frame per getBitmap call over a raw TCP connection that it opens and closes
 * on every call. It builds a fixed 112-byte login packet from two constant byte runs, the encoded
 * username and password and, for DVR providers, a channel byte. Then it reads one reply packet
 * through getPacket and collects one H.264 fragment into a shared byte buffer. The socket is
 * released before decoding. The decoder that turns the fragment into a Bitmap is created on first
 * use, kept across calls and released by logout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/*
Select h.264 in camera settings for stream 1
 */
public class CameraAnxinH264 extends CameraInterface.Stub {

    static final String TAG = CameraAnxinH264.class.getSimpleName();

    public static final String CAMERA_BEWARD_B_SERIES_H264 = "Beward B Series (H.264)";
    public static final String CAMERA_GOSCAM_GD2807_H264 = "Goscam GD2807";
    public static final String CAMERA_GT_DVS_WH900_H264 = "GOING GT-DVS-WH900 H.264";
    public static final String CAMERA_GT_NMS_D2W_H264 = "GOING GT-NMS-D2W H.264";

    static final int CAPABILITIES = 1;

    // use port 5000 to connect to data port, not mobile port

    static final int DEFAULT_PORT = 5000;

    /**
     * Holds the same four values that getBitmap passes as separate bytes to
     * readAndWriteH264StillFragment.
     */
    static final byte[] END_MARKER = new byte[] { (byte) 103, (byte) 69, 0, 0 };

    /**
     * Copied to the start of the login packet; LOGIN_PART2 is copied to offset 46.
     */
    static final byte[] LOGIN_PART1 = new byte[] {
            (byte) 0x67, (byte) 0x45, 0, 0, 0x01
    };

    static final byte[] LOGIN_PART2 = new byte[] {
            (byte) 100,
            (byte) 126,
            (byte) 114,
            (byte) 118,
            (byte) 21,
            (byte) 21,
            (byte) 19,
            (byte) 109,
    };

    // ------------------------------------------------------------

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Select H.264 in camera settings for stream 1. Default Data Port is " + DEFAULT_PORT+".";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Data Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }

    /**
     * Adds 0x10 to the inherited capabilities; for DVR providers getBitmap writes a channel number
     * into byte 8 of the login packet.
     */
    public static class DvrProvider extends CameraProvider {

        public DvrProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
            _iCapabilities |= 0x10;
        }
    }

    /**
     * Created on the first getBitmap call and reused by later calls; logout discards it.
     */
    Mpeg4Utils.VideoDecoderWrapper _decoder;

    public CameraAnxinH264(
            CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword
    ) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Reads a header of lenAndType bytes, then takes a little-endian 16-bit payload length from
     * header bytes lenAndType-4 (low) and lenAndType-3 (high). With 28 that means bytes 24 and 25,
     * so 0x10 and 0x02 give 0x0210, which is 528. The payload is read into buf at iOffset in a
     * loop until complete. Returns the payload byte count: 0 for an empty payload, and -1 if the
     * header read fails, the length exceeds 16000, or a payload read fails.
     */
    int getPacket( InputStream is, int lenAndType, byte[] buf, int iOffset) throws IOException {
        int iBufRead = 0, output = -1;
        byte[] bufTemp = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer( is, bufTemp, 0, lenAndType);
        if ( iRead < 0)
            iBufRead = -1;
        else {
            int len = (bufTemp[lenAndType - 4] & 0xff)
                    | ((bufTemp[lenAndType - 3] & 0xff) << 8);
            if ( len > 16000)
                iBufRead = -1;
            else
            if ( len > 0) {
                do {
                    iRead = ResourceUtils.readIntoBuffer( is, buf, iOffset, len);
                    if ( iRead < 0) {
                        iBufRead = -1;
                        break;
                    }
                    iBufRead += iRead;
                    iOffset += iRead;
                    len -= iRead;
                } while ( len > 0);
            }

            output = iBufRead;
        }

        return output;
    }

    @Override
    public Bitmap getBitmap( int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;

        // Kept local and closed in the finally block, so every exit path, including the early
        // returns, releases the connection.
        Socket _sData = null;

        try {
            ByteArrayOutputStream baBuf= ResourceUtils.getBaBuf();
            if ( this._decoder == null) {
                _decoder = new Mpeg4Utils.VideoDecoderWrapper( 0, 0);
            }

            URL url = new URL( m_strUrlRoot);
            String strIp = url.getHost();
            int iPort = url.getPort();
            // A URL with no explicit port falls back to 5000.
            if ( iPort < 0)
                iPort = 5000;
            _sData = WebCamUtils.createSocketAndConnect( strIp, iPort,
                    false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream isData = _sData.getInputStream();
            OutputStream osData = _sData.getOutputStream();

            // login -----------------

            final int LEN_AND_TYPE = 28;
            byte[] buf = ResourceUtils.getReadBuf();
            final int LENGTH_TOTAL = 112;
            // The buffer is reused, so the whole packet is zeroed first; every byte not written
            // below goes out as zero.
            Arrays.fill( buf, 0, LENGTH_TOTAL, (byte) 0);

            System.arraycopy( LOGIN_PART1, 0, buf, 0, LOGIN_PART1.length);
            System.arraycopy( LOGIN_PART2, 0, buf, 46, LOGIN_PART2.length);

            final int OFFSET_UN = 12;
            final int OFFSET_PW = 29;

            // Username bytes start at offset 12 and password bytes at offset 29 of the packet.
            byte[] bufUsername = PasswordUtils.encodeSzGoingCn( getUsername());
            System.arraycopy( bufUsername, 0, buf, OFFSET_UN, bufUsername.length);

            byte[] bufPassword = PasswordUtils.encodeSzGoingCn( getPassword());
            System.arraycopy( bufPassword, 0, buf, OFFSET_PW, bufPassword.length);

            if ( getProvider().isDvr()) {
                // 2nd channel is 01, and so on
                int iCamInstance = StringUtils.toint( m_strCamInstance, 1) - 1;
                buf[8] = (byte) iCamInstance;
            }

            osData.write( buf, 0, LENGTH_TOTAL);

            // read login reply
            int len = getPacket( isData, LEN_AND_TYPE, buf, 0);
            if ( len < 0)
                return null;

            // read 1st frame of data
            final int FPS = 32;
            // Collects one fragment into baBuf, passing the same four bytes that start LOGIN_PART1
            // along with the FPS value; returns null if no fragment is obtained.
            if ( !H264Utils.readAndWriteH264StillFragment(
                    isData, baBuf, 10000, 0,
                    (byte) 103, (byte) 69, (byte) 0, (byte) 0, FPS)
            ) {
                return null;
            }

            // clean up connection
            CloseUtils.close( _sData);
            _sData = null;

            byte[] bufSrc = baBuf.toByteArray();
            output = _decoder.decodeVideoFrame(
                    bufSrc, bufSrc.length, iScreenWidth, iScreenHeight
            );
        }
        catch (Exception ex) {
            // Any failure is logged and null is returned; the decoder is kept for the next call.
            Log.d(TAG, "failed to get anxin h264", ex);
        }
        finally {
            CloseUtils.close( _sData);
        }

        return output;
    }

    @Override
    public void logout() {
        if ( this._decoder != null)
            this._decoder.discard();
    }

    @Override
    public boolean canConnect( NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes port 5000 rather than the port in the camera URL.
        return canConnectPort( tcpProbeInfo, 5000, false, false, true);
    }

    // ------------------------------------------------------------

}
