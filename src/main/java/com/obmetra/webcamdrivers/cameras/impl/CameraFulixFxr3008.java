/*
 * Connects to a networked video recorder over two TCP sockets and tries to return one decoded
 * MPEG-4 frame per call. getBitmap logs in on the control port with the username and password and
 * reads a two-byte session ID from the reply. It then opens the data socket on the next port, logs
 * in there with that ID, and requests one channel's video. Every exchange is framed by getPacket:
 * a six-byte header starting 0x28 0x18, then a big-endian type and a big-endian total length. The
 * sockets, buffer and decoder persist between calls until disconnect runs on failure, when the
 * view is hidden, or when focus is lost.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraFulixFxr3008 extends CameraInterface.Stub {
    public static final String CAMERA_FULIX_FXR3008 = "Fulix FXR-3004/8/16";

    static final int CAPABILITIES = 17;
    static final int DEFAULT_PORT = 7621;
    /**
     * Header whose length field 0x0046 = 70 covers the 6 header bytes plus a 64-byte body:
     * username at body offset 0 and password at offset 32, each zero-padded.
     */
    static final byte[] CONTROL_LOGIN_PACKET_PREFIX = new byte[]{
        0x28, 0x18, 0x10, 0x13, 0x00, 0x46,
    };
    /**
     * Length field 8 covers the whole packet; bytes 6 and 7 are overwritten with the session ID
     * before sending.
     */
    static final byte[] DATA_LOGIN_PACKET = new byte[]{
        0x28, 0x18, 0x10, 0x21, 0x00, 0x08, 0x00, 0x16,
    };
    /**
     * Length field 0x0a = 10; bytes 6 and 7 are overwritten with the channel bitmask before
     * sending.
     */
    static final byte[] DATA_START_VIDEO = new byte[]{
        0x28, 0x18, 0x41, 0x00, 0x00, 0x0a, (byte)0xff, (byte)0xff, 0x00, 0x01,
    };
    
    /**
     * Null means no session, and the next getBitmap call performs the full login sequence.
     */
    Socket _sControl;
    Socket _sData;
    Mpeg4Utils.VideoDecoderWrapper _decoder;

    // buffer for incoming video packets
    ByteBuffer _bufSrc;
    
    public CameraFulixFxr3008(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /** returns length of packet payload read into bufSrc OR -1 for a bad header OR -8 for a negative length OR -9 for packet too big
     * @throws IOException 
     */
    int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
        // The six header bytes go into the shared read buffer; only the payload goes into bufSrc,
        // starting at index 0.
        byte[] bufHdr = ResourceUtils.getReadBuf();
        int iRead = ResourceUtils.readIntoBuffer(is, bufHdr, 0, 6);
        int iLength;

        // A short read or a wrong magic pair yields -1 without reading further.
        if (iRead >= 6 && bufHdr[0]==0x28 && bufHdr[1]==0x18) {
            if (pType!=null) {
                // Bytes 2 and 3 carry the packet type, e.g. 0x4104 for video data in the loop
                // below.
                int iType = ByteUtils.convert2BytesBigEndianToInt(bufHdr, 2);
                pType.set(iType);
            }

            // get total length
            iLength = ByteUtils.convert2BytesBigEndianToInt(bufHdr, 4);

            // subtract header
            iLength-=6;

            // A length field of 4 gives 4-6 = -2, reported as -8; a field of 6 gives an empty
            // payload of 0.
            if (iLength < 0) {
                iLength = -8;
            } else if (iLength>bufSrc.length) {
                // The oversized payload is left unread in the stream, so callers stop on any
                // negative result.
                iLength = -9;
            } else {
                iLength = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
            }
        } else {
            iLength = -1;
        }

        return iLength;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
            boolean bIsVisible) {
        Bitmap bmp = null;
        try {
            // Remembered so the first video packets of a fresh session can be filtered below.
            boolean bNewConn = _sControl==null;
            if (_sControl==null) {
                _sControl = WebCamUtils.createSocketAndConnect(
                        m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isControl = _sControl.getInputStream();
                OutputStream osControl = _sControl.getOutputStream();
                byte[] buf = ResourceUtils.getReadBuf();
                System.arraycopy(CONTROL_LOGIN_PACKET_PREFIX, 0, buf, 0, CONTROL_LOGIN_PACKET_PREFIX.length);
                // Zeroing the 64-byte body pads shorter names and passwords with zeros up to their
                // 32-byte fields.
                Arrays.fill(buf, CONTROL_LOGIN_PACKET_PREFIX.length, CONTROL_LOGIN_PACKET_PREFIX.length+64, (byte)0);
                byte[] val = getUsername().getBytes();
                System.arraycopy(val, 0, buf, CONTROL_LOGIN_PACKET_PREFIX.length+0, val.length);
                val = getPassword().getBytes();
                System.arraycopy(val, 0, buf, CONTROL_LOGIN_PACKET_PREFIX.length+32, val.length);
                
                osControl.write(buf, 0, CONTROL_LOGIN_PACKET_PREFIX.length+64);
                
                // A successful reply payload starts 0x00 0x01 followed by the two session ID
                // bytes, hence the minimum of 4.
                int iControlRead = getPacket(isControl, buf, null);
                if (iControlRead  < 4) {
                    return null;
                }
                if (buf[0]==0 && buf[1]==1) {
                    // success
                    // get the session ID
                    byte bSessionId0 = buf[2];
                    byte bSessionId1 = buf[3];
                    
                    // initialize the app data connection

                    // open connection on next port (control port + 1)
                    Ptr<String> pHost = new Ptr<String>();
                    Ptr<Integer> pPort = new Ptr<Integer>();
                    WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, 
                            pHost, pPort , null);
                    // With the default control port 7621 the data socket connects to 7622.
                    int iDataPort = pPort.get()+1;
                    _sData = WebCamUtils.createSocketAndConnect(
                            pHost.get(), iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                    InputStream isData = _sData.getInputStream();
                    OutputStream osData = _sData.getOutputStream();
                    
                    System.arraycopy(DATA_LOGIN_PACKET, 0, buf, 0, DATA_LOGIN_PACKET.length);
                    buf[6] = bSessionId0;
                    buf[7] = bSessionId1;
                    
                    osData.write(buf, 0, DATA_LOGIN_PACKET.length);

                    int iDataRead = getPacket(isData, buf, null);
                    if (iDataRead >= 2 && buf[0]==0 && buf[1]==1) {
                        System.arraycopy(DATA_START_VIDEO, 0, buf, 0, DATA_START_VIDEO.length);
                        // Camera instance "3" gives index 2 and mask 1<<2 = 4; a missing or
                        // unparsable instance defaults to 1, giving mask 1.
                        int iCamInstance = StringUtils.toint(m_strCamInstance, 1)-1;
                        ByteUtils.writeIntTo2BytesBigEndian((1<<iCamInstance), buf, 6);
                        // start video feed
                        osData.write(buf, 0, DATA_START_VIDEO.length);
                        
                        // The reply to the start request is read and ignored.
                        getPacket(isData, buf, null);
                        
                        if (_bufSrc==null) {
                            // 640*480/2 = 153600 bytes; a video packet larger than this makes
                            // getPacket return -9 and ends the read loop.
                            _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(640*480/2);
                            _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                        }
                    } else {
                        return null;
                    }
                } else {
                    if (buf[0]==(byte)0xf0) {
                        // login rejected
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    }
                    return null;
                }
            }

            if (_sData!=null) {
                InputStream isData = _sData.getInputStream();
                
                // Each packet consumes one try whatever its type, so at most 20 packets are read
                // per call.
                int iMaxTries = 20;
                // getPacket reads straight into the array backing _bufSrc,
                // so the data can be decoded without an extra copy
                byte[] buf = _bufSrc.array();
                Ptr<Integer> pType = new Ptr<Integer>();
                for (int iTry=0;iTry<iMaxTries && !Thread.currentThread().isInterrupted();iTry++) {
                    int iLength = getPacket(isData, buf, pType);
                    
                    if (iLength < 0) {
                        break;
                    }
                    if (pType.get()== 0x4104) {
                        // on a new connection, skip packets with 0x41 at offset 60
                        if (!bNewConn || buf[60]!=(byte)0x41) {
                            // Decodes from _bufSrc, whose backing array buf just received the
                            // payload.
                            bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);    
                            if (bmp!=null) break;
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Dropping cached bitmaps and requesting a collection frees memory before the next
            // attempt.
            LastBitmapCache.clearCache();
            java.lang.System.gc(); 
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // A failed or unseen frame tears down the session, so the next call logs in again from
            // scratch.
            if (bmp==null || !bIsVisible) disconnect();
        }
        return bmp;
    }

    void disconnect() {
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sData);
        _sData = null;
        // _decoder stays assigned after discard, and _bufSrc also stays set, so a later login does
        // not create a new one.
        if (_decoder!=null) {
            _decoder.discard();
        }
    }
    
    @Override
    public void lostFocus() {
        disconnect();
    }

    /**
     * Registers this model with its capability flags and describes its custom control port to the
     * settings UI.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
            // With the values below this reads "The default Control Port is 7621."
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }

        @Override
        public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Control Port";
        }

        @Override
        public int getDefaultPort() {
            return CameraFulixFxr3008.DEFAULT_PORT;
        }
    }

}
