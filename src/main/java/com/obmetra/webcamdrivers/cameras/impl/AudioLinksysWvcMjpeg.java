/*
 * Pulls a camera's HTTP stream on a worker thread, plays the audio blocks in it through an
 * AudioTrack and, while recording is on, sends microphone audio back over a separate HTTP POST
 * connection. run() reconnects in an outer loop. Each pass pulls blocks through
 * readNextAudioBlock, which finds the MJPG marker and reads a length, then either returns an audio
 * block or stores an image for getBitmap. The byte count of each audio block picks the decoder.
 * The reader thread and getBitmap callers share _lastBitmapBuf, _bufImage and _bInGetBitmap, and
 * hand images over through this object's monitor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AudioLinksysWvcMjpeg extends AudioStub {

    static final String TAG = AudioLinksysWvcMjpeg.class.getPackage().getName();
    /**
     * Used only for the track's minimum buffer size; the AudioTrack itself is built with a literal
     * 8000.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    String _strUrlPlayback, _strUrlRecord, _strUsername, _strPassword;
    ArrayList<Header> _headers;
    boolean _bDecodeBitmap;
    /**
     * _bufImage is the growable image read buffer; _lastBitmapBuf is either null or that same
     * array holding an image getBitmap has not yet taken, and while it is set no new image is read
     * into _bufImage.
     */
    byte[] _bufImage, _lastBitmapBuf;
    /**
     * True while a caller waits in getBitmap; the reader skips every image during that time.
     */
    volatile boolean _bInGetBitmap;
    /**
     * Playback buffers take one encoded block in and decoded samples out; record buffers take PCM
     * samples in and encoded bytes out; all four are reassigned on each connection pass.
     */
    byte[] _playback_in_buf;
    short[] _playback_out_buf;
    short[] _record_in_buf;
    byte[] _record_out_buf;

    public AudioLinksysWvcMjpeg(String strUrlPlayback, String strUrlRecord,
            String strUsername, String strPassword, boolean bDecodeBitmap) {
        _strUrlPlayback = strUrlPlayback;
        _strUrlRecord = strUrlRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _bDecodeBitmap = bDecodeBitmap;
    }

    /**
     * Keeps reconnecting until playback and recording are both off, the thread is interrupted, or
     * a pass fails before any audio started; bFailure is never set back to true, so once anything
     * has started every exception leads to a new pass.
     */
    @Override
    public void run() {
        WebCamUtils.CreateSocketResponse resp = null;
        InputStream s = null;
        AudioTrack trackPlayer = null;
        Socket recordSocket = null;
        OutputStream os = null;
        AudioRecord audioRecord = null;
        NativeLib nativeLib = null;
        boolean bDecoderInit = false;
        boolean bEncoderInit = false;
        // stays true until playback or recording has actually started
        boolean bFailure = true;

        final Thread currThread = Thread.currentThread();

        do {
            int bufferSize = 0;
            try {
                // Built once and reused on every reconnect.
                if (_headers == null) {
                    _headers = new ArrayList<Header>();
                    _headers.add(new BasicHeader("User-Agent", "Viewer"));
                    _headers.add(new BasicHeader("Connection", "Keep-Alive"));
                }
                resp = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername,
                        _strPassword, _headers, WebCamUtils.READ_TIMEOUT, null, false);
                s = resp.getInputStream();

                int trackBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                trackPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, trackBufSize,
                        AudioTrack.MODE_STREAM);
                trackPlayer.play();

                // At least 1920, the largest audio block handled below; the output buffer asks for
                // four samples per input byte, so a 1920-byte block fits in 7680 samples.
                trackBufSize = Math.max(trackBufSize, 1920);
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(trackBufSize * 4);
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(trackBufSize);
                int nread = 0;
                playLoop:
                while (_bIsPlaybackOn || _bIsRecordOn) {
                    if (currThread.isInterrupted()) break;
                    // read next frame
                    nread = readNextAudioBlock(s, _playback_in_buf);
                    // Incoming audio is played only when recording is off or the device is full
                    // duplex; the block is read either way so the stream stays in step.
                    if ((!_bIsRecordOn) || _bFullDuplex) {
                        // Block length picks the codec: 250, 800 or 1920 bytes decode as G.726 set
                        // up with 16000, 500 bytes with 32000, and 1000 bytes as G.711 mu-law; any
                        // other length, including -1 from the reader, is dropped.
                        if (nread == 250 || nread == 800 || nread == 1920) {
                            // The decoder state is initialised once per run by whichever G.726
                            // size arrives first, and later blocks of either size reuse that
                            // setting, even after a reconnect.
                            if (!bDecoderInit) {
                                if (nativeLib == null)
                                    nativeLib = NativeLib.getNativeLib();
                                nativeLib._g726DecoderState = nativeLib.g726_init(nativeLib._g726DecoderState, 16000, 0, 2);
                                bDecoderInit = true;
                                bFailure = false;
                            }
                            // The returned sample count bounds the write into the track.
                            int nsamp = nativeLib.g726_decode(nativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, nread);
                            trackPlayer.write(_playback_out_buf, 0, nsamp);
                        } else if (nread == 500) {
                            if (!bDecoderInit) {
                                if (nativeLib == null)
                                    nativeLib = NativeLib.getNativeLib();
                                nativeLib._g726DecoderState = nativeLib.g726_init(nativeLib._g726DecoderState, 32000, 0, 2);
                                bDecoderInit = true;
                                bFailure = false;
                            }
                            int nsamp = nativeLib.g726_decode(nativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, nread);
                            trackPlayer.write(_playback_out_buf, 0, nsamp);
                        } else if (nread == 1000) {
                            // bFailure being false means one of the other paths already fetched
                            // nativeLib, so this check is enough; mu-law needs no codec state.
                            if (bFailure) {
                                nativeLib = NativeLib.getNativeLib();
                                bFailure = false;
                            }
                            nativeLib.g711_ulaw2linearBlock(_playback_in_buf, nread, _playback_out_buf);
                            // Mu-law maps one byte to one 16-bit sample, so nread is also the
                            // sample count.
                            trackPlayer.write(_playback_out_buf, 0, nread);
                        }
                    }
                    if (_bIsRecordOn) {
                        // The microphone, its buffers and the encoder are set up lazily; finally
                        // releases audioRecord after every pass, so it is rebuilt after a
                        // reconnect.
                        if (audioRecord == null) {
                            bufferSize = AudioRecord.getMinBufferSize(8000,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            // bufferSize is at least 1200 and is also the number of samples
                            // gathered for each encode call below.
                            bufferSize = Math.max(1200, bufferSize);
                            _record_in_buf = AudioUtils.getRecordInputBuffer(bufferSize);
                            _record_out_buf = AudioUtils.getRecordOutputBuffer(bufferSize * 4);

                            audioRecord = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC, 8000,
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                            audioRecord.startRecording();
                            // This break leaves the play loop, so the pass ends through finally.
                            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                                break;
                            // The encoder always uses the 16000 setting, whatever mode playback
                            // chose.
                            if (!bEncoderInit) {
                                if (nativeLib == null)
                                    nativeLib = NativeLib.getNativeLib();
                                nativeLib._g726EncoderState = nativeLib.g726_init(
                                        nativeLib._g726EncoderState, 16000, 0, 2);
                                bEncoderInit = true;
                            }
                        }

                        // The upload is a raw HTTP POST on its own socket that declares
                        // Content-Length 0 and then carries encoded audio for the life of the
                        // connection; the port defaults to 443 for https and 80 otherwise.
                        if (recordSocket == null) {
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
                            recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort,
                                    bSsl, WebCamUtils.CONN_TIMEOUT, 15000);

                            // grab input and outputstreams for reading and writing
                            recordSocket.getInputStream();
                            os = recordSocket.getOutputStream();

                            StringBuilder sb = new StringBuilder();
                            sb.append("POST " + strPage + " HTTP/1.1\r\n");
                            sb.append("User-Agent: HttpSendRequestEx\r\n");
                            sb.append("Host: " + strIp + ":" + iPort + "\r\n");
                            sb.append("Content-Length: 0\r\n");
                            sb.append("Cache-Control: no-cache\r\n");
                            String strAuth = WebCamUtils.getBasicAuthString(_strUsername,
                                    _strPassword);
                            if (strAuth != null) {
                                sb.append("Authorization: Basic ");
                                sb.append(strAuth);
                                sb.append("\r\n");
                            }
                            sb.append("\r\n");

                            // send the request
                            os.write(sb.toString().getBytes());
                            // An open upload counts as a successful start, so later errors cause a
                            // reconnect instead of a failure notice.
                            bFailure = false;
                        }

                        // Fills bufferSize samples unless both directions are switched off; a
                        // negative read ends the whole play loop.
                        int iNumOfSamples = 0;
                        do {
                            int iAmountNeeded = bufferSize - iNumOfSamples;
                            nread = audioRecord.read(_record_in_buf,
                                    iNumOfSamples, iAmountNeeded);
                            if (nread < 0) {
                                Log.e(TAG, "not enough audiorecord samples!");
                                break playLoop;
                            }
                            iNumOfSamples += nread;
                        } while ((iNumOfSamples < bufferSize)
                                && (_bIsPlaybackOn || _bIsRecordOn));

                        // A part-filled buffer left when both directions are switched off is still
                        // encoded and sent; the encoder's byte count bounds the write.
                        if (iNumOfSamples > 0) {
                            int nbytes = nativeLib.g726_encode(
                                    nativeLib._g726EncoderState, _record_out_buf,
                                    _record_in_buf, iNumOfSamples);
                            os.write(_record_out_buf, 0, nbytes);
                        }
                    }
                }
            } catch (Exception e) {
                // Any I/O or codec error ends this pass; the loop condition decides whether to
                // reconnect.
                Log.e(TAG, "exception", e);
            } finally {
                // Every resource opened in the pass is closed and nulled here, which lets the next
                // pass create it afresh.
                CloseUtils.close(s);
                s = null;
                WebCamUtils.close(resp);
                resp = null;
                // Errors from stop or release are swallowed so the remaining resources are still
                // closed.
                if (trackPlayer != null) {
                    try {
                        trackPlayer.stop();
                        trackPlayer.release();
                    } catch (Exception e) {
                    }
                    trackPlayer = null;
                }
                if (audioRecord != null) {
                    try {
                        audioRecord.stop();
                        audioRecord.release();
                    } catch (Exception e) {
                    }
                    audioRecord = null;
                }
                CloseUtils.close(os);
                os = null;
                CloseUtils.close(recordSocket);
                recordSocket = null;
            }
        } while (!bFailure && (_bIsPlaybackOn || _bIsRecordOn)
                && !currThread.isInterrupted());

        // tell the listener whether audio never got going or just stopped
        if (bFailure) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * Returns the length of the next audio block copied into outbuf, or -1 when interrupted, when
     * a skip falls short, on a negative length, or when an image could not be read; it throws
     * EOFException if the stream ends during the marker scan. Images met on the way are skipped or
     * stored and the scan goes on, and the finally wakes any getBitmap waiter on every exit.
     */
    int readNextAudioBlock(InputStream s, byte[] outbuf) throws Exception {
        int iRet = -1;
        int b;
        final Thread currThread = Thread.currentThread();

        try {
            while (true) {
                if (currThread.isInterrupted()) {
                    return -1;
                }
                b = s.read();
                // read until we find MJPG magic, a byte that breaks a partial match is checked again
                while (true) {
                    if (b < 0)
                        throw new EOFException();
                    if (b != 0x4D) {
                        b = s.read();
                        if (currThread.isInterrupted()) {
                            return -1;
                        }
                        continue;
                    }
                    b = s.read();
                    if (b != 0x4A) continue;
                    b = s.read();
                    if (b != 0x50) continue;
                    b = s.read();
                    if (b != 0x47) continue;
                    break;
                }

                // ok now we have magic
                int iAudioBufLen = ((s.read() & 0xff) | ((s.read() & 0xff) << 8)
                        | ((s.read() & 0xff) << 16) | ((s.read() & 0xff) << 24));

                // The four bytes just read are a little-endian length, e.g. E8 03 00 00 gives
                // 1000, a mu-law block; at end of stream the last byte reads as 0xff, so the
                // length comes out negative and is caught just below, after these 40 bytes are
                // skipped.
                int iSkip = 40;
                if (ResourceUtils.skipBytes(s, iSkip) < 0)
                    return -1;

                if (iAudioBufLen < 0)
                    return -1;

                // Any length above 1920, the largest audio block, is taken as an image.
                if (iAudioBufLen > 1920) {
                    // this is a bufimg, but if we're not suppossed to decode or in the middle of it, don't bother decoding
                    if (!_bDecodeBitmap || _bInGetBitmap || _lastBitmapBuf != null) {
                        if (ResourceUtils.skipBytes(s, iAudioBufLen) < 0)
                            return -1;
                    } else {
                        // have to decode this bitmap
                        synchronized (this) {
                            // The image is read under the monitor so getBitmap cannot take
                            // _lastBitmapBuf while _bufImage is being filled; _lastBitmapBuf is
                            // the buffer itself, which is why no new image is read until getBitmap
                            // clears it.
                            int nread = readImageBlock(s, iAudioBufLen);
                            _lastBitmapBuf = (nread > 0) ? _bufImage : null;

                            notifyAll();
                            if (_lastBitmapBuf != null) {
                                // go on looking for the next block
                                continue;
                            } else
                                return -1;
                        }
                    }
                } else {
                    // not bufimg, but audio block.  just read it into outbuf and return
                    iRet = ResourceUtils.readIntoBuffer(s, outbuf, 0,
                            iAudioBufLen);
                    return iRet;
                }
            }
        } finally {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    // reads an image block into _bufImage, growing the buffer as the data arrives
    private int readImageBlock(InputStream s, int iLen) throws Exception {
        // Returns the bytes read, fewer than iLen after a short read, or the reader's own result
        // when nothing was read at all.
        int iTotal = 0;
        while (iTotal < iLen) {
            // Reads up to 64 KiB per step, growing the buffer to 1.5 times what is needed and
            // keeping bytes already read: for iLen 100000 the first step sizes it to 98304, and
            // the second needs 100000, so it regrows it to 150000.
            int iChunk = Math.min(iLen - iTotal, 65536);
            int iNeeded = iTotal + iChunk;
            if (_bufImage == null || _bufImage.length < iNeeded) {
                // Long arithmetic keeps the 1.5 factor from overflowing int near
                // Integer.MAX_VALUE.
                int iNewSize = (int) Math.min((long) iNeeded * 3 / 2, Integer.MAX_VALUE);
                byte[] newBuf = new byte[iNewSize];
                if (_bufImage != null && iTotal > 0)
                    System.arraycopy(_bufImage, 0, newBuf, 0, iTotal);
                _bufImage = newBuf;
            }
            int nread = ResourceUtils.readIntoBuffer(s, _bufImage, iTotal, iChunk);
            if (nread <= 0)
                return (iTotal > 0) ? iTotal : nread;
            iTotal += nread;
            // A short chunk ends the read; any rest of the block stays in the stream for the
            // marker scan to pass over.
            if (nread < iChunk)
                return iTotal;
        }
        return iTotal;
    }

    /**
     * Returns a decoded stored image, or null when decoding is off, on interrupt, or when nothing
     * was stored; it waits up to 3 s for the reader's next signal, and because images are skipped
     * while _bInGetBitmap is set, the image returned is one stored before the call.
     */
    public Bitmap getBitmap(int iScaleDown) {
        Bitmap bmp = null;
        if (!_bDecodeBitmap)
            return null;
        _bInGetBitmap = true;
        synchronized (this) {
            try {
                wait(3000);
            } catch (InterruptedException e) {
                _bInGetBitmap = false;
                return null;
            }
            if (_lastBitmapBuf != null) {
                bmp = WebCamUtils.decodeBitmapFromBuf(_lastBitmapBuf, iScaleDown);
                // Clearing it lets the reader store the next image.
                _lastBitmapBuf = null;
            }
        }
        _bInGetBitmap = false;
        return bmp;
    }

}
