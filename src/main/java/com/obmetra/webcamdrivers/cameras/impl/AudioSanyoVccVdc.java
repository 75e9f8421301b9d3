/*
 * Streams camera audio in both directions. run connects to the playback URL and reads
 * length-prefixed blocks. It takes the sample rate and codec from a first header block, then
 * decodes each following payload to an AudioTrack. When recording is on, it also opens a second
 * HTTP POST to the record URL, and after each received payload it captures microphone samples at
 * 8000 Hz, G.726-encodes them and writes them there. The AudioStub flags _bIsPlaybackOn,
 * _bIsRecordOn and _bFullDuplex steer the loop, and each connection is torn down in finally and
 * retried until a stop, an interrupt or a failed first attempt.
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
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;

public class AudioSanyoVccVdc extends AudioStub {
	final static String TAG = AudioSanyoVccVdc.class.getPackage().getName();
	String _strUsername;
	String _strPassword;
	String _strUrlPlayback;
	String _strUrlRecord;
	/**
	 * Codec chosen from byte 15 of the header block; it stays MIME_TYPE_UNKNOWN when that byte is
	 * none of 0, 6, 7 or 8.
	 */
	int _mimeType = 0;
	final static int MIME_TYPE_UNKNOWN = 0;
	final static int MIME_TYPE_PCM = 1;
	final static int MIME_TYPE_G711_ULAW = 2;
	final static int MIME_TYPE_G726 = 3;
	final static int MIME_TYPE_G711_ALAW = 4;
	/**
	 * Microphone buffers: 16-bit samples captured at 8000 Hz and their G.726 bytes, allocated
	 * lazily when recording first starts on a connection.
	 */
	short[] _record_in_buf;
	byte[] _record_out_buf;
	/**
	 * Decode buffers: received payload bytes and decoded 16-bit samples, sized from the AudioTrack
	 * minimum but at least 2950.
	 */
	short[] _playback_out_buf;
	byte[] _playback_in_buf;
	ArrayList<Header> _headers;

	/**
	 * Both endpoints are appended to the same root, so a trailing slash on strUrlRoot would
	 * produce a double slash in each path.
	 */
	public AudioSanyoVccVdc(String strUrlRoot, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlRoot + "/cgi-bin/get_audio.cgi";
		_strUrlRecord = strUrlRoot + "/cgi-bin/post_audio.cgi";
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	/**
	 * Reads one block into buf, whose first two bytes give the block's total length big-endian,
	 * counting those two bytes. Returns that length, or -1 when the stream ends early or the
	 * length is below 2 or larger than buf. Example: 0x00 0x30 gives 48, so 46 more bytes are read
	 * at offset 2.
	 */
	int readNextBlock(InputStream is, byte[] buf) throws Exception {
		int output = -1;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 2);
		if(iRead==2) {
			int iLength = ((buf[0]&0xff)<<8) | ((buf[1]&0xff));
			if(iLength<2 || iLength>buf.length) {
				return output;
			}
			iRead = ResourceUtils.readIntoBuffer(is, buf, 2, iLength-2);
			if(iRead==(iLength-2)) {
				output = iLength;
			}
		}
		return output;
	}

	public void run() {
		boolean bInitialPlayFailed = true;
		NativeLib nativeLib = NativeLib.getNativeLib();
		AudioTrack track = null;
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		Socket socket = null;
		OutputStream os = null;
		AudioRecord record = null;
		InputStream is = null;
		Thread currThread = Thread.currentThread();
		while(true) {
			try {
				playbackSocket = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
				is = playbackSocket.getInputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				int iRead = readNextBlock(is, buf);
				// The first block must be a header of at least 46 bytes with type byte buf[3]
				// equal to 2; anything else ends run without reconnecting.
				if(iRead>=46 && buf[3]==2) {
					int iSampleRate = -1;
					// Byte 13 indexes the sample rate; an index outside 0 to 6 leaves -1 and ends
					// run.
					switch(buf[13]) {
					case 0: // 8000
						iSampleRate = 8000;
						break;
					case 1: // 12000
						iSampleRate = 12000;
						break;
					case 2: // 16000
						iSampleRate = 16000;
						break;
					case 3: // 24000
						iSampleRate = 24000;
						break;
					case 4: // 32000
						iSampleRate = 32000;
						break;
					case 5: // 44100
						iSampleRate = 44100;
						break;
					case 6: // 48000
						iSampleRate = 48000;
						break;
					}
					if(iSampleRate>=0) {
						switch(buf[15]) {
						case 0:	// PCM
						{
							_mimeType = MIME_TYPE_PCM;
							int pcmFormat;
							// Byte 11 equal to 1 selects 16-bit samples; any other value is played
							// as 8-bit.
							if(buf[11]==1) {
								pcmFormat = AudioFormat.ENCODING_PCM_16BIT;
							} else {
								pcmFormat = AudioFormat.ENCODING_PCM_8BIT;
							}
							int minSize =  AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, pcmFormat );
							track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, pcmFormat, minSize, AudioTrack.MODE_STREAM );
							track.play();
							// The minimum is raised only after the track is built, so the track
							// keeps the platform minimum while payloads up to 2950 bytes still fit
							// the buffers.
							minSize = Math.max(minSize, 2950);
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
						}
							break;
						case 6: // G711 alaw
						{
							_mimeType = MIME_TYPE_G711_ALAW;
							int minSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
											   AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
											   minSize, AudioTrack.MODE_STREAM);
							track.play();
							minSize = Math.max(minSize, 2950);
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
						}
							break;
						case 7: // G726
						{
							_mimeType = MIME_TYPE_G726;
							int minSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
											   AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
											   minSize, AudioTrack.MODE_STREAM);
							track.play();
							minSize = Math.max(minSize, 2950);
							// The sample buffer is requested at twice the input size. The decoder
							// is initialised with 4 × the sample rate, e.g. 32000 for 8000 Hz, and
							// its state is held in a static NativeLib field.
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize*2);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
							NativeLib._g726DecoderState = nativeLib.g726_init(NativeLib._g726DecoderState, 4*iSampleRate, 0, 2);
						}
							break;
						case 8: // G711 ulaw
						{
							_mimeType = MIME_TYPE_G711_ULAW;
							int minSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
											   AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
											   minSize, AudioTrack.MODE_STREAM);
							track.play();
							minSize = Math.max(minSize, 2950);
							_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(minSize);
							_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(minSize);
						}
							break;
						default:
							_mimeType = MIME_TYPE_UNKNOWN;
							break;
						}
						if(_mimeType!=MIME_TYPE_UNKNOWN) {
							int recMinSize = 0;
							// Set once a codec is known and never reset, so failures on later
							// reconnects end as stopped rather than failed.
							bInitialPlayFailed = false;
							playLoop:
							while(_bIsPlaybackOn || _bIsRecordOn) {
								if(currThread.isInterrupted()) {
									break;
								}
								// change media type in middle of stream is not supported
								iRead = readNextBlock(is, buf);
								// Data blocks carry type 0 and at least 20 bytes; any other block,
								// including a new header, drops this connection, which then
								// reconnects if still wanted.
								if(iRead<20 || buf[3]!=0) {
									break;
								}
								// Bytes 18–19 give the payload length big-endian; the payload
								// follows the block on the stream and is read separately.
								int iLength = ((buf[18]&0xff)<<8) | (buf[19]&0xff);
								if(iLength>_playback_in_buf.length) {
									break;
								}
								iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength);
								if(iRead>=iLength) {
									// While recording in half-duplex mode, the payload is still
									// consumed but not played.
									if(!_bIsRecordOn || _bFullDuplex) {
										switch(_mimeType) {
										case MIME_TYPE_UNKNOWN:
											break;
										case MIME_TYPE_PCM:
											track.write(_playback_in_buf, 0, iRead);
											break;
										case MIME_TYPE_G711_ULAW:
											// G.711 yields one sample per byte, so iRead bytes
											// become iRead samples.
											nativeLib.g711_ulaw2linearBlock(_playback_in_buf, iRead, _playback_out_buf);
											track.write(_playback_out_buf, 0, iRead);
											break;
										case MIME_TYPE_G726:
										{
											// G.726 returns its own sample count, which is what
											// gets written.
											int iSamples = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, iRead);
											track.write(_playback_out_buf, 0, iSamples);
										}
											break;
										case MIME_TYPE_G711_ALAW:
											nativeLib.g711_alaw2linearBlock(_playback_in_buf, iRead, _playback_out_buf);
											track.write(_playback_out_buf, 0, iRead);
											break;
										}
									}
									// Recording is paced by playback: one microphone chunk is
									// captured and sent per received payload.
									if(_bIsRecordOn) {
										if(socket==null) {
											if(record==null) {
												// recMinSize is the number of samples read per
												// chunk, at least 1200 (150 ms at 8000 Hz); the
												// encoded buffer is requested at four times that.
												recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
												recMinSize = Math.max(1200, recMinSize);
												_record_in_buf = AudioUtils.getRecordInputBuffer(recMinSize);
												_record_out_buf = AudioUtils.getRecordOutputBuffer(recMinSize*4);
												record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recMinSize);
												record.startRecording();
												// This break leaves the stream loop and closes the
												// connection.
												if(record.getState()!=AudioRecord.STATE_INITIALIZED) {
													break;
												}
												if(nativeLib!=null) {
													nativeLib = NativeLib.getNativeLib();
													NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2);
												}
											}
										}
										if(socket==null) {
											URL url = new URL(_strUrlRecord);
											boolean bSsl = url.getProtocol().startsWith("https");
											String strIp = url.getHost();
											int iPort = url.getPort();
											// With no explicit port, the port follows the scheme:
											// 443 for https, 80 otherwise.
											if(iPort<0) {
												if(bSsl) {
													iPort = 443;
												} else {
													iPort = 80;
												}
											}
											String query = (url.getQuery()!=null) ? "?" + url.getQuery() : "";
											String strPath = url.getPath() + query;
											socket = WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
											socket.getInputStream();
											os = socket.getOutputStream();
											StringBuilder sb = new StringBuilder();
											sb.append("POST " + strPath + " HTTP/1.1\r\n");
											String encoding = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
											if(encoding!=null) {
												sb.append("Authorization: Basic " + encoding + "\r\n");
											}
											// The large fixed Content-Length keeps the request
											// body open while encoded chunks are appended for the
											// life of the connection.
											sb.append("Content-Length: 9999999\r\n");
											sb.append("\r\n");
											os.write(sb.toString().getBytes());
											bInitialPlayFailed = false;
										}
										int offset = 0;
										// Fills _record_in_buf up to recMinSize samples and stops
										// early if both flags clear; a negative read abandons the
										// whole connection.
										while(true) {
											int len = recMinSize - offset;
											iRead = record.read(_record_in_buf, offset, len);
											if(iRead<0) {
												Log.e(TAG, "not enough audiorecord samples!");
												break playLoop;
											}
											offset += iRead;
											if(!_bIsPlaybackOn && !_bIsRecordOn) {
												break;
											}
											if(offset>=recMinSize) {
												break;
											}
										}
										if(offset>0) {
											// Encodes only the samples actually read; iLength is
											// reused to hold the encoded byte count.
											iLength = nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, offset);
											os.write(_record_out_buf, 0, iLength);
										}
									}
								} else {
									break;
								}
							}
						} else {
							break;
						}
					} else {
						break;
					}
				} else {
					break;
				}
			} catch(Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Every resource, including the AudioTrack and AudioRecord, is released per
				// connection, so each reconnect rebuilds them from a fresh header.
				CloseUtils.close(is);
				is = null;
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;
				if(track!=null) {
					try {
						track.stop();
						track.release();
					} catch(Exception e) {
					}
					track = null;
				}
				if(record!=null) {
					try {
						record.stop();
						record.release();
					} catch(Exception e) {
					}
					record = null;
				}
				CloseUtils.close(os);
				os = null;
				CloseUtils.close(socket);
				socket = null;
			}
			// Example: a first connect that throws leaves bInitialPlayFailed true and stops here.
			// After one good header, a dropped connection reconnects until both flags clear or the
			// thread is interrupted.
			if(bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				break;
			}
		}
		if(bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
