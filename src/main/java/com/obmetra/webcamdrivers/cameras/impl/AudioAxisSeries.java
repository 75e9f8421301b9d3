/*
 * Streams two-way audio with a camera over HTTP on one worker thread that retries until stopped.
 * Playback does a GET, picks a decoder from the response Content-Type (G.711 μ-law, or G.726 at 32
 * or 24 kbit/s), decodes each full buffer read and writes it to an AudioTrack. Recording captures
 * microphone PCM, G.726-32 encodes it and writes it into one long-lived POST on a raw socket. The
 * base-class flags _bIsPlaybackOn, _bIsRecordOn and _bFullDuplex are read on every pass, so they
 * can be changed while the thread runs. Without full duplex, only one direction's connection is
 * open at a time.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;

public class AudioAxisSeries extends AudioStub{
    static final String TAG = AudioAxisSeries.class.getPackage().getName();
    /**
     * Codes for the Content-Type found on the playback response; UNKNOWN falls to the default
     * branch, which ends the attempt.
     */
    static final int MIME_TYPE_UNKNOWN = 0;
    static final int MIME_TYPE_BASIC = 1;
    static final int MIME_TYPE_32KADPCM = 2;
    static final int MIME_TYPE_G723 = 3;
    String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;
    /**
     * Decoded 16-bit PCM handed to the AudioTrack; the two playback buffers are sized when the
     * track is built.
     */
    short _playback_out_buf[];
    byte _playback_in_buf[];
		/**
		 * The microphone buffers: PCM in and G.726 bytes out, sized when the recorder is built.
		 */
		short _record_in_buf[];
		byte _record_out_buf[];

    public AudioAxisSeries(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword){
        _strUrlPlayback = strUrlPlayback;
        _strUrlRecord = strUrlRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }
    @Override
    public void run(){
        // Stays true until a playback format is set up or the record POST is sent. It decides both
        // whether a failed attempt is retried and which notifications are sent at the end.
        boolean bInitialPlayFailed = true;
        WebCamUtils.CreateSocketResponse playbackIn=null;
        InputStream playbackInput = null;
        AudioTrack track = null;
        Socket recordSocket = null;
        OutputStream recordOutputStream = null;
        AudioRecord record = null;

        Thread currThread = Thread.currentThread();
        // Each pass is one connection attempt; the finally block releases everything before the
        // next pass.
        while(true){
            try{
                NativeLib nativeLib = NativeLib.getNativeLib();
                int buffer_size = 0;
                int audioFormat = MIME_TYPE_UNKNOWN;
                ThreadLocalVariables.getPtrInteger();

                // stream until interrupted, a stream ends or setup fails
                streamLoop:
                while(true){
                    if (currThread.isInterrupted()) {
                        break streamLoop;
                    }

                    // playback runs unless recording is on without full duplex
                    if (!_bIsRecordOn || _bFullDuplex){
                        // without full duplex, the record connection is closed while playing back
                        if (recordSocket != null && !_bFullDuplex){
                            CloseUtils.close(recordOutputStream);
                            recordOutputStream = null;
                            CloseUtils.close(recordSocket);
                            recordSocket = null;
                        }

                        // The connection is opened only when none is open. It may be reopened
                        // inside the same attempt after a half-duplex recording phase closed it.
                        if (_bIsPlaybackOn && playbackIn == null) {
                            playbackIn = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                            playbackInput = playbackIn.getInputStream();

                            // determine what kind of mime type we have (format of data)
                            List<Header> responseHeaders = playbackIn.getResponseHeadersMap();
                            String strContentType = WebCamUtils.getHeaderValue(responseHeaders, "Content-Type");
                            if ("audio/basic".equalsIgnoreCase(strContentType) || "audio/PCMU".equalsIgnoreCase(strContentType)){
                                audioFormat = MIME_TYPE_BASIC;

                            }else if("audio/32KADPCM".equalsIgnoreCase(strContentType) || "audio/G726-32".equals(strContentType)){
                                audioFormat = MIME_TYPE_32KADPCM;

                            }else if("audio/G723".equalsIgnoreCase(strContentType) ||
                                "audio/G726-24".equals(strContentType) ||
                                "audio/24kadpcm".equalsIgnoreCase(strContentType)){
                                audioFormat = MIME_TYPE_G723;
                            }

                            // The track outlives a reopened connection within one attempt. In that
                            // case buffer_size, the buffers and the decoder state from the first
                            // setup are reused, and only audioFormat is taken from the new
                            // headers.
                            if (track == null){
                                switch(audioFormat){
                                    case MIME_TYPE_BASIC:{
                                        // μ-law carries one byte per sample, so the input and
                                        // output buffers both use this same count.
                                        buffer_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                            8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, buffer_size,
                                            AudioTrack.MODE_STREAM);
                                        track.play();
                                        // ulaw to linear
                                        _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(buffer_size);
                                        _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(buffer_size);
                                    }
                                    break;

                                    case MIME_TYPE_32KADPCM:{
                                        // 32 kbit/s
									    buffer_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                            8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, buffer_size,
                                            AudioTrack.MODE_STREAM);
                                        track.play();
                                        // round up to a multiple of 2
                                        buffer_size = (buffer_size + 1) / 2 * 2;
									    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(buffer_size);

                                        // input is half the output size
                                        buffer_size = buffer_size / 2;
									    _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(buffer_size);

									    // The decoder state is kept in a static field shared
									    // through NativeLib and is reinitialised for the 32 kbit/s
									    // rate.
									    NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);
                                    }
                                    break;

                                    case MIME_TYPE_G723:{
                                        buffer_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                            8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, buffer_size,
                                            AudioTrack.MODE_STREAM);
                                        track.play();

                                        // round up to a multiple of 8
                                        buffer_size = buffer_size + 7;
                                        buffer_size = buffer_size / 8 * 8;
									    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(buffer_size);

                                        // input is a third of the output size
                                        buffer_size = buffer_size / 3;
									    _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(buffer_size);

									    NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 24000, 0, 2);
                                    }
                                    break;

                                    default:
                                        // Leaving here skips the bInitialPlayFailed reset, so an
                                        // unsupported type on the first attempt ends the thread
                                        // with failure notifications.
                                        Log.e(TAG, new StringBuilder("audio format ").append(strContentType).append(" not supported yet.").toString());
                                        break streamLoop;
                                }
                            }
                            bInitialPlayFailed = false;
                        }

                        // read and play one full buffer
                        if (playbackIn != null) {
                            int iBytesRead = 0;
                            // A whole buffer is collected before decoding, because the decoders
                            // take a fixed block. End of stream or an interrupt ends the attempt,
                            // and the outer loop then reconnects.
                            while(iBytesRead < buffer_size){
                                int iBytes = ResourceUtils.readIntoBuffer(playbackInput, _playback_in_buf, iBytesRead, buffer_size - iBytesRead);
                                if (iBytes <= 0){ // EOF
                                    break streamLoop;
                                }
                                iBytesRead += iBytes;

                                if (currThread.isInterrupted()){
                                    break streamLoop;
                                }
                            }

                            switch(audioFormat){
                                case MIME_TYPE_BASIC:{
                                    // ulaw to linear
                                    nativeLib.g711_ulaw2linearBlock(_playback_in_buf, buffer_size, _playback_out_buf);
                                    track.write(_playback_out_buf, 0, buffer_size);
                                }
                                break;

                                case MIME_TYPE_32KADPCM:{
                                    // The write uses the sample count that g726_decode returns,
                                    // not the buffer length.
                                    int iDecoded = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, buffer_size);
								    track.write(_playback_out_buf, 0, iDecoded);
                                }
                                break;

                                case MIME_TYPE_G723:{
                                    int iDecoded = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, buffer_size);
								    track.write(_playback_out_buf, 0, iDecoded);
                                }
                                break;
                            }
                        }
                    }

                    if (_bIsRecordOn) {
                        // without full duplex, playback is closed while recording
                        if (!_bFullDuplex){
                            CloseUtils.close(playbackInput);
                            playbackInput = null;
                            WebCamUtils.close(playbackIn);
                            playbackIn = null;
                        }

                        // open the record connection once and keep posting to it
                        if (recordSocket == null) {
                            // Only the host, port and path of the record URL are used; any query
                            // string is dropped.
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

                            String strPath = urlObj.getPath();

                            recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bHttps, WebCamUtils.CONN_TIMEOUT, 15000);
                            recordOutputStream = recordSocket.getOutputStream();

                            StringBuilder bufRequest = new StringBuilder();
                            bufRequest.append(new StringBuilder("POST ").append(strPath).append(" HTTP/1.1\r\n").toString());
                            bufRequest.append("User-Agent: Audio client\r\n");
                            // A fixed, large body length is declared so that the encoded audio can
                            // follow as one open-ended request body on this socket. No response is
                            // read.
                            bufRequest.append("Content-Length: 9995999\r\n");
                            bufRequest.append("Connection: Keep-Alive\r\n");
                            bufRequest.append("Cache-Control: no-cache\r\n");
                            String strContentType;
                            // The body is G.726-32 either way; only the declared type name depends
                            // on the path.
                            if (strPath.contains("toserver.cgi"))
                                strContentType = "audio/32KADPCM";
                            else
                                strContentType = "audio/G726-32";
                            bufRequest.append(new StringBuilder("Content-Type: ").append(strContentType).append("\r\n").toString());

                            String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
                            if (strAuth != null){
                                bufRequest.append("Authorization: Basic ").append(strAuth).append("\r\n");
                            }
                            bufRequest.append("\r\n");

                            recordOutputStream.write(bufRequest.toString().getBytes());

                            // The recorder and encoder are created only once per attempt, even if
                            // the socket is later closed and reopened after a half-duplex playback
                            // phase.
                            if (record == null) {
                                int recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                _record_in_buf = AudioUtils.getRecordInputBuffer(recordBufferSize);
                                // The output buffer gets four times the recorder's byte count.
                                // Each 240-sample read encodes to far fewer bytes than that.
                                _record_out_buf = AudioUtils.getRecordOutputBuffer(recordBufferSize*4);
                                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
                                record.startRecording();
                                if (record.getState() != AudioRecord.STATE_INITIALIZED)
                                    break streamLoop;

                                // The encoder state, like the decoder's, sits in a static
                                // NativeLib field.
                                NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 32000, 0, 2);
                            }
                            bInitialPlayFailed = false;
                        }

                        // The read is capped at 240 samples per pass so that the loop returns
                        // often to check flags and interrupts.
                        int iSamples = record.read(_record_in_buf, 0, 240);
                        if (iSamples > 0) {
                            int iEncoded = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSamples);
						    // Any write failure throws, which ends the attempt through the catch
						    // and finally blocks.
						    recordOutputStream.write(_record_out_buf, 0, iEncoded);

                        } else
                            Log.e(TAG, "no audiorecord samples!");
                    }
                }
            }catch(Exception ex){
                // Any failure ends only the current attempt; whether to retry is decided after the
                // finally block.
                Log.e(TAG, "exception", ex);

            }finally{
                // close everything before the next attempt
                CloseUtils.close(playbackInput);
                playbackInput = null;

                WebCamUtils.close(playbackIn);
                playbackIn = null;

                // stop may throw if the track or recorder never started. That is ignored so that
                // release and the nulling still happen.
                if(track != null){
                    try{
                        track.stop();
                        track.release();
                    }catch(Exception ex2){}
                    track = null;
                }

                if (record != null){
                    try{
                        record.stop();
                        record.release();
                    }catch(Exception ex2){}
                    record = null;
                }

                CloseUtils.close(recordOutputStream);
                recordOutputStream = null;

                CloseUtils.close(recordSocket);
                recordSocket = null;
            }

            // The first attempt failed before anything was set up, so the thread gives up instead
            // of looping.
            if (bInitialPlayFailed){
                break;
            }

            // Otherwise the thread reconnects until both directions are switched off or it is
            // interrupted.
            if (!_bIsPlaybackOn && !_bIsRecordOn)
                break;

            if (currThread.isInterrupted())
                break;
        }

        // Both directions are notified together, whichever ones were actually active.
        if (bInitialPlayFailed){
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else{
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
}
