/*
 * Plays audio blocks that callers push through addPlaybackBlock, decoding each to 16-bit PCM by
 * the chosen encoding and writing it to an 8000 Hz mono AudioTrack. The constructor sizes the
 * buffers. run creates the track and the G.726 decoder state, then keeps the thread alive while
 * playback or record is on. Blocks pushed before the track exists or after it is released are
 * dropped. Both methods lock nativeLib, so within this class a write never overlaps track creation
 * or release. Record work goes to an optional delegate.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

public class AudioPushBlocks extends AudioStub implements AudioStub.RecordOnlyDelegate {
	static final String TAG = AudioPushBlocks.class.getPackage().getName();
	public static enum ENCODING {
		PCM_16BIT,
		G711,
		G726_16K,
		G726_24K,
		G726_32K
	};

	NativeLib nativeLib = NativeLib.getNativeLib();
	/**
	 * Null until run creates it and again after run releases it; addPlaybackBlock writes nothing
	 * while it is null.
	 */
	AudioTrack track = null;
	byte[] _playback_in_buf;
	short[] _playback_out_buf;
	RecordOnlyDelegate _recordOnlyDelegate;
	
	ENCODING	_encoding;
	int		_iPlaybackInBufSize;

	public AudioPushBlocks(ENCODING encoding, int iPlaybackInBufSize) {
		super();
		_encoding = encoding;
		_iPlaybackInBufSize = iPlaybackInBufSize;
		
		switch (_encoding) {
		case PCM_16BIT:
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
			break;
		case G711:
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
			// G.711 turns each input byte into one sample, so the output holds as many samples as
			// there are input bytes.
			_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlaybackInBufSize);
			break;
		case G726_16K:
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
			// At 16 kbit/s and 8000 samples/s a G.726 sample takes 2 bits, so one byte decodes to
			// 4 samples; e.g. a 160-byte block yields 640 samples.
			_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(4*iPlaybackInBufSize);
			break;
		case G726_24K:
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
			// At 24 kbit/s a sample takes 3 bits, giving 8/3 samples per byte, which 3 times the
			// input length covers.
			_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(3*iPlaybackInBufSize);
			break;
		case G726_32K:
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlaybackInBufSize);
			// At 32 kbit/s a sample takes 4 bits, giving 2 samples per byte.
			_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(2*iPlaybackInBufSize);
			break;
		}
		
	}
	
	public byte[] getPlaybackInBuf() {
		return _playback_in_buf;
	}
	
	public void addPlaybackBlock(byte[] buf, int iOffset, int iLength) {
		synchronized (nativeLib) {
		// While recording in half-duplex mode the block is dropped; it is played only when
		// recording is off or full duplex is on.
		if (!_bIsRecordOn || _bFullDuplex) {
			if (track != null) {
				int iSamples;
				switch (_encoding) {
				case PCM_16BIT:
					track.write(buf, iOffset, iLength);
					break;
				case G711:
					nativeLib.g711_ulaw2linearBlock(buf, iLength, _playback_out_buf);
					// The short[] overload counts samples, one per input byte.
					track.write(_playback_out_buf, 0, iLength);
					break;
				case G726_16K:
					iSamples = nativeLib.g726_decode(nativeLib._g726DecoderState, _playback_out_buf, buf, iLength);
					// Only the sample count returned by the decoder is written.
					track.write(_playback_out_buf, 0, iSamples);
					break;
				case G726_24K:
					iSamples = nativeLib.g726_decode(nativeLib._g726DecoderState, _playback_out_buf, buf, iLength);
					track.write(_playback_out_buf, 0, iSamples);
					break;
				case G726_32K:
					iSamples = nativeLib.g726_decode(nativeLib._g726DecoderState, _playback_out_buf, buf, iLength);
					track.write(_playback_out_buf, 0, iSamples);
					break;
				}
			}
		}
		}
	}
    public void run() {
    	boolean bInitialPlayFailed = true;
    	Thread currThread = Thread.currentThread();
    	do {
    	try {
			synchronized (nativeLib) {
				if (track == null) {
					int minSize;
					switch (_encoding) {
					case PCM_16BIT:
						minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						// The track buffer holds at least one pushed block; if the platform
						// minimum is larger, that minimum is used.
						minSize = Math.max(_iPlaybackInBufSize, minSize);
						track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
						track.play();
						break;
					case G711:
						minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						minSize = Math.max(_iPlaybackInBufSize, minSize);
						track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
						track.play();
						break;
					case G726_16K:
						minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						minSize = Math.max(_iPlaybackInBufSize, minSize);
						track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
						track.play();
						// Runs once per run call, since track stays set across retries until it is
						// released after the outer loop.
						nativeLib._g726DecoderState = nativeLib.g726_init(nativeLib._g726DecoderState, 16000, 0, 2);
						break;
					case G726_24K:
						minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						minSize = Math.max(_iPlaybackInBufSize, minSize);
						track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
						track.play();
						nativeLib._g726DecoderState = nativeLib.g726_init(nativeLib._g726DecoderState, 24000, 0, 2);
						break;
					case G726_32K:
						minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						minSize = Math.max(_iPlaybackInBufSize, minSize);
						track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
						track.play();
						nativeLib._g726DecoderState = nativeLib.g726_init(nativeLib._g726DecoderState, 32000, 0, 2);
						break;
					}
					// Reached only if the track was created without throwing; a throw on the first
					// pass ends run with failure notices.
					bInitialPlayFailed = false;
				}
			}
			// Any exception, including an interrupt during the sleep, jumps to the catch and
			// finally below.
			while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
				// With recording off the loop polls once a second, and in half-duplex mode the
				// record socket is kept stopped.
				if (!_bIsRecordOn) {
					if (!_bFullDuplex) {
						recordSocketStop();
					}
					Thread.sleep(1000);
				}
				
				if (_bIsRecordOn) {
					boolean bOk = recordSocketPlay();
					if (bOk) {
						if (bInitialPlayFailed) {
							bInitialPlayFailed = false;
						}
					}
					else {
						// A failed record step ends this pass; the finally then stops and disposes
						// the record side before the outer loop decides whether to retry.
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
		} finally {
		    recordSocketStop();
		    recordAudioDispose();
		}
    	} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
    	
    	// Released under the same lock as addPlaybackBlock, so a concurrent write cannot reach a
    	// released track.
    	if (track != null) {
    		synchronized (nativeLib) {
    			try {
    				track.stop();
    			} catch (IllegalStateException e) {
    				Log.e(TAG, "exception", e);
    			}
    			track.release();
    			track = null;
    		}
    	}
    	
    	// Failure is reported only when the track could not be created on the first pass.
    	if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
    	}
    	else {
    		notifyPlaybackStopped();
			notifyRecordStopped();
    	}
    }

	public void setRecordOnlyDelegate(RecordOnlyDelegate delegate) {
		_recordOnlyDelegate = delegate; //Need to set this here since this class usurps the record functionality
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		boolean bReturn = true; //without a delegate, report success
		if (_recordOnlyDelegate != null) {
			bReturn = _recordOnlyDelegate.recordSocketPlay();
		}
		return bReturn;
	}

	@Override
	public void recordSocketStop() {
		// Without a delegate, stopping and disposing the record side do nothing.
		if (_recordOnlyDelegate != null) {
			_recordOnlyDelegate.recordSocketStop();
		}
	}

	@Override
	public void recordAudioDispose() {
		if (_recordOnlyDelegate != null) {
			_recordOnlyDelegate.recordAudioDispose();
		}
	}
}
