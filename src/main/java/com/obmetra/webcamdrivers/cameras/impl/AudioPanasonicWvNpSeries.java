/*
 * Carries two-way audio with a camera over one authenticated connection. After a 2xx status, run
 * decodes G.726 blocks framed by multipart boundaries into an AudioTrack. When the device has a
 * microphone, it also encodes 8000 Hz PCM from an AudioRecord to G.726 and writes it back on the
 * same connection's output stream. Microphone reads happen on every loop pass and stream reads on
 * every third. On stream end or an error everything is released, and the outer loop reconnects
 * while playback or recording is requested.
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
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class AudioPanasonicWvNpSeries extends AudioStub {
    final static String TAG = AudioPanasonicWvNpSeries.class.getPackage().getName();

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 4;

    String _strUrl;
    String _strUsername;
    String _strPassword;
    int _iSkipBytes;

    public AudioPanasonicWvNpSeries(String strUrl, String strUsername, String strPassword, int iSkipBytes) {
        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _iSkipBytes = iSkipBytes;
        _iPackingAlignment = 2;
    }

    int _iPackingAlignment;
    /**
     * Read each time a connection initialises its decoder, so a change applies to connections
     * opened afterwards; the constructor's default is 2.
     */
    public void setPackingAlignment(int iPackingAlignment) {
        _iPackingAlignment = iPackingAlignment;
    }

    /**
     * Mirrors whether the previous loop pass sent microphone audio: set on the first recording
     * pass, cleared on the first pass without it.
     */
    protected boolean _bIsCameraRecordOn;

    @Override
    public void run() {
        boolean bInitialPlayFailed = true;
        WebCamUtils.CreateSocketResponse conn = null;
        AudioTrack track = null;
        AudioRecord record = null;
        Thread currThread = Thread.currentThread();
        InputStream is;
        OutputStream os;

        do {
            try {
                conn = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
                is = conn.getInputStream();
                os = conn.getOutputStream();
                NativeLib nativeLib = null;
                int iStatusCode = conn.getStatusCode();
                // A status outside 200-299 reaches the break, which leaves the outer loop with
                // bInitialPlayFailed still set, so both failures are reported and no retry
                // happens.
                if (iStatusCode >= 200 && iStatusCode <= 299) {
                    int inbuflen = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, inbuflen, AudioTrack.MODE_STREAM);
                    track.play();

                    nativeLib = NativeLib.getNativeLib();

                    // The decoder takes the configurable packing alignment, while the encoder
                    // below is always initialised with 2.
                    NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS, 0, _iPackingAlignment);

                    int iSampleRate = 8000;
                    
                    int recMinSize = 0;
                    // Without a microphone feature, record stays null, so only playback runs.
                    if (SystemFeatureUtils.hasSystemFeatureUsingCache(android.content.pm.PackageManager.FEATURE_MICROPHONE)) {
                        recMinSize = AudioRecord.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                        // At least 1600 * 2 = 3200; this one size serves both record buffers, the
                        // AudioRecord and each read.
                        recMinSize = Math.max(recMinSize, 1600*2);

                        _record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
                        _record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize);

                        record = new AudioRecord (MediaRecorder.AudioSource.MIC,
                                iSampleRate,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                android.media.AudioFormat.ENCODING_PCM_16BIT,
                                recMinSize);

                        record.startRecording();
                        // A recorder that failed to initialise ends everything the same way as a
                        // bad status: no retry, and both failures are reported.
                        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                            break;
                        }
                    }

                    NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS, 0, 2);

                    bInitialPlayFailed = false;
                    // Post-decrement countdown: values 2 and 1 skip playback, while 0 reads a
                    // block and resets to 2. The first block is therefore read on the third pass
                    // and then on every third pass, while recording runs on every pass.
                    int iRecordToPlaybackRatio = 2; //record more freq than playback
                    Ptr<Integer> resultLength = ThreadLocalVariables.getPtrInteger();
                    while(!currThread.isInterrupted()) {
                        if (iRecordToPlaybackRatio-- == 0) {
                            iRecordToPlaybackRatio = 2;

                            // Returns the next boundary-delimited block, skipping _iSkipBytes, and
                            // stores its length in resultLength.
                            _playback_in_buf = AudioUtils.getNextBoundaryBlock(is, _iSkipBytes, resultLength, null);
                            int in_len = resultLength.get();
                            // End of stream ends this connection; the outer loop reconnects if
                            // audio is still wanted.
                            if (in_len <= 0) {
                                break;
                            }

                            if (in_len > 0 && _bIsPlaybackOn && !(_bIsRecordOn && !_bFullDuplex)) {
                                if (_playback_out_buf == null) {
                                    // Allocated once, from the first block, with room for two
                                    // samples per input byte at 4 bits each.
                                    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(in_len*2);
                                }
                                if (_bIsPlaybackOn) {
                                    int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, in_len);
                                    track.write(_playback_out_buf, 0, iSamples);
                                }
                            }
                        }

                        if (_bIsRecordOn && record != null) {
                            if (!_bIsCameraRecordOn) {
                                _bIsCameraRecordOn = true;
                            }
                            // Reads up to recMinSize samples, encodes them at 32000 bit/s and
                            // sends the bytes to the camera; an empty or failed read is only
                            // logged, and the loop goes on.
                            int iSamples = record.read(_record_in_buf, 0, recMinSize);
                            if (iSamples > 0) {
                                int iBytes = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSamples/*samples*/);
                                os.write(_record_out_buf, 0, iBytes);
                            }
                            else {
                                Log.e(TAG, "no audiorecord samples!");
                            }
                        }
                        else if (_bIsCameraRecordOn) {
                            _bIsCameraRecordOn = false;
                        }
                    }
                }
                else {
                    break;
                }
            }
            catch(Exception ex) {
                Log.e(TAG, "exception", ex);
            }
            finally{
                // Releases connection, track and recorder after every attempt, so a reconnect
                // builds fresh ones; stop and release errors are ignored.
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

                if (record != null) {
                    try{
                        record.stop();
                        record.release();
                    }
                    catch(Exception ex) {}
                    record = null;
                }
            }
        } while(!bInitialPlayFailed && (_bIsPlaybackOn  || _bIsRecordOn) &&  !currThread.isInterrupted());

        if (bInitialPlayFailed) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    byte[] _playback_in_buf;
    short[] _playback_out_buf;
    short[] _record_in_buf;
    byte[] _record_out_buf;
}
