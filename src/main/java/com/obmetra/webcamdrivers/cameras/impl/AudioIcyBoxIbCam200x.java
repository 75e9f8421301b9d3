/*
 * Streams two-way audio with a camera over HTTP: the run loop opens the playback URL and, when the
 * response is audio/basic, decodes 8 kHz G.711 mu-law packets to 16-bit PCM for an AudioTrack.
 * While recording is on, each loop pass instead calls the nested RecordPart, which opens the
 * microphone and a raw POST socket to the send URL on first use and uploads one mu-law packet per
 * call. Both classes read the playback and record flags inherited from AudioStub. After each
 * connection the finally block closes the stream, track, socket and recorder, and the loop then
 * decides whether to reconnect.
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
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;

public class AudioIcyBoxIbCam200x extends AudioStub {
	/**
	 * Each playback read must fill exactly this many bytes; a shorter read ends the inner loop as
	 * end of stream.
	 */
	final static int PLAYBACK_PACKET_SIZE_BYTES = 1448;
	final static String TAG = AudioIcyBoxIbCam200x.class.getPackage().getName();
	/**
	 * The type stays unknown unless the content type matches, in which case the playback loop is
	 * skipped and the run ends as a failure.
	 */
	final static int MIME_TYPE_UNKNOWN = 0, MIME_TYPE_G711_ULAW = 1;

	int _mimeType = MIME_TYPE_UNKNOWN;
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	RecordPart _recordPart;
	ArrayList<Header> _headers;

	/**
	 * Only builds the playback and record URLs from the root; no connection is made until run.
	 */
	public AudioIcyBoxIbCam200x(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlRoot + "/operator/get_audio.cgi?channel=1&audio=0";
		_strUsername = strUsername;
		_strPassword = strPassword;
		String strUrlRecord = strUrlRoot + "/operator/send_audio.cgi";
		_recordPart = new RecordPart(this, strUrlRecord, strUsername, strPassword);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		// Stays true until a stream is recognised; it stops reconnection and selects failed rather
		// than stopped notifications at the end.
		boolean bInitialPlayFailed = true;
		InputStream is = null;
		WebCamUtils.CreateSocketResponse csp = null;
		AudioTrack track = null;
		NativeLib nativeLib = NativeLib.getNativeLib();

		Thread currThread = Thread.currentThread();
		while (true) {
			try {
				// ***** PLAYBACK *****
				csp = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null,
						WebCamUtils.READ_TIMEOUT, null, false);
				is = csp.getInputStream();
				String strContentType = csp.getContentType();

				// audio/basic is the only content type handled, and it is always played at 8000 Hz
				// mono.
				if (StringUtils.equals(strContentType, "audio/basic")) {
					int rates[] = { 8000 };
					int nSamplingRate = rates[0];
					_mimeType = MIME_TYPE_G711_ULAW;
					int playbackMinSize = AudioTrack.getMinBufferSize(nSamplingRate,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, nSamplingRate,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, playbackMinSize,
							AudioTrack.MODE_STREAM);

					track.play();
					// Buffers must hold a full 1448-byte packet, so if the platform minimum is
					// smaller, 1448 is used.
					playbackMinSize = Math.max(playbackMinSize, PLAYBACK_PACKET_SIZE_BYTES);
					_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackMinSize);
					_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackMinSize);
				}

				if (_mimeType != MIME_TYPE_UNKNOWN) {
					// playback to end
					bInitialPlayFailed = false;

					// A packet is read on every pass, even while recording, so the incoming stream
					// keeps being consumed; while recording it is simply not played.
					while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
						int iLength = PLAYBACK_PACKET_SIZE_BYTES;
						int iRet = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength);
						if (iRet < iLength) {
							// normal termination of stream, or input error
							break;
						}

						if (_bIsRecordOn == false) {
							// In half duplex, any open upload socket is closed before audio is
							// played.
							if (_bFullDuplex == false) {
								_recordPart.recordSocketStop();
							}
							switch (_mimeType) {
							case MIME_TYPE_G711_ULAW:
								nativeLib.g711_ulaw2linearBlock(_playback_in_buf, iRet, _playback_out_buf);
								// Each mu-law byte decodes to one 16-bit sample, so iRet bytes
								// become iRet samples.
								track.write(_playback_out_buf, 0, iRet);
								break;
							}
						}
						if (_bIsRecordOn) {
							// A false return means the microphone failed to initialise, which ends
							// this connection's loop.
							if (_recordPart.recordSocketPlay() == true) {
								if (bInitialPlayFailed) {
									bInitialPlayFailed = false;
								}
							} else {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(csp);
				csp = null;

				if (track != null) {
					try {
						track.stop();
						track.release();
					} catch (Exception e) {
						// ignore this exception
					}
					track = null;
				}
				// Releasing the upload socket and recorder here means the next connection reopens
				// both.
				_recordPart.recordSocketStop();
				_recordPart.recordAudioDispose();
			}

			// Reconnects only if a stream was recognised, a flag is still on and the thread is not
			// interrupted.
			if ((bInitialPlayFailed == true) || ((_bIsPlaybackOn || _bIsRecordOn) == false) || currThread.isInterrupted()) {
				break;
			}
		}
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Keeps the microphone and upload socket between calls so that repeated recordSocketPlay calls
	 * continue one upload.
	 */
	public static class RecordPart implements AudioStub.RecordOnlyDelegate {
		final static int PACKET_SIZE = 1448;

		/* Microphone */
		NativeLib _recordNativeLib;
		AudioRecord _record = null;
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		AudioStub _parent = null;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		int _recMinSize;
		String _strUrlRecord;
		String _strUsername;
		String _strPassword;

		public RecordPart(AudioStub parent, String strUrlRecord, String strUsername, String strPassword) {
			_parent = parent;
			_strUrlRecord = strUrlRecord;
			_strUsername = strUsername;
			_strPassword = strPassword;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean recordSocketPlay() throws Exception {
			if (_recordNativeLib == null) {
				_recordNativeLib = NativeLib.getNativeLib();
			}
			if (_recordSocket == null) {
				// The recorder is reused across new sockets until recordAudioDispose clears it.
				if (_record == null) {
					_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					// If the platform minimum is below PACKET_SIZE, PACKET_SIZE is used so a full
					// packet fits in the buffer.
					_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);

					_record.startRecording();

					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						return false;
					}
				}

				URL url = new URL(_strUrlRecord);
				boolean bSsl = url.getProtocol().startsWith("https");
				String strIp = url.getHost();
				int iPort = url.getPort();
				// A URL without an explicit port gets 443 for https and 80 otherwise.
				if (iPort < 0) {
					if (bSsl) {
						iPort = 443;
					} else {
						iPort = 80;
					}
				}
				String strQuery = url.getQuery();
				strQuery = strQuery != null ? ("?" + strQuery) : "";
				String strPathQuery = url.getPath() + strQuery;
				_recordSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15 * 1000);
				_recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
				StringBuilder httpSend = new StringBuilder();
				httpSend.append("POST " + strPathQuery + " HTTP/1.0\r\n");
				String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
				if (strAuth != null)
					httpSend.append("Authorization: Basic " + strAuth + "\r\n");
				httpSend.append("Accept: */*\r\n");
				httpSend.append("Host: " + strIp + "\r\n");
				httpSend.append("User-Agent: Pencky Http\r\n");
				// The large declared length lets the body be an open-ended stream; closing the
				// socket ends it.
				httpSend.append("Content-Length: 9995999\r\n");
				httpSend.append("\r\n");
				_recordOutputStream.write(httpSend.toString().getBytes());
			}

			int iSamples = 0;
			// Gathers up to PACKET_SIZE samples, stopping early on a read error or when both flags
			// turn off.
			while (true) {
				int iLeft = PACKET_SIZE - iSamples;
				int iActual = _record.read(_record_in_buf, iSamples, iLeft);
				if (iActual < 0) {
					Log.e(TAG, "not enough audiorecord samples!");
					break;
				}
				iSamples += iActual;
				if (iSamples >= PACKET_SIZE) {
					break;
				}
				if ((_parent.isPlaybackOn() || _parent.isRecordOn()) == false) {
					break;
				}
			}
			// Each 16-bit sample encodes to one mu-law byte, so iSamples bytes are sent; a partial
			// packet is still sent.
			if (iSamples > 0) {
				_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, iSamples, _record_out_buf);
				_recordOutputStream.write(_record_out_buf, 0, iSamples);
			}

			return true;
		}

		@Override
		public void recordSocketStop() {
			// After the first call both fields are null, so repeated calls do nothing.
			if (_recordOutputStream != null || _recordSocket != null) {
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;

				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
		}

		@Override
		public void recordAudioDispose() {
			// Stop and release failures are ignored so that the field is still cleared.
			if (_record != null) {
				try {
					_record.stop();
					_record.release();
				} catch (Exception e) {
					// ignore this exception
				}
				_record = null;
			}
		}

	}

}
