/*
 * Plays a camera's G.726-encoded audio stream over HTTP on the running thread, and reconnects
 * while playback or recording stays enabled. run opens the response and uses the Content-Type
 * header to choose between multipart boundary framing and a bare byte stream. It decodes each
 * block through the static native G.726 state and writes the PCM samples to an AudioTrack. Each
 * connection's response and player are released in finally before any retry, and the final
 * listener notification depends on whether the first connection succeeded.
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
import java.util.List;

import org.apache.http.Header;

public class AudioAbsMega4 extends AudioStub {
	static final String TAG = AudioAbsMega4.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;

	String _strUrl;
	String _strUsername;
	String _strPassword;

	byte[] _endMarker;

	short[] _out_buf;
	byte[] _in_buf;

	public AudioAbsMega4(String strUrl, String strUsername, String strPassword, byte[] endMarker) {
		super();

		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;

		_endMarker = endMarker;
	}

	@Override
	public void run() {
		// Becomes false once the first connection's headers are read and never turns true again,
		// so later failures lead to reconnects rather than failure notifications.
		boolean bInitialPlayFailed = true;

		WebCamUtils.CreateSocketResponse resp = null;
		AudioTrack audioPlayer = null;

		Thread currThread = Thread.currentThread();
		// @formatter:off
		do {
			try {
				String strMimeType;

				resp = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				InputStream is = resp.getInputStream();

				List<Header> headers = resp.getResponseHeadersMap();
				strMimeType = WebCamUtils.getHeaderValue(headers, "Content-Type");
				// A boundary parameter means the audio arrives as multipart parts that must be
				// split from their part headers, rather than as bare bytes.
				boolean bUsesMjpegBoundary = strMimeType.contains("boundary=");

				bInitialPlayFailed = false;

				int bufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                             AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
				
				audioPlayer.play();

				int encodedBlockSize = 1600;
				// The output holds two samples per input byte, the expansion of 4-bit codes into
				// 16-bit samples, so 1600 bytes give room for 3200 samples.
				_out_buf = AudioUtils.getMicrophoneOutputBuffer(encodedBlockSize * 2);
				_in_buf = AudioUtils.getMicrophoneInputBuffer(encodedBlockSize);

				NativeLib nativeLib = NativeLib.getNativeLib();
				// The decoder state sits in a static NativeLib field and is re-initialised on each
				// connection, so decoding starts afresh after a reconnect.
				NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);

				while (!currThread.isInterrupted()) {
					int read;

					if (bUsesMjpegBoundary) {
						read = AudioUtils.getNextBoundaryBlockFixedMultipleLength(is, _in_buf, 800);
					} else {
						read = ResourceUtils.readIntoBuffer(is, _in_buf, 0, encodedBlockSize);
					}
					// End of stream or an empty block ends this connection, and the outer loop's
					// condition then decides whether to reconnect.
					if (read <= 0)
						break;

					// Blocks keep being read while playback is off, so the stream is drained but
					// nothing is played.
					if (_bIsPlaybackOn) {
						if (read > 0) {
							int decompressed = nativeLib.g726_decode(NativeLib._g726DecoderState, _out_buf, _in_buf, read);

							audioPlayer.write(_out_buf, 0, decompressed);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// Runs on every exit path, exceptions included, so each retry starts with no open
				// response and no player.
				WebCamUtils.abortThreadLocalHttpClient();
				WebCamUtils.close(resp);
				resp = null;

				if (audioPlayer != null) {
					try {
						audioPlayer.stop();
						audioPlayer.release();
					} catch (Exception ex) {
					}
				}
				audioPlayer = null;
			}
		} while (!bInitialPlayFailed && ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()));
		// @formatter:on

		if (bInitialPlayFailed) {
			// Failure before the first headers were read is reported to both playback and record
			// listeners; otherwise both are told they stopped.
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
