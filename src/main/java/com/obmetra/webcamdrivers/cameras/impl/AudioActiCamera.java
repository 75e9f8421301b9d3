/*
 * Plays 8 kHz 16-bit mono PCM audio that a camera sends as a multipart HTTP stream, and reconnects
 * while playback or recording stays enabled. run connects lazily when playback is on and reads
 * each boundary-delimited part. The first part's Content-Type header picks the format before an
 * AudioTrack is created, and the bytes of every part, that first one included, then go to the
 * player unchanged. The stream, response and player are released in finally before any retry, and
 * the final notification depends on whether a player was ever started.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class AudioActiCamera extends AudioStub {
	static final String TAG = AudioActiCamera.class.getPackage().getName();

	/**
	 * Format codes for the current connection; only PCM is played, and any other type on the first
	 * part ends the read loop.
	 */
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_PCM = 1;

	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;

	public AudioActiCamera(String strUrlPlayback, String strUsername, String strPassword) {
		super();

		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {
		boolean bInitialPlayFailed = true;

		WebCamUtils.CreateSocketResponse resp = null;
		InputStream is = null;
		byte[] endMarker = null;
		AudioTrack audioPlayer = null;

		Thread currThread = Thread.currentThread();

		do {
			// @formatter:off
			try {
				NativeLib nativeLib = NativeLib.getNativeLib();
				int mimeType = MIME_TYPE_UNKNOWN;

				// Thread-local holders reused across calls; pBlockHeaders receives the headers of
				// each part read.
				Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
				Ptr<Integer> pStatus = ThreadLocalVariables.getPtrInteger();

				readLoop:
				while (!currThread.isInterrupted()) {
					// While recording without full duplex, each pass skips reading until recording
					// stops or the thread is interrupted.
					if (_bIsRecordOn && !_bFullDuplex) {
						continue;
					} else if (_bIsPlaybackOn && resp == null) {
						resp = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
						is = resp.getInputStream();

						List<Header> headers = resp.getResponseHeadersMap();
						// Parts are split on an end marker built from the response headers and the
						// "--" bytes.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, "--".getBytes());
					}

					if (resp == null) {
						continue;
					}

					// Reads one part of at most 2 * 1024 * 1024 = 2097152 bytes and stores its
					// headers in pBlockHeaders; a null result ends this connection's loop.
					ByteArrayOutputStream baBuf = MjpegUtils.getNextBoundaryBlock(is, endMarker, 2 * 1024 * 1024, pBlockHeaders);
					if (baBuf == null) {
						break;
					}

					// Only the first part of a connection chooses the format; its type, trimmed
					// and compared case-insensitively, must be audio/pcm.
					if (audioPlayer == null) {
						String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
						if (strMimeType != null) {
							strMimeType = strMimeType.trim();
						}

						if ("audio/pcm".equalsIgnoreCase(strMimeType)) {
							mimeType = MIME_TYPE_PCM;
						}

						switch (mimeType) {
						case MIME_TYPE_PCM:
							int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                                         AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);

							audioPlayer.play();

							int encodedBlockSize = Math.max(bufSize, 1024);

							// Playback counts as started only once a player exists, so an
							// unsupported format or a failed first connection leaves this true and
							// run ends with failure notifications.
							bInitialPlayFailed = false;
							break;

						default:
							Log.e(TAG, new StringBuilder("audio format ").append(strMimeType).append(" not supported yet.").toString());
							// Leaves both the switch and the read loop; on a first connection this
							// also stops the outer loop, since no player has started.
							break readLoop;
						}
					}

					switch (mimeType) {
					case MIME_TYPE_PCM:
						// The part's bytes go straight to the player as 16-bit samples, with no
						// decoding.
						byte[] buf = baBuf.toByteArray();
						audioPlayer.write(buf, 0, buf.length);
						break;
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// The stream is closed before its response, and each of them is nulled along with
				// the player so the next pass reconnects and creates a new player.
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(resp);
				resp = null;

				if (audioPlayer != null) {
					try {
						audioPlayer.stop();
						audioPlayer.release();
					} catch (Exception ex) {
					}
					audioPlayer = null;
				}
			}
		} while (!bInitialPlayFailed && ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()));
		// @formatter:on
		
		
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
