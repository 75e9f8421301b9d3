/*
 * Adds microphone upload to a camera whose playback comes from AudioRtspFfmpeg. recordSocketPlay
 * lazily opens the recorder and a raw HTTP POST connection, then sends one packet of raw 16-bit
 * PCM per call. recordSocketStop drops only the connection and recordAudioDispose releases the
 * microphone, so a reconnect reuses the recorder that is already running.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioMeritLilin extends AudioRtspFfmpeg {

    static final String TAG = AudioMeritLilin.class.getPackage().getName();
    String _strUrlRecord;
    Socket _recordSocket = null;
    OutputStream _recordOutputStream = null;
    AudioRecord _record = null;
    NativeLib _recordNativeLib;
    /**
     * Bytes sent per call: 1448 bytes of 16-bit mono PCM is 724 samples, about 90 ms at 8000 Hz.
     */
    static final int PACKET_SIZE = 1448;
    byte[] _record_out_buf;

    public AudioMeritLilin(String strUrlPlayback, String strUrlRecord,
            String strUsername, String strPassword) {
        super(strUrlPlayback, strUsername, strPassword);
        _strUrlRecord = strUrlRecord;
    }

    /**
     * Returns false only when the recorder fails to initialise; socket and write errors propagate
     * as exceptions, and each call blocks until a full packet is captured or both directions are
     * off.
     */
    @Override
    public boolean recordSocketPlay() throws Exception {
        if (_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();

        if (_recordSocket == null) {
            if (_record == null) {
                int bufferSize = AudioRecord.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Both the recorder buffer and the output buffer request are at least PACKET_SIZE,
                // so one packet fits.
                bufferSize = Math.max(PACKET_SIZE, bufferSize);
                _record_out_buf = AudioUtils
                        .getRecordOutputBuffer(bufferSize);

                _record = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // A failed recorder is released and cleared so the next call tries again from
                // scratch.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }

            URL u = new URL(_strUrlRecord);
            boolean bSsl = u.getProtocol().startsWith("https");
            String strIp = u.getHost();
            int iPort = u.getPort();
            if (iPort < 0)
                iPort = (bSsl) ? 443 : 80;
            String strArgs = (u.getQuery() != null) ? "?"
                    + u.getQuery() : "";
            String strPage = u.getPath() + strArgs;

            // open socket and connect
            _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl,
                    WebCamUtils.CONN_TIMEOUT, 15000);

            // grab input and outputstreams for reading and writing
            _recordSocket.getInputStream();
            _recordOutputStream = _recordSocket.getOutputStream();

            StringBuilder sb = new StringBuilder();
            // The request carries no Content-Length, the Host header has no port, and the PCM
            // bytes written after it form the body for as long as the socket lives.
            sb.append("POST " + strPage + " HTTP/1.1\r\n");
            sb.append("Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, " +
                    "application/x-ms-application, application/x-ms-xbap, " +
                    "application/vnd.ms-xpsdocument, application/xaml+xml, " +
                    "application/x-shockwave-flash, */*\r\n");
            sb.append("Accept-Language: zh-tw\r\n");
            sb.append("User-Agent: Mozilla/4.0 " +
                    "(compatible; MSIE 7.0; Windows NT 5.1; " +
                    "Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; " +
                    ".NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)\r\n");
            sb.append("Accept-Encoding: gzip, deflate\r\n");
            sb.append("Host: " + strIp + "\r\n");
            sb.append("Connection: Keep-Alive\r\n");
            sb.append("Cookie: LANG=0\r\n");
            String strAuth = WebCamUtils.getBasicAuthString(_strUsername,
                    _strPassword);
            if (strAuth != null) {
                sb.append("Authorization: Basic ");
                sb.append(strAuth);
                sb.append("\r\n");
            }
            sb.append("\r\n");

            // send the request
            _recordOutputStream.write(sb.toString().getBytes());
        }

        int iSampleBytes = 0;

        // AudioRecord.read into a byte array counts bytes, so this gathers PACKET_SIZE bytes; a
        // negative read leaves the loop and whatever was gathered is still sent.
        do {
            int iAmountNeeded = PACKET_SIZE - iSampleBytes;
            int nread = _record.read(_record_out_buf,
                    iSampleBytes, iAmountNeeded);
            if (nread < 0) {
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }
            iSampleBytes += nread;
        } while ((iSampleBytes < PACKET_SIZE)
                && (_bIsPlaybackOn || _bIsRecordOn));

        if (iSampleBytes > 0)
            _recordOutputStream.write(_record_out_buf, 0, iSampleBytes);

        return true;
    }

    @Override
    public void recordSocketStop() {
        // _record keeps running, so the next recordSocketPlay reconnects without restarting the
        // microphone.
        if ((_recordOutputStream != null) || (_recordSocket != null)) {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream = null;

            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }

    }

    @Override
    public void recordAudioDispose() {
        // Errors from stop or release are ignored; _record is cleared either way, so a later
        // recordSocketPlay builds a new recorder.
        if (_record != null) {
            try {
                _record.stop();
                _record.release();
            } catch (Exception e) {
            }
            _record = null;
        }
    }

}
