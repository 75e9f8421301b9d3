/*
 * Drives a Samsung network camera over two separate connections. getBitmap opens an MJPEG stream
 * over HTTP when needed and decodes one frame per call. The pan, zoom, preset and focus handlers
 * all go through sendCmd, which keeps a raw TCP socket. On that socket's first use it sends a
 * binary login, stores the session bytes from the reply, and stamps them into every later command
 * packet. lostFocus closes both connections, so the next frame request or command reconnects, and
 * the next command logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class CameraSamsungStw extends CameraInterface.Stub {
    /**
     * Login packet template of 32 bytes: sendCmd copies it into the read buffer, then writes the
     * password bytes from offset 16 and the username bytes from offset 24 before sending.
     */
    static final byte[] CMD_LOGIN = new byte[] {
        (byte)'S', (byte)'D', (byte)'V', (byte)'R', 0, (byte)32, (byte)12, 0,
        (byte)17, (byte)113, 0, 0, (byte)20, 0, 0, 1,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        };                        
    /**
     * Two session bytes taken from offsets 10 and 11 of the login reply. They are assigned only
     * when a new command socket logs in, so a live _socketCmd always has matching session bytes.
     */
    byte[] _bufSession;
    /**
     * Command packet template of 26 bytes: offsets 10 to 11 receive the session bytes and offsets
     * 16 to 20 receive the five command arguments of sendCmd.
     */
    static final byte[] CMD_PTZ = new byte[] {
        (byte)'S', (byte)'D', (byte)'V', (byte)'R', 0, (byte)16, (byte)12, 0,
        (byte)17, (byte)97, 0, (byte)-126, (byte)14, 0, 1, 0,
        (byte)2, (byte)2, 0, (byte)64, 0, 0, 0, (byte)-3,
        (byte)-1, (byte)63,
        };
    

    public static final String CAMERA_SAMSUNG_SNP3301 = "Samsung SNP-3301";
    public static final String CAMERA_SAMSUNG_CAMERA_STW = "Samsung STW Camera";

    static final int CAPABILITIES = 285;
    

    /**
     * The %1$s placeholder is filled with getCamInstance(), appended to m_strUrlRoot.
     */
    static final String URL_PATH_MJPEG = "/public/video.cgi?ch=%1$s";
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    
    public CameraSamsungStw(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) {
        super(cameraProvider, strUrlRoot, strUserName, strPassword);
    }

    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    /**
     * Frame delimiter taken from the stream's response headers (END_MARKER is passed along),
     * reused for every frame until the stream is reset.
     */
    byte[] endMarker;
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bm = null;
        // The stream is opened lazily; if opening fails the exception is only logged, the method
        // returns null, and the next call tries again.
        if (_is == null) {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                _is = _s.getInputStream();
                final List<Header> headers = _s.getResponseHeadersMap();
                endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
            }
            catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        if (_is != null) {
            // The scale-down factor depends on whether the view is visible.
            int iBitmapScaleDown = getScaleState().getScaleDown(bIsVisible);
            try {
                bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iBitmapScaleDown, endMarker, null, 0);
            }
            catch (Exception e) {}
                        
            // Closes the connections when the view is hidden, no frame was decoded, or the thread
            // was interrupted, so the next call starts a fresh stream; this also closes the
            // command socket.
            if (!bIsVisible || bm == null || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }
        
        return bm;
    }
    
    Socket _socketCmd;
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;
        
        CloseUtils.close(_socketCmd);
        _socketCmd = null;
    }
    
    /**
     * Reads a 13-byte header, then the number of bytes the header announces, both into buf from
     * offset 0, so the payload overwrites the header. For example, buf[12] = 5 reads 4 more bytes
     * and returns 4; a short read at either step returns -1.
     */
    int readResponse(InputStream is, byte[] buf) throws IOException {
        int dLen = 13;
        // 13-byte header; byte 12 holds the length of the remaining data plus one
        int iBytes = ResourceUtils.readIntoBuffer(is, buf, 0, dLen);
        if (iBytes < dLen)
            return -1;
        
        int iRemainingBytes = buf[12]-1;
        iBytes = ResourceUtils.readIntoBuffer(is, buf, 0, iRemainingBytes);
        if (iBytes < iRemainingBytes)
            return -1;
        return iRemainingBytes;
    }
    
    /**
     * Logs in on the first call or after a failure, then sends one command packet and reads one
     * reply, or two if bTwoResponses is set. It returns true only when every reply is read in
     * full.
     */
    boolean sendCmd(byte b0, byte b1, byte b2, byte b3, byte b4, boolean bTwoResponses) {
        boolean bStatus = false;
        byte[] buf = ResourceUtils.getReadBuf();
        try {
            InputStream is = null;
            OutputStream os = null;
            
            if (_socketCmd == null) {
                URL url = new URL(m_strUrlRoot);
                String host = url.getHost();
                // URL.getPort returns -1 when the URL names no port, so port 80 is used.
                int port = url.getPort();
                if (port < 0)
                    port = 80;
                _socketCmd = WebCamUtils.createSocketAndConnect(host, port, false, WebCamUtils.CONN_TIMEOUT, 15000);
                is = _socketCmd.getInputStream();
                os  = _socketCmd.getOutputStream();
                System.arraycopy(CMD_LOGIN, 0, buf, 0, CMD_LOGIN.length);
                byte[] bs = getUsername().getBytes();
                System.arraycopy(bs, 0, buf, 24, bs.length);
                bs = getPassword().getBytes();
                System.arraycopy(bs, 0, buf, 16, bs.length);
                os.write(buf, 0, CMD_LOGIN.length);
                // The login reply is 18 bytes: byte 14 is checked as the status and bytes 10 to 11
                // are kept as the session.
                int iBytes = ResourceUtils.readIntoBuffer(is, buf, 0, 18);
                if (iBytes < 18)
                    return false;
                if (buf[14] != 0) {
                    // non-zero status means the login failed
                    WebCamUtils.getLastUrlResponse().set(null, HttpStatus.SC_UNAUTHORIZED, -1, null);
                    return false;
                }
                _bufSession = new byte[2];
                _bufSession[0] = buf[10];
                _bufSession[1] = buf[11];
            }
            else {
                is = _socketCmd.getInputStream();
                os  = _socketCmd.getOutputStream();
            }
            // The packet is rebuilt from the template on every call, because earlier replies and
            // the login reused the same buffer.
            System.arraycopy(CMD_PTZ, 0, buf, 0, CMD_PTZ.length);
            buf[10] = _bufSession[0];
            buf[11] = _bufSession[1];
            
            buf[16] = b0;
            buf[17] = b1;
            buf[18] = b2;
            buf[19] = b3;
            buf[20] = b4;
            
            os.write(buf, 0, CMD_PTZ.length);
            int iBytesReceived = readResponse(is, buf);
            if (iBytesReceived < 0)
                return false;
            // Consumes a second reply when asked; every caller in this class passes false.
            if (bTwoResponses) {
                iBytesReceived = readResponse(is, buf);
                if (iBytesReceived < 0)
                    return false;
            }
            bStatus = true;
        }
        catch (Exception e) {
        }
        finally {
            // Any failure, including an exception, discards the command socket, so the next
            // command performs a new login.
            if (!bStatus) {
                CloseUtils.close(_socketCmd);
                _socketCmd = null;                    
            }
        }
        return bStatus;
    }
    
    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset index is cast to a byte and sent as the second command byte (offset 17).
        return sendCmd((byte)15, (byte)iPreset, (byte)0, (byte)0, (byte)0, false);
    }
    
    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean bStatus = false;
        // Left and Right set the second command byte and put 52 in the fourth; Up and Down set the
        // third and put 52 in the fifth. Other directions send nothing and return false.
        switch (pan) {
        case Left:
            bStatus = sendCmd((byte)2, (byte)4, (byte)0, (byte)52, (byte)0, false);
            break;
        case Right:
            bStatus = sendCmd((byte)2, (byte)2, (byte)0, (byte)52, (byte)0, false);
            break;
        case Up:
            bStatus = sendCmd((byte)2, (byte)0, (byte)8, (byte)0, (byte)52, false);
            break;
        case Down:
            bStatus = sendCmd((byte)2, (byte)0, (byte)16, (byte)0, (byte)52, false);
            break;
        default:
            break;
        }
        return bStatus;
    }
    @Override
    public boolean panKeyUp(PanDirection pan) {
        // Pan, zoom and extra-button key-up all send the same stop packet (first byte 1, rest
        // zero), whatever key was released.
        return sendCmd((byte)1, (byte)0, (byte)0, (byte)0, (byte)0, false);
    }
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean bStatus = false;
        // Zoom values other than IN and OUT send nothing and return false.
        switch (zoom) {
        case IN:
            bStatus = sendCmd((byte)51, (byte)0, (byte)10, (byte)0, (byte)0, false);
            break;
        case OUT:
            bStatus = sendCmd((byte)52, (byte)0, (byte)10, (byte)0, (byte)0, false);
            break;
        default:
            break;
        }
        return bStatus;
    }
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        return sendCmd((byte)1, (byte)0, (byte)0, (byte)0, (byte)0, false);
    }
    
    /**
     * The array position of each label is the button index that getExtraButtonLabel resolves.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButtonId) {
        boolean bStatus = false;
        // Only the two focus labels send a command; any other label returns false.
        switch (extraButtonId) {
        case FOCUS_DECR:
            bStatus = sendCmd((byte)53, (byte)0, (byte)0, (byte)0, (byte)0, false);
            break;
        case FOCUS_INCR:
            bStatus = sendCmd((byte)54, (byte)0, (byte)0, (byte)0, (byte)0, false);
            break;
        default:
            break;
        }
        return bStatus;
    }
    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraButtonId) {
        return sendCmd((byte)1, (byte)0, (byte)0, (byte)0, (byte)0, false);
    }
}
