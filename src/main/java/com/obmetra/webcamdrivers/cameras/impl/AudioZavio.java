/*
 * Exchanges 8000 Hz mono 16-bit audio with a camera in both directions. For playback, run()
 * creates and starts an AudioTrack, and addPlaybackG711Block decodes mu-law blocks handed in by
 * other code into it. That method therefore writes nothing before run() builds the track or after
 * run() sets it back to null. For record, run() opens the microphone on first use, and for each
 * packet of up to 1000 samples it connects, sends an HTTP/1.0 multipart POST header, writes one
 * mu-law part and closes the connection. Exceptions are logged, and the outer loop retries unless
 * the first record connection never succeeded, both modes are off, or the thread is interrupted.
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
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * Zavio's Audio: Record uses multi-part HTTP POST of G711 mu-law samples at
 * 8000 Hz mono. Playback decodes G711 mu-law blocks.
 * 
 * 
 */
public class AudioZavio extends AudioStub {

	final static String TAG = AudioZavio.class.getPackage().getName();

	static final int PACKET_SIZE = 1000;
	static final String PACKET_PREFIX = "--myboundary\r\nContent-Type: audio/wav\r\n";
	static final String PACKET_POSTFIX = "\r\n--myboundary\r\n";
	String _strUrlRecord; // http://<server>/
	String _strUsername;
	String _strPassword;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	short[] _playback_out_buf;
	/**
	 * Shared between run() and addPlaybackG711Block; it is null before run() starts and after it
	 * ends, and the block method then does nothing.
	 */
	AudioTrack track=null;
	NativeLib nativeLib = NativeLib.getNativeLib();
	int _recMinSize;

	public AudioZavio(String strRecordUrl, String strUsername, String strPassword) {
		_strUrlRecord = strRecordUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void addPlaybackG711Block(byte[] data_in, int iOffset, int iCnt) {
		// Incoming audio is dropped while the microphone is in use unless full duplex is on.
		if (_bIsRecordOn && !_bFullDuplex) return;
		if (track!=null && nativeLib!=null) {
			// With a zero offset the array is passed as is; otherwise the iCnt bytes from iOffset
			// are copied so that decoding starts at index 0.
			byte[] block = iOffset == 0 ? data_in : Arrays.copyOfRange(data_in, iOffset, iOffset + iCnt);
			// Each mu-law byte decodes to one 16-bit sample, so iCnt bytes yield iCnt samples, and
			// the output buffer must hold at least that many.
			nativeLib.g711_ulaw2linearBlock(block, iCnt, _playback_out_buf);
			track.write(_playback_out_buf, 0, iCnt);
		}
	}

	@Override
	public void run() {
		Socket recordSocket = null;
		OutputStream recordOutputStream = null;
		NativeLib recordNativeLib = NativeLib.getNativeLib();
		AudioRecord record = null;
		boolean bInitialPlayFailed = false;
		
		int iMinBufSize = AudioTrack.getMinBufferSize(8000,
				   								AudioFormat.CHANNEL_CONFIGURATION_MONO,
				   								AudioFormat.ENCODING_PCM_16BIT);
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 
			 				   8000, 
			 				   AudioFormat.CHANNEL_CONFIGURATION_MONO, 
			 				   AudioFormat.ENCODING_PCM_16BIT,
			 				   iMinBufSize, 
			 				   AudioTrack.MODE_STREAM);
		track.play();
		
		
		// The requested size never falls below 2048 samples; e.g. a 1600-sample track minimum
		// still asks for 2048.
		_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinBufSize>2048?iMinBufSize:2048);
		
		// outer loop will resume if either playback or record is turned on
		Thread currThread = Thread.currentThread();
		while (true) {
			
			try {
				while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
					if (_bIsRecordOn) {
						if (recordSocket == null) {
							if (record == null) {
								
								// Set before the microphone exists and cleared only once the first
								// POST header is written. A microphone or connection failure on
								// the first attempt therefore ends run() with failed notices,
								// while later connection failures are retried.
								bInitialPlayFailed = true;
						
								_recMinSize = AudioRecord.getMinBufferSize(8000,
																		   AudioFormat.CHANNEL_CONFIGURATION_MONO,
																		   AudioFormat.ENCODING_PCM_16BIT);
								// The buffer must hold a whole 1000-sample packet even when the
								// platform minimum is smaller.
								_recMinSize = Math.max(PACKET_SIZE, _recMinSize);
								_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
								_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
								
								record = new AudioRecord(MediaRecorder.AudioSource.MIC,
													 	 8000,
													     AudioFormat.CHANNEL_CONFIGURATION_MONO,
													     AudioFormat.ENCODING_PCM_16BIT,
													     _recMinSize);
								
								record.startRecording();
								// An uninitialized recorder leaves the inner loop, and the break
								// after that loop then ends run().
								if (record.getState()!=AudioRecord.STATE_INITIALIZED)
									break;
							}
							
							URL urlRecord = new URL(_strUrlRecord);
							String strProtocol = urlRecord.getProtocol();
							boolean bIsHttpsRecord = strProtocol.startsWith("https");
							String strRecordIp = urlRecord.getHost();
							int iRecordPort = urlRecord.getPort(); 
							// getPort() is -1 when the URL names no port, so the scheme default is
							// used.
							if (iRecordPort<0) iRecordPort = bIsHttpsRecord ? 443 : 80;
							String strQuery = urlRecord.getQuery();
							if (strQuery != null)
								strQuery = "?" + strQuery;
							else
								strQuery = "";
							String strPath = urlRecord.getPath() + strQuery;
							recordSocket = WebCamUtils.createSocketAndConnect(strRecordIp, iRecordPort, bIsHttpsRecord, WebCamUtils.CONN_TIMEOUT, 15000);
							recordSocket.getInputStream();
							recordOutputStream = recordSocket.getOutputStream();

							// post header
							StringBuilder sb = new StringBuilder();
							sb.append("POST " + strPath + " HTTP/1.0\r\n");
							sb.append("Content-Type: multipart/form-data; boundary=--myboundary\r\n");
							// 1055 is the size of one full part: the 39-byte prefix, 1000 mu-law
							// bytes and the 16-byte postfix.
							sb.append("Content-Length: 1055\r\n");
							String strAuthEncoded = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if (strAuthEncoded != null) {
								sb.append("Authorization: Basic " + strAuthEncoded + "\r\n");
							}
							sb.append("\r\n");
							recordOutputStream.write(sb.toString()
										.getBytes());
							
							// record connection established
							bInitialPlayFailed = false;
						}
						
						// Fills one packet of PACKET_SIZE samples, stopping early on a read error
						// or when both modes are turned off.
						int iInBufIdx = 0;
						do {
							int iNeeded = PACKET_SIZE - iInBufIdx;
							int iRead = record.read(_record_in_buf, iInBufIdx,
									iNeeded);
							if (iRead < 0) {
								Log.e(TAG, "not enough audiorecord samples!");
								break;
							}
							iInBufIdx += iRead;
						} while (iInBufIdx < PACKET_SIZE && (_bIsPlaybackOn || _bIsRecordOn));

						if (iInBufIdx > 0) {
							recordNativeLib.g711_linear2ulawBlock(_record_in_buf, iInBufIdx, _record_out_buf);
							recordOutputStream.write(PACKET_PREFIX.getBytes());
							recordOutputStream.write(_record_out_buf, 0, iInBufIdx);
							recordOutputStream.write(PACKET_POSTFIX.getBytes());
							// Closing after each part makes every packet its own POST; with
							// recordSocket null again, the next pass reconnects and resends the
							// header.
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(recordSocket);
							recordSocket = null;
						}
					} else {
						// Playback needs no work in this thread, since blocks arrive through
						// addPlaybackG711Block; the sleep only paces the flag checks.
						Thread.sleep(250);
					}
				}
				break;
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {				
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				CloseUtils.close(recordSocket);
				recordSocket = null;
			}
			if (bInitialPlayFailed || (!_bIsPlaybackOn &&!_bIsRecordOn) || currThread.isInterrupted()) break;
		}
		
		if (track != null) {
			try {
				track.stop();
				track.release();
			} catch (Exception e) {}
			// Clearing the field makes later addPlaybackG711Block calls skip the released track.
			track=null;
		}
		if (record != null) {
			try {
				record.stop();
				record.release();
			} catch (Exception e) {}
		}
		
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
