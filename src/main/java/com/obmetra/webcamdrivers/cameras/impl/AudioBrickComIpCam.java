/*
 * Adds a microphone uplink to an RTSP-based audio class. Samples are sent as G.711 μ-law in a
 * long-lived HTTP POST on a raw socket. The first recordSocketPlay call creates the AudioRecord
 * and opens and sends the request headers, and every call then sends one packet of up to 800
 * samples. recordSocketStop closes only the connection, while recordAudioDispose releases the
 * recorder. A call after a stop therefore reconnects but keeps the existing recorder.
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

public class AudioBrickComIpCam extends AudioRtspFfmpeg{
    static final String TAG = AudioBrickComIpCam.class.getPackage().getName();
    String _strUrlRecord;
    Socket _recordSocket=null;
    OutputStream _recordOutputStream=null;
    AudioRecord _record=null;
    short _record_in_buf[];
    byte _record_out_buf[];
    NativeLib _recordNativeLib;
    int _recMinSize;
    /**
     * The number of samples collected per call; μ-law yields the same number of bytes.
     */
    static final int PACKET_SIZE = 800;

    public AudioBrickComIpCam(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword){
        super(strUrlPlayback, strUsername, strPassword);

        _strUrlRecord = strUrlRecord;
    }

    // ---------------------------------
    // implemetnation methods
    // ---------------------------------
    @Override public boolean recordSocketPlay()throws Exception{
        if (_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();

        if (_recordSocket == null){
            if (_record == null){
                // buffer holds at least one packet
                _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The input buffer must hold a full packet, because reads fill it up to offset
                // PACKET_SIZE even when the platform minimum is smaller.
                _recMinSize = Math.max(PACKET_SIZE, _recMinSize);
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*4);
                _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                // The uninitialised recorder is released and false is returned, so a later call
                // can try to create it again.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED){
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }

            URL urlObj = new URL(_strUrlRecord);
            boolean bHttps = urlObj.getProtocol().startsWith("https");
            String strIp = urlObj.getHost();
            int iPort = urlObj.getPort();
            if (iPort < 0) {
                if (bHttps)
                    iPort = 443;
                else
                    iPort = 80;
            }

            // Unlike the path alone, the request target keeps the query string.
            String strQuery = urlObj.getQuery() != null ? '?' + urlObj.getQuery() : "";
            String strPath = new StringBuilder(urlObj.getPath()).append(strQuery).toString();

            _recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bHttps, WebCamUtils.CONN_TIMEOUT, 15000);
            _recordSocket.getInputStream();
            _recordOutputStream = _recordSocket.getOutputStream();

            StringBuilder bufRequest = new StringBuilder();
            bufRequest.append(new StringBuilder("POST ").append(strPath).append(" HTTP/1.1\r\n").toString());
            bufRequest.append("Content-Type: audio/basic\r\n");
            bufRequest.append("Cache-Control: no-cache\r\n");
            bufRequest.append("User-Agent: Mozilla/4.0 (compatible; )\r\n");
            bufRequest.append("Host: " + strIp + "\r\n");
            // The fixed body length lets samples be streamed into one request without closing it.
            bufRequest.append("Content-Length: 30000000\r\n");
            bufRequest.append("Connection: Keep-Alive\r\n");
            bufRequest.append("Cookie: ac:81:12:3a:39:9b=/; Brickcom_Volume=12\r\n");

            String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            if (strAuth != null){
                bufRequest.append("Authorization: Basic ").append(strAuth).append("\r\n");
            }
            bufRequest.append("\r\n");

            _recordOutputStream.write(bufRequest.toString().getBytes());
        }

        // keep reading until a full packet of samples is collected
        int iSamples = 0;
        while(true){
            int iSamplesNeeded = PACKET_SIZE - iSamples;
            // Each read fills the gap left by the previous ones. Zero-length reads simply loop,
            // while a negative error code stops the collection with what has been gathered.
            int iSamplesRead = _record.read(_record_in_buf, iSamples, iSamplesNeeded);
            if (iSamplesRead < 0){
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }else
                iSamples += iSamplesRead;

            if (iSamples >= PACKET_SIZE)
                break;

            // Collection ends early once both directions are switched off, so a stop is not
            // blocked waiting for a full packet.
            if (!_bIsPlaybackOn && !_bIsRecordOn)
                break;
        }
        if (iSamples > 0) {
            // Each 16-bit sample becomes one μ-law byte, so iSamples is also the byte count
            // written.
            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, iSamples, _record_out_buf);
            _recordOutputStream.write(_record_out_buf, 0, iSamples);
        }

        // The result is true even when no samples were collected; write failures throw instead.
        boolean bSucceeded = true;
        return bSucceeded;
    }
    @Override public void recordSocketStop(){
        // The fields are nulled so that the next recordSocketPlay reconnects and resends the
        // headers.
        if(_recordOutputStream != null || _recordSocket != null){
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream=null;
            CloseUtils.close(_recordSocket);
            _recordSocket=null;
        }
    }
    @Override public void recordAudioDispose(){
        // Stop failures are ignored so that release and the nulling still run, which lets a later
        // call build a new recorder.
        if (_record != null){
            try{
                _record.stop();
                _record.release();
            }catch(Exception ex2){}
            _record=null;
        }
    }
}
