/*
 * Plays a camera's audio stream on the device. run opens an authenticated connection, reads raw
 * bytes and decodes them as G.726 at 8000 Hz into 16-bit mono PCM through the native library, then
 * writes the samples to an AudioTrack. When a read ends or throws, the connection and track are
 * released. The outer loop then reconnects while playback or recording is requested and the thread
 * is not interrupted. There is no microphone path, so a record request is only reported as failed.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioPanasonicBlSeries extends AudioStub {
    final static String TAG = AudioPanasonicBlSeries.class.getPackage().getName();

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 4;

    String _strUrl;
    String _strUsername;
    String _strPassword;

    public AudioPanasonicBlSeries(String strUrl, String strUsername, String strPassword) {
        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    byte[] _playback_in_buf;
    short[] _playback_out_buf;
    @Override
    public void run() {
        boolean bInitialPlayFailed = true;
        WebCamUtils.CreateSocketResponse conn = null;
        AudioTrack track = null;
        Thread currThread = Thread.currentThread();
        InputStream is;

        do {
            try {
                conn = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                is = conn.getInputStream();
                conn.getOutputStream();

                int inbuflen = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, inbuflen, AudioTrack.MODE_STREAM);
                track.play();

                // each source byte holds several g726 samples
                int iSamplesPerSourceByte = (8 / SOURCE_DEC_BITS);
                // Rounds the track's minimum buffer size up to whole bytes' worth of samples: with
                // 8 / 4 = 2 samples per byte, 641 becomes (1 + 641) / 2 * 2 = 642, giving a
                // 642-sized output buffer and a 321-byte input buffer.
                inbuflen = (iSamplesPerSourceByte-1+inbuflen)/iSamplesPerSourceByte * iSamplesPerSourceByte;
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(inbuflen);
                inbuflen = inbuflen / iSamplesPerSourceByte;
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(inbuflen);

                NativeLib nativeLib = NativeLib.getNativeLib();

                // The decoder state lives in NativeLib's static field and is reinitialised for
                // every connection at 8000 * 4 = 32000 bit/s.
                NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS, 0, 2);

                // Cleared only once connection, track and decoder are ready; if the first attempt
                // throws, the flag stays set, the outer loop does not retry and both failures are
                // reported.
                bInitialPlayFailed = false;
                while(!currThread.isInterrupted()) {
                    int in_len = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, inbuflen);
                    // End of stream or an empty read ends this connection; the outer loop
                    // reconnects if audio is still wanted.
                    if (in_len <= 0) {
                        break;
                    }
                    // Bytes are always read to drain the stream, but they are decoded and played
                    // only when playback is on and the camera is not recording in half-duplex.
                    if (in_len > 0 && _bIsPlaybackOn && !(_bIsRecordOn && !_bFullDuplex)) {
                        int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, in_len);
                        track.write(_playback_out_buf, 0, iSamples);
                    }
                    // Reported on every read pass while a record request stays on.
                    if (_bIsRecordOn) {
                        notifyRecordFailed();
                    }
                }
            }
            catch(Exception ex) {
                Log.e(TAG, "exception", ex);
            }
            finally{
                // Releases connection and track after every attempt, so each reconnect builds
                // fresh ones; errors while stopping the track are ignored.
                WebCamUtils.close(conn);
                conn = null;
                if (track != null) {
                    try{
                        track.stop();
                        track.release();
                    }
                    catch(Exception ex) {}
                    track = null;
                }
            }
        } while(!bInitialPlayFailed && (_bIsPlaybackOn  || _bIsRecordOn) &&  !currThread.isInterrupted());

        if (bInitialPlayFailed) {
            notifyPlaybackFailed();
        }
        else {
            notifyPlaybackStopped();
        }
        
        if (bInitialPlayFailed) {
            notifyRecordFailed();
        }
        else {
            notifyRecordStopped();
        }
    }
}
