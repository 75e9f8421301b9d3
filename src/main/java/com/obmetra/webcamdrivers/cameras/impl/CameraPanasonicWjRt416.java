/*
 * Fetches frames over a raw TCP connection, by default on port 2000. Each call connects, sends a
 * fixed login packet with the camera index patched in, checks the 25-byte reply, and then reads up
 * to 70 framed packets, passing MPEG-4 payloads to the decoder until a bitmap comes out. The
 * finally block always disconnects, so every getBitmap opens and closes its own socket. The 100 KB
 * buffer and the decoder are created once and reused across calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraPanasonicWjRt416 extends CameraInterface.Stub {

    public static final String CAMERA_PANASONIC_WJ_RT416 = "Panasonic WJ-RT416";

    static final int CAPABILITIES = 17;

    static final int DEFAULT_PORT = 2000;
    
    /**
     * Copied into the shared read buffer before sending, with index 23 overwritten by the camera
     * index.
     */
    static final byte[] DATA_LOGIN_PACKET = new byte[] {
        0x00, 0x00, 0x10, 0x64, 0x30, 0x2e, 0x06, 0x1f, 
        0x38, 0x19, 0x01, 0x75, 0x22, 0x01, 0x1c, 0x35, 
        0x2b, 0x0d, 0x2f, 0x36, 0x4d, 0x22, 0x00, 0x00, 
        0x00 };
    
    /**
     * Zero-based: "1" gives 0, and text that does not parse falls back to 1, which also gives 0.
     */
    int _iCamInstance;
    
    Socket _sData;
    
    /**
     * Its backing array receives packet payloads, and the decoder reads the first iLength bytes
     * from it.
     */
    ByteBuffer _bufSrc;
    
    Mpeg4Utils.VideoDecoderWrapper _decoder;

    public CameraPanasonicWjRt416(CameraProviderInterface provider, String strUrlRoot, String strUsername, 
            String strPassword) 
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public void setCamInstance(String strCamInstance) 
    {
        super.setCamInstance(strCamInstance);
        
        _iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    /**
     * Reads a 16-byte header that must start with 55 aa aa 55 and carry a big-endian length in
     * bytes 14 and 15, then reads that many bytes into bytesBuf at iOffset. Bytes 0x01 and 0x2c
     * give 300. It returns -2 for a short or bad header, -9 when the payload would overflow the
     * buffer, and otherwise the count from readIntoBuffer.
     */
    int getDataPacket(InputStream isData, byte[] bytesBuf, int iOffset) 
            throws IOException
    {
        byte[] bytesReadBuf = ResourceUtils.getReadBuf();
        int iCount = ResourceUtils.readIntoBuffer(isData, bytesReadBuf, 0, 16);
        if (iCount < 16) {      
            return -2;
        }
        
        if (bytesReadBuf[0] != (byte)0x55 || bytesReadBuf[1] != (byte)0xaa || 
                bytesReadBuf[2] != (byte)0xaa || bytesReadBuf[3] != (byte)0x55) {
            
            return -2;
        }
        int iLength = (bytesReadBuf[15] & 0xff) | ((bytesReadBuf[14] & 0xff) << 8);
        // A declared length of 5 is read as 6 bytes.
        if (iLength == 5) {
            iLength = 6;
        }

        if (iOffset + iLength > bytesBuf.length) {
            return -9;
        }
        
        iCount = ResourceUtils.readIntoBuffer(isData, bytesBuf, iOffset, iLength);
        return iCount;
    }

    @Override
    public Bitmap getBitmap(int iWindowSizeX, int iWindowSizeY, boolean bIsVisible) 
    {
        boolean bSleep = false;
        Bitmap bitmapOutput = null;
        boolean bConnected = false;

        try {
            
            do {

                // True when this call opens the socket; it makes the packet loop skip some frames
                // on a fresh connection.
                bConnected = (_sData == null);

                if (_sData == null) {

                    if (_bufSrc == null) {
                        _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(1024 * 100);
                        _decoder = new Mpeg4Utils.VideoDecoderWrapper();
                    }

                    _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, 
                            DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    InputStream isData = _sData.getInputStream();
                    OutputStream osData = _sData.getOutputStream();

                    byte[] bytesReadBuf = ResourceUtils.getReadBuf();

                    System.arraycopy(DATA_LOGIN_PACKET, 0, bytesReadBuf, 0, DATA_LOGIN_PACKET.length);
                    // The cast keeps only the low byte of the index.
                    bytesReadBuf[23] = (byte)_iCamInstance;

                    osData.write(bytesReadBuf, 0, DATA_LOGIN_PACKET.length);

                    // The reply must be 25 bytes whose first three bytes are 00 00 10, the same as
                    // the start of the login packet; otherwise no frame is read.
                    int iCount = ResourceUtils.readIntoBuffer(isData, bytesReadBuf, 0, 25);
                    if (iCount < 25 || bytesReadBuf[0] != 0 || bytesReadBuf[1] != 0 || 
                            bytesReadBuf[2] != 0x10) {
                        
                        bSleep = true;
                        break;
                    }
                }

                if (_sData != null) {

                    InputStream isData = _sData.getInputStream();

                    byte[] bytesBuf = _bufSrc.array();
                    // Stops after 70 packets, on interrupt, on a header error or a payload under 3
                    // bytes, or on the first decoded bitmap.
                    for(int iTemp = 0; iTemp < 70; iTemp++) {

                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }

                        int iLength = getDataPacket(isData, bytesBuf, 0);
                        if (iLength < 3) {
                            break;
                        }
                        
                        // Only payloads starting with the MPEG start-code prefix 00 00 01 are
                        // decoded; on a new connection, those whose next byte is non-zero are
                        // skipped.
                        if (bytesBuf[0] == 0 && bytesBuf[1] == 0 && bytesBuf[2] == 1) {

                            if (bConnected && bytesBuf[3] != 0) {
                                continue;
                            }

                            bitmapOutput = _decoder.decodeVideoFrame(_bufSrc, iLength, iWindowSizeX, 
                                    iWindowSizeY);
                            if (bitmapOutput != null) {
                                break;
                            }
                        }
                    }
                }

            } while (false);

        } catch(OutOfMemoryError oom) {

            // Frees cached bitmaps and requests garbage collection before returning null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", oom);
            bSleep = true;

        } catch(Exception e) {

            Log.d(TAG, "failed to get frame", e);
            bSleep = true;

        } finally {

            // Runs on every path, so no socket outlives the call.
            disconnect();

            // Waits 750 ms after a successful frame, which limits the frame rate; failed calls
            // return at once.
            if (bitmapOutput != null) {
                    ThreadUtils.sleep(750);
            }
        }

        return bitmapOutput;
    }

    void disconnect() 
    {
        CloseUtils.close(_sData);
        _sData = null;
        
        if (_decoder != null) {
            _decoder.discard();
        }
    }

    @Override
    public void lostFocus() 
    {
        disconnect();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) 
    {
        // Probes the default port rather than an HTTP port.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModel) {

            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() 
        {
            // Reads, for example, "The default Server Port is 2000".
            String strOutput = "The default " + getPortLabel() + " is " + getDefaultPort();

            return strOutput;
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() 
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        };

        @Override
        public String getPortLabel() 
        {
            String strOutput = "Server Port";
            return strOutput;
        }

        @Override
        public int getDefaultPort() 
        {
            return DEFAULT_PORT;
        };
    }

}
