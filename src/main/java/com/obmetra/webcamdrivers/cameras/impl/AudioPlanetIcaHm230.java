/*
 * Adds microphone upload on top of the inherited playback. recordSocketPlay lazily creates an
 * AudioRecord, a G.726 encoder and an HTTP POST connection, then sends one encoded packet of up to
 * 240 samples per call. recordSocketStop drops only the connection, so the next recordSocketPlay
 * reconnects and resends the request header. recordAudioDispose releases the recorder.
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

/**
 * Planet ICA-HM230 audio: playback through RTSP, recording as g726 32kbps
 * in packets of 240 samples at 8000hz, posted over http.
 */
public class AudioPlanetIcaHm230 extends AudioRtspFfmpeg {
    final static String TAG = AudioPlanetIcaHm230.class.getPackage().getName();

    /**
     * 240 samples at 8000 Hz is 30 ms of audio per packet.
     */
    static final int PACKET_SIZE = 240;

    String _strUrlRecord;

    public AudioPlanetIcaHm230(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
        super(strUrlPlayback, strUsername, strPassword);
        _strUrlRecord = strUrlRecord;
    }

    NativeLib _recordNativeLib;
    Socket _recordSocket = null;
    OutputStream _recordOutputStream = null;
    AudioRecord _record = null;
    int _recMinSize;
    short[] _record_in_buf;
    byte[] _record_out_buf;

    @Override
    public boolean recordSocketPlay() throws Exception {
        if (_recordNativeLib == null) {
            _recordNativeLib = NativeLib.getNativeLib();
        }
        if (_recordSocket == null) {
            int iSampleRate = 8000;
            
            if (_record == null) {
                _recMinSize = AudioRecord.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                // Recorder and buffers hold at least one whole packet even when the platform
                // minimum is smaller.
                _recMinSize = Math.max(PACKET_SIZE, _recMinSize);

                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

                _record = new AudioRecord (MediaRecorder.AudioSource.MIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                // State is checked before recording starts; on failure the recorder is released,
                // false is returned and no connection is opened.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();

                // Encoder state sits in NativeLib's static field, shared by all its users; this
                // class reinitialises it only when it creates a new recorder.
                NativeLib._g726EncoderState = _recordNativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
            }

            URL url = new URL(_strUrlRecord);
            boolean bSsl = url.getProtocol().startsWith("https");
            String strIp = url.getHost();
            int iPort = url.getPort();
            if (iPort < 0) {
                if (bSsl) iPort = 443;
                else iPort = 80;
            }
            String strPath = url.getPath() + ((url.getQuery() != null)?"?" + url.getQuery():"");

            _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
            _recordOutputStream = _recordSocket.getOutputStream();

            StringBuilder str = new StringBuilder();
            str.append("POST " + strPath + " HTTP/1.1\r\n");
            str.append("User-Agent: Audio client\r\n");
            // The body is an open-ended audio stream, so a fixed large length is declared in place
            // of a real one.
            str.append("Content-Length: 9995999\r\n");
            str.append("Connection: Keep-Alive\r\n");
            str.append("Cache-Control: no-cache\r\n");
            // Paths containing toserver.cgi get audio/32KADPCM; any other path gets audio/G726-32.
            str.append("Content-Type: " + (strPath.contains("toserver.cgi")?"audio/32KADPCM":"audio/G726-32") + "\r\n");
            String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            if (encoding != null) {
                str.append("Authorization: Basic ").append(encoding).append("\r\n");
            }
            // The blank line ends the headers; everything written afterwards is encoded audio.
            str.append("\r\n");
            _recordOutputStream.write(str.toString().getBytes());
        }

        int iSamples=0;

        do {
            // Asks only for the rest of the packet: if the first read returns 160 samples, the
            // next asks for 80.
            int iRead = PACKET_SIZE-iSamples;
            iRead = _record.read(_record_in_buf, iSamples, iRead);
            // A negative read stops filling; samples already read are still encoded and sent.
            if (iRead < 0) {
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }
            iSamples+=iRead;
        } while(iSamples < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn)); //fill a whole packet unless stopped
 
        if (iSamples > 0) {
            int iBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSamples);
            _recordOutputStream.write(_record_out_buf, 0, iBytes);
        }
        return true;
    }

    @Override
    public void recordSocketStop() {
        // Nulls both fields so the next recordSocketPlay opens a new connection; the recorder and
        // encoder state are kept.
        if ( _recordOutputStream != null || _recordSocket != null) {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream = null;
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }
    }

    @Override
    public void recordAudioDispose() {
        if (_record != null){
            try{
                _record.stop();
                _record.release();
            }
            catch(Exception ex) {}
            _record = null;
        }
    }
}
