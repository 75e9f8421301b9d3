/*
 * Adds microphone upload to the ffmpeg-based playback of its parent class. recordSocketPlay opens
 * the microphone on first use, connects and sends an HTTP/1.0 multipart POST header. It then reads
 * up to 1000 samples, encodes them to mu-law and writes one part before closing the connection
 * through recordSocketStop. The recorder, socket and stream live in fields across calls.
 * recordSocketStop drops only the connection, while recordAudioDispose releases the recorder so
 * that the next recordSocketPlay builds a new one.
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

/**
 * Playback using ffmpeg,
 * Record uses G711 ULaw WAV through http multipart
 * 
 */
public class AudioZavioMp4 extends AudioRtspFfmpeg {

	final static String TAG = AudioZavioMp4.class.getPackage().getName();

	static final int PACKET_SIZE = 1000;
	static final String PACKET_PREFIX = "--myboundary\r\nContent-Type: audio/wav\r\n";
	static final String PACKET_POSTFIX = "\r\n--myboundary\r\n";
	String _strUrlRecord; // http://<server>/
	short[] _record_in_buf;
	byte[] _record_out_buf;
	int _recMinSize;
	
	// record
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	NativeLib _recordNativeLib;

	public AudioZavioMp4(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		super(strUrlPlayback, strUsername, strPassword);
		_strUrlRecord = strUrlRecord; 
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		if (_recordNativeLib==null) _recordNativeLib = NativeLib.getNativeLib();
		if (_recordSocket==null) {
			if (_record == null) {
				_recMinSize = AudioRecord.getMinBufferSize(8000,
														   AudioFormat.CHANNEL_CONFIGURATION_MONO,
														   AudioFormat.ENCODING_PCM_16BIT);
				_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
				_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
				_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
	
				_record = new AudioRecord(MediaRecorder.AudioSource.MIC,
										  8000,
										  AudioFormat.CHANNEL_CONFIGURATION_MONO,
										  AudioFormat.ENCODING_PCM_16BIT,
										  _recMinSize);
				
				// The state is checked before startRecording; a recorder that failed to initialize
				// is released, and false tells the caller no microphone is available.
				if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
					_record.release();
					_record = null;
					return false;
				}
				_record.startRecording();
			}
			
			URL urlRecord = new URL(_strUrlRecord);
			String strProtocol = urlRecord.getProtocol();
			boolean bIsHttpsRecord = strProtocol.startsWith("https");
			String strRecordIp = urlRecord.getHost();
			int iRecordPort = urlRecord.getPort(); 
			// getPort() is -1 when the URL names no port, so 443 or 80 is chosen from the scheme.
			if (iRecordPort<0) iRecordPort = bIsHttpsRecord ? 443 : 80;
			String strQuery = urlRecord.getQuery();
			if (strQuery != null)
				strQuery = "?" + strQuery;
			else
				strQuery = "";
			String strPath = urlRecord.getPath() + strQuery;
			_recordSocket = WebCamUtils.createSocketAndConnect(strRecordIp, iRecordPort, bIsHttpsRecord, WebCamUtils.CONN_TIMEOUT, 15000);
			_recordSocket.getInputStream();
			_recordOutputStream = _recordSocket.getOutputStream();

			// post header
			StringBuilder sb = new StringBuilder();
			sb.append("POST " + strPath + " HTTP/1.0\r\n");
			sb.append("Content-Type: multipart/form-data; boundary=--myboundary\r\n");
			// The declared length equals one full part: the 39-byte prefix, 1000 data bytes and
			// the 16-byte postfix.
			sb.append("Content-Length: 1055\r\n");
			String strAuthEncoded = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
			if (strAuthEncoded != null) {
				sb.append("Authorization: Basic " + strAuthEncoded + "\r\n");
			}
			sb.append("\r\n");
			_recordOutputStream.write(sb.toString()
						.getBytes());
		}
		
		// Gathers up to PACKET_SIZE samples; a negative read, or both modes turning off, ends the
		// loop early.
		int iInBufIdx = 0;
		do {
			int iNeeded = PACKET_SIZE - iInBufIdx;
			int iRead = _record.read(_record_in_buf, iInBufIdx,
									iNeeded);
			if (iRead < 0) {
				Log.e(TAG, "not enough audiorecord samples!");
				break;
			}
			iInBufIdx += iRead;
		} while (iInBufIdx < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn));

		if (iInBufIdx > 0) {
			// Encoding gives one mu-law byte per sample, so iInBufIdx bytes go between the
			// boundaries.
			_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, iInBufIdx, _record_out_buf);
			_recordOutputStream.write(PACKET_PREFIX.getBytes());
			_recordOutputStream.write(_record_out_buf, 0, iInBufIdx);
			_recordOutputStream.write(PACKET_POSTFIX.getBytes());
			// Closing after each part makes every packet its own POST, and the next call
			// reconnects because the socket field is null.
			recordSocketStop();
			return true;
		}
		// When no samples were read the connection stays open with its header already sent, so the
		// next call adds its part to that same request.
		return true;
	}

	@Override
	public void recordSocketStop() {
		// Closes the stream before the socket; nulling both makes the next recordSocketPlay
		// reconnect and resend the POST header.
		if (_recordOutputStream!=null || _recordSocket!=null) {
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}	

	@Override
	public void recordAudioDispose() {
		if (_record != null) {
			try {
				_record.stop();
				_record.release();
			} catch (Exception e) {}
			// Nulling the field makes the next recordSocketPlay create and start a new recorder.
			_record=null;
		}
	}
}
