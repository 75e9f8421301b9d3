/*
 * Drives a networked camera over a custom binary TCP protocol. getBitmap connects lazily: it logs
 * in on a control socket, opens video and audio data sockets on the same port, then logs in on a
 * second control socket on the next port, and only after that reads MJPEG frames. On each frame
 * read, audio bytes waiting on the audio socket are drained into the audio stub that createAudio
 * made, or discarded if there is none. Pan, zoom, preset, relay and extra-button calls patch fixed
 * byte templates and write them to the first control socket, so they return false until getBitmap
 * has connected. lostFocus closes every socket and clears the shared state, and getBitmap calls it
 * whenever no frame comes back, so the next call starts from scratch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Its socket and stream fields are shared between the frame reader and the command methods, which
 * only ever write to the first control socket.
 */
public class Camera1KingH361 extends CameraInterface.Stub {
    final static String TAG = Camera1KingH361.class.getSimpleName();

    public final static String CAMERA_1KING_H361 = "1King H361";
    public final static String CAMERA_3RDEYE_NC6200 = "3rd Eye NC6200";

    /**
     * Capability value handed to the provider base class.
     */
    final static int CAPABILITIES = 4877;


    /**
     * Describes how the camera is reached: a custom port, labelled and defaulted here.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }

        public String getComment() {
            // Built from getPortLabel and getDefaultPort, so the text follows DEFAULT_PORT if that
            // changes.
            return "Must use MJPEG coding in camera settings for stream 1. Default "+getPortLabel()+" is "+getDefaultPort()+". Will not work if also logged in using active-x browser.";
        }

        @Override
        public String getPortLabel() {
            return "Data Transfer Port";
        }

        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }


    public Camera1KingH361(CameraProviderInterface drvProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(drvProvider, strUrlRoot, strUsername, strPassword);
    }


    /**
     * Used when the URL has no port, by the provider and by canConnect; the second control socket
     * uses this plus one, 3001 by default.
     */
    final static int DEFAULT_PORT = 3000;
    /**
     * Passed to readBitmapFromInputStream as the frame delimiter for the video stream.
     */
    final static byte[] END_MARKER = "MJPG".getBytes();
    /**
     * Template for the first login: getBitmap copies it into the shared buffer, writes the
     * username at offset 48 and the password at offset 68, then sends exactly this array's length.
     */
    final static byte[] CONTROL_LOGIN_BLOCK = new byte[]{
            0x78, (byte) 0xb6, 0x3a, 0x12, // 0,1,2,3
            0x76, 0x69, 0x64, 0x65, 0x6f, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x00, 0x00, 0x00, 0x00, // label

            0x14, (byte) 0xfb, 0x07, 0x08, (byte) 0x96, (byte) 0xff, 0x3e, 0x72, 0x01, 0x00, 0x7c, 0x2b, 0x1a, 0x12, (byte) 0xb8, 0x0b,
            0x00, 0x00, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x21, (byte) 0xd3, 0x6c, (byte) 0x87,

            // username
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x73, 0x65, 0x03, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,

            // password
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xfc, (byte) 0xfa, 0x07, 0x08,
            0x45, (byte) 0x9d, 0x73, 0x76, 0x00, 0x00, (byte) 0x80, 0x00
    };

    /**
     * Sent unchanged to open the video data connection; it is 48 bytes and differs from
     * AUDIO_WELCOME_BLOCK only at offsets 30, 31 and 44 (1 here, 2 there).
     */
    final static byte[] VIDEO_WELCOME_BLOCK =
                    new byte[]{0x78, (byte) 0xb6, 0x3a, 0x12,
                    (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    0x3f, 0x42, 0x58, 0x76,
                    (byte) 0xd7, (byte) 0xab, (byte) 0xa8, 0x07,
                    0x08, 0x08, 0x00, 0x00,

                    (byte) 0xff, (byte) 0xff, 0x00, 0x00,
                    0x01, 0x10, 0x00, 0x00,
                    0x02, 0x00, 0x07, 0x08,
                    0x04, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,

                    0x08, 0x00, 0x00, 0x00,
                    0x21, (byte) 0xd3, 0x6c, (byte) 0x87,
                    0x4a, 0x00, 0x00, 0x00,
                    0x01, 0x00, 0x00, 0x00
    };

    /**
     * Sent unchanged on the second data socket; the bytes that arrive there afterwards are fed to
     * the audio stub.
     */
    final static byte[] AUDIO_WELCOME_BLOCK =
            new byte[]{0x78, (byte) 0xb6, 0x3a, 0x12,
                    (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    0x3f, 0x42, 0x58, 0x76,
                    (byte) 0xd7, (byte) 0xab, (byte) 0xa8, 0x07,
                    0x08, 0x08, 0x00, 0x00,

                    (byte) 0xff, (byte) 0xff, 0x00, 0x00,
                    0x01, 0x10, 0x00, 0x00,
                    0x02, 0x00, 0x00, 0x00,
                    0x04, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00,

                    0x08, 0x00, 0x00, 0x00,
                    0x21, (byte) 0xd3, 0x6c, (byte) 0x87,
                    0x4a, 0x00, 0x00, 0x00,
                    0x02, 0x00, 0x00, 0x00
            };



    /**
     * Template for the login on port plus one: the password is written at offsets 20 and 48 and
     * the username at offset 28.
     */
    final static byte[] CONTROL2_LOGIN_BLOCK = new byte[]{
            0x78, (byte) 0xb6, 0x3a, 0x12, // 0,1,2,3
            0x76, 0x69, 0x64, 0x65, 0x6f, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72, 0x00, 0x00, 0x00, 0x00, // label

            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, (byte)0x80, 0x00,
            0x78, (byte) 0xb6, 0x3a, 0x12,
            0x76, 0x69, 0x64, 0x65, // label

            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,

            0x14, (byte) 0xfb, 0x07, 0x08,
            (byte) 0x96, (byte) 0xff, 0x3e, 0x72,
            0x78, 0x00, 0x01, 0x00,
            0x1a, 0x12, (byte) 0xb8, 0x0b,

            0x00, 0x00, 0x00, 0x00,
            0x10, 0x00, 0x00, 0x00,
            0x21, (byte) 0xd3, 0x6c, (byte) 0x87,
            0x03, 0x00, 0x00, 0x00,

            0x01, 0x00, 0x00, 0x00,
            0x4a, 0x00, 0x00, 0x00,
            (byte) 0xb8, 0x0b, (byte) 0xb8, 0x0b
    };


    /**
     * 48-byte PTZ template; sendPtzCommand overwrites byte 30 with the command and byte 32 with
     * the parameter, so the values stored there are replaced on every send.
     */
    final static byte[] CONTROL_PTZ = new byte[]{
            0x78, (byte) 0xb6, 0x3a, 0x12, // 0,1,2,3
            (byte) 0xe8, 0x05, 0x00, 0x00,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x00, 0x00, 0x00, 0x00,

            (byte) 0xe8, 0x73, (byte) 0x93, 0x0b,
            0x50, (byte) 0x99, (byte) 0x9a, 0x05,
            0x48, 0x11, (byte) 0xf1, 0x76,
            0x06, 0x00, 0x01, 0x00, // byte 30 = command
            0x05, 0x00, 0x00, 0x00, // byte 32 = parameter
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,

            0x21, (byte) 0xd3, 0x6c, (byte) 0x87
    };

    /**
     * 48-byte relay template; setRelay overwrites byte 30 with 1 for on or 0 for off.
     */
    final static byte[] CONTROL_RELAY = new byte[]{
            0x78, (byte) 0xb6, 0x3a, 0x12, // 0,1,2,3
            (byte) 0xe8, 0x71, (byte) 0x93, 0x0b,
            (byte) 0xb8, 0x14, 0x3a, 0x08,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x00, 0x00, 0x00, 0x00,
            (byte) 0xe8, 0x71, (byte) 0x93, 0x0b,

            0x00, 0x00, 0x00, 0x00,
            0x08, 0x00, 0x01, 0x00, // byte 30 = relay on/off
            (byte) 0xfc, (byte) 0x9a, (byte) 0x9a, 0x05,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x21, (byte) 0xd3, 0x6c, (byte) 0x87
    };


    /**
     * Video stream of _sData; getBitmap makes sure it supports mark, wrapping it in a
     * BufferedInputStream of READBUF_SIZE when needed.
     */
    InputStream isData;
    OutputStream osData;

    /**
     * A non-null _sControl marks a session as started; it is set before login is checked, and a
     * failed login leads to lostFocus closing it again.
     */
    Socket _sControl;
    Socket _sControl2;
    Socket _sData;
    Socket _sData2;

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap out = null;
        try {


            // Each handshake step that fails returns null, and the finally block's lostFocus
            // closes whatever sockets were already opened.
            if (_sControl == null) {
                URL url = new URL(m_strUrlRoot);
                String strIp = url.getHost();
                int iPort = url.getPort();
                if (iPort < 0)
                    iPort = DEFAULT_PORT;

                _sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                InputStream isControl = _sControl.getInputStream();
                OutputStream osControl = _sControl.getOutputStream();

                // One shared buffer both builds each request and receives each reply, so a reply
                // overwrites the request that was just sent.
                byte[] buf = ResourceUtils.getReadBuf();
                System.arraycopy(CONTROL_LOGIN_BLOCK, 0, buf, 0, CONTROL_LOGIN_BLOCK.length);
                byte[] name = getUsername().getBytes();
                System.arraycopy(name, 0, buf, 48, name.length);
                byte[] password = getPassword().getBytes();
                System.arraycopy(password, 0, buf, 68, password.length);
                osControl.write(buf, 0, CONTROL_LOGIN_BLOCK.length);
                int nRead = isControl.read(buf);
                // The login is accepted only if the reply has at least 56 bytes, starts with the
                // same two header bytes as the templates, and has a non-zero byte 40.
                if (nRead >= 56 && buf[0] == 0x78 && buf[1] == (byte)0xb6 && buf[40] != 0)
                {
                    _sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    isData = _sData.getInputStream();
                    // Only streams that can't mark are wrapped; a stream that already supports
                    // mark is used directly.
                    if (!isData.markSupported())
                        isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);

                    osData = _sData.getOutputStream();
                    osData.write(VIDEO_WELCOME_BLOCK);
                    nRead = isData.read(buf);
                    // The video welcome reply must have at least 48 bytes and the 0x78, 0xb6
                    // header, or the connection is given up.
                    if (nRead >= 48 && buf[0] == 0x78 && buf[1] == (byte)0xb6) {
                        _sData2 = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream isData2 = _sData2.getInputStream();
                        OutputStream osData2 = _sData2.getOutputStream();
                        osData2.write(AUDIO_WELCOME_BLOCK);
                        nRead = isData2.read(buf);
                        if (nRead >= 48 && buf[0] == 0x78 && buf[1] == (byte)0xb6) {
                            // The second control login goes to the next port, for example 3001
                            // when the data port is 3000.
                            _sControl2 = WebCamUtils.createSocketAndConnect(strIp, iPort + 1, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                            Socket sControl2 = new Socket();
                            InputStream isControl2 = _sControl2.getInputStream();
                            OutputStream osControl2 = _sControl2.getOutputStream();

                            System.arraycopy(CONTROL2_LOGIN_BLOCK, 0, buf, 0, CONTROL2_LOGIN_BLOCK.length);
                            name = getUsername().getBytes();
                            // The name goes in at offset 28 before the password is copied to
                            // offsets 20 and 48.
                            System.arraycopy(name, 0, buf, 20 + 8, name.length);
                            password = getPassword().getBytes();
                            System.arraycopy(password, 0, buf, 20, password.length);
                            System.arraycopy(password, 0, buf, 20 + 8 + 20, password.length);
                            osControl2.write(buf, 0, CONTROL2_LOGIN_BLOCK.length);
                            nRead = isControl2.read(buf);
                            // Only end of stream counts as failure here; the contents of the reply
                            // are not checked.
                            if (nRead < 0) {
                                lostFocus();
                                return null;
                            }
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            
            // _sData is non-null only after every handshake step has passed, so frames are read
            // only from a fully set-up session.
            if (_sData != null) {
                // The scale-down factor depends on whether the view is visible and is passed to
                // the frame reader.
                int iScaleDown = getScaleState().getScaleDown(bIsVisible);
                out = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, -1);

                // Audio is read only when more than 512 bytes are waiting, so a whole block can be
                // taken without blocking; draining it on every frame keeps audio data from piling
                // up on that socket.
                if (_sData2 != null && _sData2.getInputStream().available() > 512) {
                    if (_lastAudioStub == null) {
                        // With no audio stub, one 512-byte block is thrown away to keep up with
                        // the stream.
                        ResourceUtils.skipBytes(_sData2.getInputStream(), 512);
                    } else {
                        // With a stub, 32 bytes are skipped and 480 are read, so 512 bytes are
                        // used up in total, the same as the branch that discards.
                        ResourceUtils.skipBytes(_sData2.getInputStream(), 32);
                        byte[] abBuf = _lastAudioStub.getPlaybackInBuf();
                        int nRead = ResourceUtils.readIntoBuffer(_sData2.getInputStream(), abBuf, 0, 480);
                        // A short read is dropped rather than played as a partial block.
                        if (nRead == 480) {
                            _lastAudioStub.addPlaybackBlock(abBuf, 0, 480);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; out stays null, so the finally block tears the session down.
            Log.d(TAG, "failed to get h361 mjpeg", e);
        } finally {
            // Every call that yields no frame, early returns included, resets the connection so
            // the next call reconnects.
            if (out == null)
                lostFocus();
        }

        return out;
    }

    /**
     * Closes the streams, then all four sockets, and nulls each one so getBitmap's null check
     * starts a fresh handshake; dropping the audio stub stops audio feeding until createAudio runs
     * again.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(isData);
        CloseUtils.close(osData);
        CloseUtils.close(_sData);
        _sData = null;
        CloseUtils.close(_sData2);
        _sData2 = null;
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sControl2);
        _sControl2 = null;
        _lastAudioStub = null;
    }


    /**
     * Returns false when there is no session; true means only that the write did not throw, since
     * no reply is read.
     */
    boolean sendPtzCommand(byte bCmd, byte bInc) {
        boolean bRet = false;
        if (_sControl != null) {
            byte[] buf = ResourceUtils.getReadBuf();
            System.arraycopy(CONTROL_PTZ, 0, buf, 0, CONTROL_PTZ.length);
            buf[30] = bCmd;
            buf[32] = bInc;

            try {
                _sControl.getOutputStream().write(buf, 0, CONTROL_PTZ.length);
                bRet = true;
            } catch (Exception e) {}


        }

        return bRet;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // The preset number is cast to a byte, so values above 127 wrap, for example 200 becomes
        // -56.
        return sendPtzCommand((byte) 0x0a, (byte) iPreset);
    }


    @Override
    public boolean panKeyDown(PanDirection pan) {
        // A direction outside the four cases sends 0x00, the same code as Left.
        byte bCmd = 0;
        switch (pan) {
            case Left:
                bCmd = 0x00;
                break;
            case Right:
                bCmd = 0x01;
                break;
            case Up:
                bCmd = 0x02;
                break;
            case Down:
                bCmd = 0x03;
                break;
        }

        // downCmdStart and downCmdEnd bracket the send, and the send's result is passed to
        // downCmdEnd.
        downCmdStart();
        boolean bRet = sendPtzCommand(bCmd, (byte) 5);
        downCmdEnd(bRet);
        return bRet;
    }



    @Override
    public boolean panKeyUp(PanDirection pan) {
        // Each stop code is its start code plus 0x0e: Left 0x00 becomes 0x0e, and Down 0x03
        // becomes 0x11.
        byte bCmd = 0;
        switch (pan) {
            case Left:
                bCmd = 0x0e;
                break;
            case Right:
                bCmd = 0x0f;
                break;
            case Up:
                bCmd = 0x10;
                break;
            case Down:
                bCmd = 0x11;
                break;
        }

        // upCmdStart(200) runs before the stop command is written.
        upCmdStart(200);
        return sendPtzCommand(bCmd, (byte) 5);
    }




    @Override
    public boolean zoomKeyDown(ZOOM dir) {
        // Zoom follows the same rule as panning: IN 0x09 stops with 0x17, and OUT 0x08 stops with
        // 0x16.
        byte bCmd = 0;
        switch (dir) {
            case IN:
                bCmd = 0x09;
                break;
            case OUT:
                bCmd = 0x08;
                break;
        }

        downCmdStart();
        boolean bRet = sendPtzCommand(bCmd, (byte) 5);
        downCmdEnd(bRet);
        return bRet;
    }


    @Override
    public boolean zoomKeyUp(ZOOM dir) {
        byte bCmd = 0;
        switch (dir) {
            case IN:
                bCmd = 0x17;
                break;
            case OUT:
                bCmd = 0x16;
                break;
        }

        upCmdStart(200);
        return sendPtzCommand(bCmd, (byte) 5);
    }


    @Override
    public boolean setRelay(int iRelay, boolean bOn) {
        boolean bRet = false;
        if (_sControl != null) {
            byte[] buf = ResourceUtils.getReadBuf();
            System.arraycopy(CONTROL_RELAY, 0, buf, 0, CONTROL_RELAY.length);
            // iRelay does not reach the packet; only the on/off state at byte 30 changes.
            buf[30] = bOn ? (byte) 1 : (byte) 0;

            try {
                _sControl.getOutputStream().write(buf, 0, CONTROL_RELAY.length);
                bRet = true;
            } catch (Exception e) {}

        }

        return bRet;
    }


    /**
     * Set by createAudio and read by getBitmap on each frame; a new createAudio call replaces it,
     * and lostFocus clears it.
     */
    AudioPushBlocks _lastAudioStub;
    @Override
    public AudioStub createAudio() {
        // G711 audio stub with a parameter of 512; getBitmap adds 480-byte blocks to it through
        // its playback buffer.
        _lastAudioStub = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
        return _lastAudioStub;
    }

    /**
     * Two extra buttons are offered, and extraButtonKeyDown maps each one to a PTZ command.
     */
    final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP};
    

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iDex) {
        // The lookup by index is delegated to ExtraButtons, using this class's two labels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iDex);
    }


    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        boolean bRet = false;
        // PATROL and STOP both send parameter 0; any other label returns false without sending
        // anything.
        switch (extra) {
            case PATROL:
                bRet = sendPtzCommand((byte) 0x0C, (byte) 0x00);
                break;
            case STOP:
                bRet = sendPtzCommand((byte) 0x20, (byte) 0x00);
                break;
        }

        return bRet;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // The probe checks DEFAULT_PORT, the same port the provider reports.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

}
