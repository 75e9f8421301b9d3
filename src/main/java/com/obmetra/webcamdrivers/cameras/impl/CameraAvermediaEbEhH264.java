/*
 * Fetches one still frame from a networked video device over a raw TCP text protocol, and sends
 * pan and zoom commands to it. getBitmap first probes on a throwaway connection for the newer
 * login handshake, then opens a second connection, logs in only when a username and password are
 * both set, and requests a frame. It streams the H.264 payload into a borrowed temp .raw file, has
 * the native library turn it into a .bmp, and decodes that file. Pan and zoom keys build a padded
 * command that sendCmd writes, 32 bytes only, over its own short-lived connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraAvermediaEbEhH264 extends CameraInterface.Stub
{

    static final String TAG = CameraAvermediaEbEhH264.class.getSimpleName();

    public static final String CAMERA_AVERMEDIA_EH1008H    = "Avermedia EH1008H";

    /**
     * Capability bit mask that the nested CameraProvider passes to its superclass.
     */
    static final int CAPABILITIES = 0x100 | 0x10 | 0x8 | 0x1;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModelNumber) {
            super(strCategory, strModelNumber, CAPABILITIES);
        }
    }

    public CameraAvermediaEbEhH264(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }



    /**
     * Returns null on any failure, and exceptions are logged rather than thrown. The finally block
     * closes the socket and raw stream and returns the borrowed temp name on every exit path,
     * early returns included.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmap = null;
        Socket socket = null;
        String strTempBmpFilename = null;
        OutputStream openRawOut = null;
        try {

            URL url = new URL(m_strUrlRoot);
            String strIp = url.getHost();
            int iPort = url.getPort();
            if (iPort < 0) { iPort = 80; }

            {
                socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream input = socket.getInputStream();
                OutputStream out = socket.getOutputStream();

                byte[] readBuf = ResourceUtils.getReadBuf();

                // send "NEW_AUTH_PROTOCOL" first; a device answering "OK-NEW_AUTH_PROTOCOL-0" supports the new auth method,
                // otherwise the old method is used.
                boolean bGotResponse = true;
                out.write("NEW_AUTH_PROTOCOL".getBytes());
                int iBytesRead = input.read(readBuf);
                // The expected reply "OK-NEW_AUTH_PROTOCOL-0" is exactly 22 bytes, so a shorter
                // reply, or one not starting with 'O', selects the old login form.
                if (iBytesRead < 22 || readBuf[0] != 'O') {
                    bGotResponse = false;
                }
                // The probe connection is discarded; its only effect is the value of bGotResponse,
                // and the real session uses the new socket opened next.
                CloseUtils.close(socket);

                socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                input = socket.getInputStream();
                out = socket.getOutputStream();

                int iCamInstance;

                // With an empty username or password, login is skipped and the frame request goes
                // straight out on the fresh connection.
                if (getUsername().length() > 0 && getPassword().length()>0) {

                    // base64 password without '=' padding
                    String strPwdBase64 = EncodingUtils.base64Encode(getPassword().getBytes());
                    // Strips trailing '=' padding, e.g. password "ab" encodes to "YWI=" and is
                    // sent as "YWI".
                    while (strPwdBase64.charAt(strPwdBase64.length()-1) == '=') {
                        strPwdBase64 = strPwdBase64.substring(0, strPwdBase64.length()-1);
                    }

                    if (bGotResponse) {
                        String strCmd = "GET_VIDEO_START " + getUsername() + " " + strPwdBase64 + " CLIENT_AUTH";
                        out.write(strCmd.getBytes());
                        iBytesRead = input.read(readBuf);

                        // A new-protocol reply under 14 bytes ends the attempt with null.
                        if (iBytesRead <  14) {
                            return null;
                        }
                        String strResponse = new String(readBuf, 0, iBytesRead);

                            String strCmdSendCode = "CLIENT_AUTH_SENDCODE ";
                            // Zeroing 48 bytes covers the 21-byte command text plus the 16 code
                            // bytes after it, so the 37 bytes written hold zeros after the text.
                            Arrays.fill(readBuf, 0, 16*3, (byte)0);
                            System.arraycopy(strCmdSendCode.getBytes(), 0, readBuf, 0, strCmdSendCode.length());

                            // command followed by a zeroed 16 byte code
                            out.write(readBuf, 0, 16+strCmdSendCode.length());
                            iBytesRead = input.read(readBuf);
                            // End of stream on the send-code reply ends the attempt with null.
                            if(iBytesRead < 0) {
                                return null;
                            }
                            if (readBuf[0] != 'O' && readBuf[1] != 'K') {
                                return null;
                            }
                        } else {
                        // Old login form: credentials end with a trailing space, and the reply is
                        // read through readIntoBuffer with a 128-byte limit.
                        String strCmd = "GET_VIDEO_START " + getUsername() + " " + strPwdBase64 + " ";
                        out.write(strCmd.getBytes());
                        if (ResourceUtils.readIntoBuffer(input, readBuf, 0, 128) < 0 || readBuf[0] != 'O'  && readBuf[1] != 'K') {
                            return null;
                        }
                    }
                }

                // The instance setting counts from 1 but the protocol counts from 0, so instance
                // "3" is requested as channel 2.
                iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
                String strCmd = "GET_FRAME " + iCamInstance + " 0 0 MP w=720 h=576";
                out.write(strCmd.getBytes());

                int iFrameHeaderLen = 16;
                int iFrameHeaderIndex = 0;
                // The 16-byte "MP" frame header is read first; a negative result from
                // readIntoBuffer aborts.
                if (ResourceUtils.readIntoBuffer(input, readBuf, 0, iFrameHeaderLen) < 0) {
                    return null;
                }
                if (readBuf[iFrameHeaderIndex+0] != 'M' && readBuf[iFrameHeaderIndex+1] != 'P') {
                    return null;
                }

                // frame length is in header bytes 3..7
                String strLenPlaneJpeg = new String(readBuf, 3, 8-3);

                // The header length includes the 16 header bytes, so a length field of "05000"
                // leaves 4984 bytes, and 4852 after the 132 skipped below.
                int iFrameContentLen = StringUtils.toint(strLenPlaneJpeg) - iFrameHeaderLen;
                if (iFrameContentLen < 0) {
                    return null;
                }

                // skip the extra header before the h.264 data
                int kZermediaH264Reduce = 132;
                input.skip(kZermediaH264Reduce);
                iFrameContentLen -= kZermediaH264Reduce;

                int iRead;

                // Both the .raw and .bmp paths derive from this borrowed base name, which finally
                // returns.
                strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
                String strRawFilepath = strTempBmpFilename + ".raw";
                openRawOut = new FileOutputStream(strRawFilepath);

                // Copies the payload chunk by chunk until the declared length is consumed; end of
                // stream first gives null.
                while (iFrameContentLen > 0) {
                    iRead = input.read(readBuf);
                    if (iRead < 0) {
                        return null;
                    }
                    openRawOut.write(readBuf, 0, iRead);
                    iFrameContentLen -= iRead;
                }
                // The raw file is closed before the native converter reads it, and the field is
                // nulled so finally does not close it again.
                CloseUtils.close(openRawOut); openRawOut = null;

                CloseUtils.close(socket); socket = null;

                String strBitmapFilepath = strTempBmpFilename + ".bmp";
                File fBitmap = new File(strBitmapFilepath);
                // Deleting any old .bmp means exists() below reflects only this conversion.
                fBitmap.delete();

                BitmapFactory.Options options =
                        WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

                // Conversion and decoding run while holding the WebCamUtils.class lock, so they
                // never overlap with other code that locks on that class.
                synchronized (WebCamUtils.class) {
                    NativeLib nativeLib = NativeLib.getNativeLib();
                    int iWorkspaceBytes = 0;
                    int iExtractRes = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iWorkspaceBytes);

                    // A Bitmap is decoded only when the converter returns 0 and the .bmp exists;
                    // otherwise bitmap stays null.
                    if (iExtractRes == 0  && fBitmap.exists()) {
                        bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
                    }
                }
            }

        } catch (Exception exc) {
            Log.d(TAG, "failed to get avermedia eb/eh h.264", exc);
        } finally {
            CloseUtils.close(socket);
            CloseUtils.close(openRawOut);
            if (strTempBmpFilename != null) {H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename); }
        }
        return bitmap;
    }



    /**
     * Writes the first 32 bytes of strCmd on a new connection, reads no reply, and logs and
     * swallows any error. strCmd must hold at least 32 bytes or the write throws and only the log
     * records it.
     */
    void sendCmd(String strCmd) {
        Socket socket = null;
        try {

            URL url = new URL(m_strUrlRoot);
            String strIp = url.getHost();
            int iPort = url.getPort();
            if (iPort < 0) { iPort = 80; }

            socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream input = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            int iBytesToDumpCmd = 32;
            // if this long then only send 32 char
            out.write(strCmd.getBytes(), 0, iBytesToDumpCmd);
            out.flush();


        } catch (Exception exc) {
            Log.d(TAG, "failed to command avermedia eb/eh: " + strCmd, exc);
        }
        finally {
            CloseUtils.close(socket);
        }
    }


    /**
     * Returns true once a command was handed to sendCmd, whatever the device did with it;
     * directions not listed return false.
     */
    @Override
    public boolean panKeyDown(PanDirection dir) {

        String strCmd = null;
        switch (dir) {
            // E.g. instance "1" with Left gives "PTZ_Left 1", which is 10 chars and becomes 42
            // after padding, of which sendCmd sends 32.
            case Left: strCmd = "PTZ_Left " + getCamInstance(); break;
            case Right: strCmd = "PTZ_Right " + getCamInstance(); break;
            case Up: strCmd = "PTZ_Up " + getCamInstance(); break;
            case Down: strCmd = "PTZ_Down " + getCamInstance(); break;
            default: break;
        }
        if (strCmd != null) {
            // pad so at least 32 bytes can be sent
            strCmd = strCmd + "                                ";
            sendCmd(strCmd);
            return true;
        }
        return false;
    }

    /**
     * Same flow as panKeyDown, for the two zoom directions; it returns true once the command is
     * sent.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {

        String strCmd = null;
        switch (dir) {
            case IN: strCmd = "PTZ_ZoomIn " + getCamInstance(); break;
            case OUT: strCmd = "PTZ_ZoomOut " + getCamInstance(); break;
            default: break;
        }
        if (strCmd != null) {
            // pad so at least 32 bytes can be sent
            strCmd = strCmd + "                                ";
            sendCmd(strCmd);
            return true;
        }
        return false;
    }

    /**
     * Delegates to the shared port check with fixed arguments.
     */
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        return canConnectPort(tcpProbeInfo, -1, true, false, true);
    }

}
