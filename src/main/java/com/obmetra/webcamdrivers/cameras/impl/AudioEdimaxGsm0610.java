/*
 * Streams two-way audio with a camera over HTTP as GSM 06.10 frames, on a worker thread. While
 * playback is wanted, run reads GSM bytes from the playback URL, decodes them natively and writes
 * 8 kHz mono PCM to an AudioTrack. While recording, it reads microphone PCM, encodes it and writes
 * the frames as the body of a hand-written GET request on a raw socket. Unless full duplex is set,
 * each direction closes the other's connection before it runs. Decoder and encoder state live in
 * static fields of NativeLib, and an outer loop reconnects after an error once a first connection
 * has succeeded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioEdimaxGsm0610 extends AudioStub {
	static final String TAG = AudioEdimaxGsm0610.class.getPackage().getName();
	/**
	 * The AudioTrack rate and the playback frame arithmetic use this value, while the recorder
	 * passes 8000 directly.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;

	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	public AudioEdimaxGsm0610(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	/**
	 * Playback buffers: raw GSM bytes from the socket and the PCM samples decoded from them, both
	 * sized when the AudioTrack is created.
	 */
	byte[] _playback_in_buf;
	short[] _playback_out_buf;

	/**
	 * Record buffers: encoded GSM bytes to send and the microphone PCM samples to encode.
	 */
	byte[] _record_out_buf;
	short[] _record_in_buf;

	@Override
	public void run() {
		WebCamUtils.CreateSocketResponse playbackSocketResponse = null;
		InputStream playbackInputStream = null;
		AudioTrack playbackAudioTrack = null;

		Socket recordSocket = null;
		OutputStream recordOutputStream = null;
		AudioRecord recordAudioRecord = null;

		// Starts at 1 and is set to 0 by the first 200 playback response or record connection;
		// nothing raises it again, so it decides both whether the outer loop retries and which
		// notifications are sent at the end.
		int playback_initial_failures = 1;
		int playback_buffer_size = 0;

		Thread currentThread = Thread.currentThread();

		do {
			try {
				NativeLib nativeLib = com.obmetra.audio.NativeLib.getNativeLib();
				while (true) {
					if (currentThread.isInterrupted()) {
						break;
					}

					// Playback runs when recording is off, or alongside recording in full duplex.
					if (!_bIsRecordOn || _bFullDuplex) {
						// playback
						if (recordSocket != null && !_bFullDuplex) {
							// In half duplex the upload connection is closed as soon as recording
							// is turned off, so the two directions are never open together.
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(recordSocket);
							recordSocket = null;
						}

						// A new playback connection is made only when none is open, for example
						// after record mode closed it; the AudioTrack and decoder are built once
						// per pass and kept until finally releases them.
						if (_bIsPlaybackOn && playbackSocketResponse == null) {
							if (playbackAudioTrack == null) {
								int minBufferSize = AudioTrack
										.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT);
								playbackAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE,
										AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
										AudioTrack.MODE_STREAM);
								playbackAudioTrack.play();

								// 160 decoded samples per 33-byte GSM 06.10 frame
								minBufferSize /= 160;
								// Buffers hold a whole number of frames: a 1700-byte minimum gives
								// 10 frames, so 1600 output samples and 330 input bytes, with the
								// remainder dropped by integer division.
								_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minBufferSize * 160);
								playback_buffer_size = minBufferSize * 33;
								_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playback_buffer_size);
								// The decoder state sits in a static field, so it is shared with
								// any other code that uses that field of NativeLib.
								NativeLib._gsm0610DecoderState = nativeLib.gsm0610_init(NativeLib._gsm0610DecoderState, 2);
							}
							playbackSocketResponse = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername,
									_strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							// On a status other than 200 the loop ends; if nothing has connected
							// yet the counter stays at 1 and run reports failure, otherwise the
							// outer loop reconnects.
							if (playbackSocketResponse.getStatusCode() == 200) {
								playbackInputStream = playbackSocketResponse.getInputStream();
								playback_initial_failures = 0;
							} else
								break;
						}

						if (playbackSocketResponse != null) {
							int iRead = ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf, 0,
									playback_buffer_size);
							// A negative count ends this connection; finally releases everything
							// and the outer loop decides whether to reconnect.
							if (iRead < 0)
								break;
							// Only the bytes actually read are decoded, and the returned sample
							// count bounds the AudioTrack write.
							int iPlayback = nativeLib
									.gsm0610_decode(NativeLib._gsm0610DecoderState, _playback_out_buf, _playback_in_buf, iRead);
							playbackAudioTrack.write(_playback_out_buf, 0, iPlayback);
						}
					}

					if (_bIsRecordOn) {
						// record
						if (!_bFullDuplex) {
							// In half duplex the playback stream is closed while recording, and
							// playback reconnects when recording stops.
							CloseUtils.close(playbackInputStream);
							playbackInputStream = null;
							WebCamUtils.close(playbackSocketResponse);
							playbackSocketResponse = null;
						}

						if (recordSocket == null) {
							// The recorder is sized from the platform minimum: the input holds
							// that many samples and the output half as many bytes.
							if (recordAudioRecord == null) {
								int minBufferSize = AudioRecord.getMinBufferSize(8000,
										AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
								_record_in_buf = AudioUtils.getRecordInputBuffer(minBufferSize);
								_record_out_buf = AudioUtils.getRecordOutputBuffer(minBufferSize / 2);
								recordAudioRecord = new AudioRecord(AudioSource.MIC, 8000,
										AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
										minBufferSize);

								recordAudioRecord.startRecording();

								// The state is checked only after startRecording; a recorder that
								// failed to initialise leaves the loop, and if nothing had
								// connected yet run reports failure.
								if (recordAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
									break;
								}

								NativeLib._gsm0610EncoderState = nativeLib.gsm0610_init(NativeLib._gsm0610EncoderState, 2);
							}

							URL url = new URL(_strUrlRecord);
							String strProtocol = url.getProtocol();
							boolean bSsl = strProtocol.startsWith("https");
							String strIp = url.getHost();
							int iPort = url.getPort();
							// URL.getPort returns -1 when the URL names no port, so the scheme's
							// default, 443 or 80, is used.
							if (iPort < 0) {
								if (bSsl)
									iPort = 443;
								else
									iPort = 80;
							}
							String strQueryString = url.getQuery();
							if (strQueryString != null)
								strQueryString = '?' + strQueryString;
							else
								strQueryString = "";

							String strPath = url.getPath() + strQueryString;

							recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl,
									WebCamUtils.CONN_TIMEOUT, 15000);

							recordOutputStream = recordSocket.getOutputStream();
							// The request is written by hand and has no length header; encoded
							// frames follow the blank line as an open-ended body, and the response
							// is never read.
							StringBuilder sbRequest = new StringBuilder();
							sbRequest.append("GET " + strPath + " HTTP/1.1\r\n");
							sbRequest.append("Connection: Keep-Alive\r\n");
							String strBasicAuthString = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strBasicAuthString != null)
								sbRequest.append("Authorization: Basic " + strBasicAuthString + "\r\n");
							sbRequest.append("\r\n");
							recordOutputStream.write(sbRequest.toString().getBytes());
							// Connecting the upload counts as a successful start, the same as a
							// 200 playback response.
							playback_initial_failures = 0;
						}

						// Reads 160 samples, one GSM frame's worth, blocking until the microphone
						// supplies them; the encoded bytes go straight to the socket.
						int iRead = recordAudioRecord.read(_record_in_buf, 0, 160);
						int iRecord = nativeLib.gsm0610_encode(NativeLib._gsm0610EncoderState, _record_out_buf, _record_in_buf, iRead);
						recordOutputStream.write(_record_out_buf, 0, iRecord);
					}
				}
			} catch (Exception e) {
				// Any exception ends this pass; finally closes everything and the outer loop
				// decides whether to reconnect.
				Log.e(TAG, "exception", e);
			} finally {
				CloseUtils.close(playbackInputStream);
				playbackInputStream = null;
				WebCamUtils.close(playbackSocketResponse);
				playbackSocketResponse = null;
				// Errors from stop and release are ignored so the remaining resources are still
				// closed.
				if (playbackAudioTrack != null) {
					try {
						playbackAudioTrack.stop();
						playbackAudioTrack.release();
					} catch (Exception e) {
					}
					playbackAudioTrack = null;
				}

				if (recordAudioRecord != null) {
					try {
						recordAudioRecord.stop();
						recordAudioRecord.release();
					} catch (Exception e) {
					}
					recordAudioRecord = null;
				}
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				CloseUtils.close(recordSocket);
				recordSocket = null;
			}
		} while (playback_initial_failures == 0 && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());

		// Failure notifications go out only when no connection ever succeeded; any later
		// disconnect ends with stopped notifications.
		if (playback_initial_failures > 0) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
