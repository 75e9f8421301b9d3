/*
 * Fetches single video frames from a networked camera and decodes their MPEG-4 payloads into a
 * Bitmap. The camera uses three connections: a custom TCP login, RTSP-style text requests on the
 * next port, and a separate data socket. When _sData is null, getBitmap first builds the
 * connection: it logs in on the base port, opens a session on port+1, and connects to the data
 * port named in the reply. It then reads packets with getDataPacket until one decodes. The
 * sockets, buffer and decoder are fields, so a visible camera reuses the open stream between
 * calls, and disconnect tears it all down. A nested provider reports the model's capability value
 * and default port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTfs1612 extends CameraInterface.Stub
{
    public static final String CAMERA_TFS_1612 = "TFS-1612";
    
    /**
     * Passed unchanged to the provider base constructor as this model's capability value.
     */
    static final int CAPABILITIES = 17;
    /**
     * Used when the camera URL has no explicit port, probed by canConnect, and shown by the
     * provider; the RTSP-style channel is always this port plus one.
     */
    static final int DEFAULT_PORT = 9091;
    
    /**
     * Written first on a newly opened data socket, before the 256-byte block built from
     * DATA_WELCOME_2.
     */
    static final byte[] DATA_WELCOME_1 = new byte[] { 0, 1, 0, 0 };
    
    /**
     * Copied to the start of a zeroed 256-byte block that is the second data-socket handshake
     * message; every byte past its length stays zero.
     */
    static final byte[] DATA_WELCOME_2 = new byte[] {
        0,
        1,
        0,
        0,
        (byte) 0x2a,
        (byte) 0x2a,
        (byte) 0x2a,
        (byte) 0x44,
        (byte) 0x48,
        (byte) 0x31,
        (byte) 0x38,
        (byte) 0x37,
        (byte) 0x35,
        (byte) 0x33,
        (byte) 0x37,
        (byte) 0x35,
        (byte) 0x36,
        (byte) 0x34,
        (byte) 0x35,
        (byte) 0x24,
        0,
        0,
        0,
        0 };

    /**
     * Connection fields stay null here and are only filled by the first getBitmap call.
     */
    public CameraTfs1612(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        
    }
    
    /**
     * Zero-based channel index; it is sent as the vchannel value and used as the bit position in
     * the final activation mask.
     */
    int _iCamInstance;
    
    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // Parsing falls back to 1, so an empty or non-numeric instance selects channel 0, while
        // "3" gives 2.
        _iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    /**
     * 100 KiB buffer whose backing array receives payloads, so getDataPacket rejects any larger
     * payload with -9; it is created together with _decoder and both are kept across reconnects.
     */
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    
    /**
     * Login socket on the base port; _sControl2 carries the text requests on port+1, and a
     * non-null _sData marks a fully set-up stream.
     */
    Socket _sControl;
    Socket _sControl2;
    Socket _sData;

    /**
     * Reads a 0x2c-byte header into the shared read buffer and takes a little-endian 16-bit length
     * from bytes 4 and 5. It subtracts 0x28 and reads that many payload bytes into bufSrc at
     * iOffset. For example, header bytes 0x10,0x01 give 272, minus 40 is 232 payload bytes.
     * Returns the payload read result, -2 for a short header, or -9 when the payload won't fit.
     */
    int getDataPacket(InputStream is, byte[] bufSrc, int iOffset) throws IOException {
        int iLast = -1;
        int iRead;

        byte[] buf = ResourceUtils.getReadBuf();

        // read in the packet header
        iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0x2c);

        if (iRead >= 0x2c) {
            // get the length out of the packet header
            iLast = (buf[4] & 0xff) | (buf[5] & 0xff) << 8;
            // The header length counts 0x28 bytes that are not payload, so only the remainder
            // follows the header.
            iLast -= 0x28;

            // before we read in the data, make sure the
            // buffer is large enough
            if (iOffset + iLast > bufSrc.length) {
                // The payload is left unread, so the stream is out of step; callers treat any
                // negative result as a dead connection.
                iLast = -9;
            }
            else {
                iLast = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLast);
            }
        }
        else {
            iLast = -2;
        }

        return iLast;
    }

    /**
     * Sets up the connection if needed, then reads up to 120 packets and returns the first bitmap
     * the decoder yields from a payload with a recognised start code, or null. Any failure, or
     * bIsVisible being false, disconnects in finally, so the next call starts a fresh login.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap output = null;
        InputStream isControl = null;
        OutputStream outControl = null;
        int tries;
        int maxTries;
        int iLast;

        try {
            if (_sData == null) {
                if (_bufSrc == null) {
                    _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
                    _decoder = new Mpeg4Utils.VideoDecoderWrapper();
                }
                
                URL url = new URL(m_strUrlRoot);
                String strIp;
                int iPort;
               
                strIp = url.getHost();
                iPort = url.getPort();               
                // URL.getPort returns -1 when no port is given, so a URL with only a host uses
                // 9091 for login and 9092 for the text requests.
                if (iPort < 0) {
                    iPort = DEFAULT_PORT;
                }
                
                _sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                // authenticate on the control connection
                isControl = _sControl.getInputStream();
                outControl = _sControl.getOutputStream();

                byte[] buf = ResourceUtils.getReadBuf();

                // read in the welcome packet
                iLast = isControl.read(buf);
                // Only the size of the welcome reply is checked, not its content, and it must
                // arrive in a single read.
                if (iLast >= 8) {
                    Arrays.fill(buf, 0, 8, (byte) 0);
                    // Login request of eight bytes, all zero except byte 3 set to 2 and byte 6 set
                    // to 1.
                    buf[3] = 2;
                    buf[6] = 1;
                    outControl.write(buf, 0, 8);

                    // Each credential field is a one-byte length, three zero bytes, then the raw
                    // bytes, with the fields packed back to back. For user "ab" and password "xyz"
                    // this gives 2,0,0,0,a,b,3,0,0,0,x,y,z and iOffset ends at 13. Lengths over
                    // 255 wrap in the byte cast.
                    Arrays.fill(buf, 0, 64, (byte) 0x0);

                    byte[] values;
                    int iOffset = 0;

                    // write the username
                    values = getUsername().getBytes();
                    buf[iOffset] = (byte) values.length;
                    System.arraycopy(values, 0, buf, iOffset + 4, values.length);
                    iOffset += values.length;
                    iOffset += 4;

                    // write the password
                    values = getPassword().getBytes();
                    buf[iOffset] = (byte) values.length;
                    System.arraycopy(values, 0, buf, iOffset + 4, values.length);
                    iOffset += values.length;
                    iOffset += 4;

                    outControl.write(buf, 0, iOffset);

                    // did we authenticate?
                    iLast = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
                    // Bit 7 of reply byte 4 marks rejected credentials, and a short reply counts
                    // the same. The 401 is recorded for callers; _sData stays null, so the method
                    // returns null and finally disconnects.
                    if (iLast < 8 || (buf[4] & 0x80) != 0) {
                        // username/password incorrect
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                    }
                    else {
                        // One zero byte is sent as an acknowledgement, and its reply is read and
                        // ignored.
                        buf[0] = 0;
                        outControl.write(buf, 0, 1);
                        iLast = isControl.read(buf);

                        // authentication is done, now set ourselves up over RTSP
                        _sControl2 = WebCamUtils.createSocketAndConnect(strIp, iPort + 1, false, WebCamUtils.CONN_TIMEOUT,
                                WebCamUtils.READ_TIMEOUT);

                        InputStream isControl2 = _sControl2.getInputStream();
                        OutputStream outControl2 = _sControl2.getOutputStream();

                        outControl2
                                .write(("SETUP rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 1\r\nTransport: RTP/AVP/TCP;unicast;bandwidth=52218;client_port=10000-10001\r\n\r\n")
                                        .getBytes());

                        // read in the response
                        iLast = isControl2.read(buf);
                        // Each failed check here leaves _sData null, so nothing more is sent and
                        // the call ends with null and a disconnect.
                        if (iLast < 8 || buf[0] != 'R') {
                            // invalid response
                        }
                        else {
                            String strResult = new String(buf, 0, iLast);
                            int iStart;
                            int iEnd;

                            // The text from the returned index to the next carriage return becomes
                            // the session id echoed in later requests; if no carriage return
                            // follows, substring throws and the generic handler logs it.
                            iStart = StringUtils.indexOf(strResult, "Session: ", 0, true);
                            if (iStart < 0) {
                                // missing Session
                            }
                            else {
                                iEnd = strResult.indexOf("\r", iStart);
                                String strSessionId = strResult.substring(iStart, iEnd);

                                // The search starts from the session position; the text up to the
                                // next "-" is parsed as the data port, with 9100 used when it does
                                // not parse.
                                iStart = StringUtils.indexOf(strResult, "server_port=", iStart, true);
                                if (iStart < 0) {
                                    // missing server_port
                                }
                                else {
                                    iEnd = strResult.indexOf("-", iStart);
                                    strResult = strResult.substring(iStart, iEnd);
                                    int iPortData = StringUtils.toint(strResult, 9100);

                                    // connect to the data port
                                    _sData = WebCamUtils.createSocketAndConnect(strIp, iPortData, false, WebCamUtils.CONN_TIMEOUT,
                                            WebCamUtils.READ_TIMEOUT);

                                    InputStream isData = _sData.getInputStream();
                                    OutputStream osData = _sData.getOutputStream();

                                    // Data-socket handshake: the four bytes, then the 256-byte
                                    // block.
                                    osData.write(DATA_WELCOME_1);

                                    Arrays.fill(buf, 0, 0x100, (byte) 0x0);
                                    System.arraycopy(DATA_WELCOME_2, 0, buf, 0, DATA_WELCOME_2.length);

                                    osData.write(buf, 0, 0x100);

                                    // Instance "2" gives "vchannel: 1" plus two CRLFs, 15
                                    // characters, which is the Content-length value sent.
                                    String strChannel = "vchannel: " + _iCamInstance + "\r\n\r\n";

                                    outControl2.write(("SET_PARAMETER rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 2\r\nSession: "
                                            + strSessionId + "\r\n" + "Content-length: " + strChannel.length() + "\r\n"
                                            + "Content-type: text/parameters\r\n" + "\r\n" + strChannel).getBytes());

                                    // get the response
                                    iLast = isControl2.read(buf);

                                    outControl2
                                            .write(("PLAY rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 3\r\nSession: "
                                                    + strSessionId + "\r\n" + "Range: clock=20120301T081019Z-\r\n" + "\r\n")
                                                    .getBytes());

                                    // get the response
                                    iLast = isControl2.read(buf);

                                    // read in the preliminary 4 byte header
                                    iLast = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);

                                    // The first 4 bytes and the next 256 bytes are consumed and
                                    // discarded. One packet is then drained, so later reads start
                                    // at a packet header.
                                    if (iLast >= 4) {
                                        // header seems OK, try to read the
                                        // request
                                        iLast = ResourceUtils.readIntoBuffer(isData, buf, 0, 0x100);
                                        if (iLast >= 0x100) {
                                            // read OK, now read in the data
                                            // so we flush
                                            // the stream (so the next read
                                            // will work)
                                            iLast = getDataPacket(isData, buf, 0);
                                            if (iLast >= 0) {
                                                // read OK, now one last write
                                                // to activate
                                                strChannel = "@" + (1 << _iCamInstance) + ",0,ffffffff\r\n\r\n";

                                                outControl2
                                                        .write(("OPTIONS rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\nCSeq: 4\r\n"
                                                                + "Content-length: " + strChannel.length() + "\r\n"
                                                                + "Content-type: text/parameters\r\n" + "\r\n" + strChannel)
                                                                .getBytes());
                                            }
                                            else {
                                                // Returning here still runs finally, which
                                                // disconnects because output is null.
                                                return null;
                                            }
                                        }
                                        else {
                                            return null;
                                        }
                                    }
                                    else {
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached both after a new handshake and on later calls that reuse the open socket.
            if (_sData != null) {
                InputStream isData = _sData.getInputStream();

                // if we're still around, then we are connected, try to get
                // the frame
                byte[] buf = _bufSrc.array();
                // Payloads land in the array backing _bufSrc, so the decoder reads them through
                // that ByteBuffer.
                tries = 0;
                maxTries = 120;
                // At most 120 packets per call, and the loop stops early if the thread is
                // interrupted.
                for (; (tries < maxTries) && !Thread.currentThread().isInterrupted(); tries++) {
                    iLast = getDataPacket(isData, buf, 0);

                    if (iLast < 0) {
                        // can only get here if the stream is bad, so
                        // just
                        // return null
                        return null;
                    }

                    // 00 00 01 followed by 00 or 0x20 are MPEG-4 visual start codes for a video
                    // object and a video object layer. Any other packet is skipped and the loop
                    // reads the next one. The decoder is given iLast + 16 as the length.
                    if ((buf[0] == 0) && (buf[1] == 0) && (buf[2] == 1) && ((buf[3] == 0) || (buf[3] == 0x20))) {
                        output = _decoder.decodeVideoFrame(_bufSrc, iLast + 16, iScreenWidth, iScreenHeight);

                        if (output != null) {
                            break;
                        }
                    }
                    else if ((buf[0] == 0) && (buf[1] == 0) && (buf[2] == 1) && (buf[3] == (byte) 0xb6)) {
                        // 0xB6 is the MPEG-4 VOP start code; the loop only breaks on a non-null
                        // bitmap, so a VOP that does not decode just moves on to the next packet.
                        output = _decoder.decodeVideoFrame(_bufSrc, iLast + 16, iScreenWidth, iScreenHeight);

                        if (output != null) {
                            break;
                        }
                    }
                }

                if (tries >= maxTries) {
                    int x = 0;
                    x++;
                }
            }
        }
        catch (OutOfMemoryError e) {
            // Frees cached bitmaps and requests garbage collection; output is still null, so
            // finally disconnects.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        }
        finally {
            // The connection is kept open only when a frame decoded and the view is visible.
            if ((output == null) || (!bIsVisible)) {
                // disconnect on failure or when not visible
                disconnect();
            }
        }
        return output;
    }

    /**
     * Closes and nulls all three sockets, so the next getBitmap starts again from login; _bufSrc
     * and _decoder stay assigned and are reused on reconnect.
     */
    void disconnect() {
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sControl2);
        _sControl2 = null;
        CloseUtils.close(_sData);
        _sData = null;
        if (_decoder != null) {
            _decoder.discard();
        }
    }
    
    /////////////////////////////////////////////////////////////////////////
    // CameraInterface implementations
    /////////////////////////////////////////////////////////////////////////
    @Override
    public void lostFocus() {
        // Frees the sockets as soon as the camera loses focus instead of waiting for the next
        // hidden frame request.
        disconnect();
    }
    
    /////////////////////////////////////////////////////////////////////////
    // CameraInterface.Stub methods
    /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes only the login port; port+1 and the data port are not checked.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, true, false, true);
    }
    
    /////////////////////////////////////////////////////////////////////////
    // Static Stub class
    /////////////////////////////////////////////////////////////////////////
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        /**
         * Every provider instance reports the same CAPABILITIES value, whatever category and model
         * it is given.
         */
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // Built from getPortLabel and getDefaultPort, so the text names "Server Port" and
            // 9091.
            return "Experimental driver because it has problems. The default " + getPortLabel() + " is " + getDefaultPort();
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            // With a custom port protocol, the port comes from the camera URL, and getBitmap falls
            // back to DEFAULT_PORT when none is given.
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
