/*
 * Pulls video from a camera over a raw TCP connection on port 7012 and decodes it into bitmaps.
 * getBitmap connects lazily and sends a fixed greeting, then calls getVideoPacket. getVideoPacket
 * gathers payloads from getDataPacket into one shared array until a frame-marker byte appears, and
 * the gathered bytes go to the decoder. The socket, buffer and decoder are fields kept between
 * calls. disconnect closes the socket and resets the decoder, while the buffer and decoder object
 * are reused on the next connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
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

public class Camera1KingH361v2 extends CameraInterface.Stub {

    public static final String CAMERA_540TVL_10X_PTZ = "540TVL 10X PTZ";
    
    static final int CAPABILITIES = 0x1;
    static final int DEFAULT_PORT = 7012;

    static final byte[] CONTROL_LOGIN_PACKET = new byte[] {

    };

    /**
     * Sent once, right after each new connection and before any packet is read.
     */
    static final byte[] DATA_WELCOME_PACKET = new byte[] { 
        0x11, 0x11, 0x02, 0x02, 0x09, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00 };

    Socket _sData;
    /**
     * Allocated once at 100 KiB and kept across disconnects; getVideoPacket fills its backing
     * array and the decoder reads the same ByteBuffer.
     */
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;

    public Camera1KingH361v2(final CameraProviderInterface ci, final String strUrlRoot, final String strUsername,
            final String strPassword) {
        super(ci, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Reads an 8-byte header, whose first two bytes must be 0x11, with a little-endian type at
     * offset 2 and payload length at offset 6, then copies the payload into bufSrc at iOffset.
     * Returns the bytes read, -2 for a short or unmatched header, or -9 when the payload would
     * overrun bufSrc, leaving it unread in the stream.
     */
    int getDataPacket(final InputStream isData, final Ptr<Integer> pType, final byte[] bufSrc, final int iOffset) throws IOException {
        final byte[] buf = ResourceUtils.getReadBuf();
        int iLength = ResourceUtils.readIntoBuffer(isData, buf, 0, 8);
        if (iLength < 8 || buf[0] != 0x11 || buf[1] != 0x11) {
            return -2;
        }
        final int iType = ByteUtils.convert2BytesLittleEndianToInt(buf, 2);
        if (pType != null)
            pType.set(iType);
        iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 6);
        if (iLength > 0) {
            // For type 0x301 the first 24 payload bytes are skipped, so a length of 1024 stores
            // 1000 bytes; payloads of 24 or fewer are kept whole.
            if (iType == 0x301 && iLength > 24) {
                ResourceUtils.skipBytes(isData, 24);
                iLength -= 24;
            }
            if (iOffset + iLength > bufSrc.length) {
                return -9;
            } else
                iLength = ResourceUtils.readIntoBuffer(isData, bufSrc, iOffset, iLength);
        }
        return iLength;
    }

    /**
     * Reads up to five packets, appending each type 0x301 payload after the last so a split frame
     * ends up contiguous; other types land at the current offset and are overwritten. Returns the
     * bytes gathered or getDataPacket's negative error.
     */
    int getVideoPacket(final InputStream isData, final Ptr<Boolean> pIFrame, final byte[] bufSrc) throws IOException {
        int iOffset = 0;
        final Ptr<Integer> pType = new Ptr<Integer>();
        for (int i = 0; i < 5 && !Thread.currentThread().isInterrupted(); i++) {
            int iLength = getDataPacket(isData, pType, bufSrc, iOffset);
            if (iLength < 0) {
                iOffset = iLength;
                break;
            } else if (pType.get() == 0x301) {
                final int iOffsetOrig = iOffset;
                iOffset += iLength;
                // Byte 4 of the newest chunk ends gathering, with 0x65 flagging an I-frame;
                // without a marker, five packets are read and pIFrame stays unset.
                if (bufSrc[iOffsetOrig + 4] == 0x65 || bufSrc[iOffsetOrig + 4] == 0x61) {
                    if (pIFrame != null)
                        pIFrame.set(bufSrc[iOffsetOrig + 4] == 0x65);
                    break;
                }
            }
        }
        return iOffset;
    }

    @Override
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
        Bitmap bmp = null;
        try {
            // On a fresh connection only an I-frame is decoded, since disconnect reset the
            // decoder.
            final boolean bNewConn = (_sData == null);
            if (_sData == null) {
                if (_bufSrc == null) {
                    _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
                    _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                }

                _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                final InputStream isData = _sData.getInputStream();
                final OutputStream osData = _sData.getOutputStream();

                osData.write(DATA_WELCOME_PACKET);
            }

            if (_sData != null) {
                final InputStream isData = _sData.getInputStream();
                final Ptr<Boolean> pIFrame = new Ptr<Boolean>();
                int iLength;
                final byte[] buf = _bufSrc.array();
                for (int i = 0; i < 10 && bmp == null && !Thread.currentThread().isInterrupted(); i++) {
                    iLength = getVideoPacket(isData, pIFrame, buf);

                    if (iLength < 0)
                        break;
                    else if (!bNewConn || Boolean.TRUE.equals(pIFrame.get()))
                        bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
                }
            }
        } catch (final OutOfMemoryError e) {
            // Drops cached bitmaps and requests a collection; bmp stays null, so the finally block
            // disconnects.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (final Exception ee) {
            Log.d(TAG, "failed to get frame", ee);
        } finally {
            // A failed frame or hidden view closes the connection, so the next call starts over
            // and waits for an I-frame.
            if (bmp == null || !bIsVisible)
                disconnect();
        }

        return bmp;
    }

    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
        if (_decoder != null)
            _decoder.discard();
    }

    @Override
    public void lostFocus() {
        disconnect();
    }

    @Override
    public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(final String strCategory, final String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // Yields "The default Media Port is 7012".
            return "The default " + getPortLabel() + " is " + getDefaultPort();
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Media Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

    }
}
