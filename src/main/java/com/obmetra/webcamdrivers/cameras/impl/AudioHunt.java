/*
 * Streams two-way audio with a network camera. The code learns the camera's audio codec once from
 * a settings page, then runs one loop. Playback reads fixed-size packets from a stream URL,
 * decodes G.711 µ-law or G.726 through NativeLib, and writes them to an AudioTrack. Recording
 * captures microphone samples, encodes them to µ-law, and sends them over a raw socket with
 * framing headers. Unless _bFullDuplex is set, recording shuts the playback connection and
 * playback shuts the record socket. After a failure the outer loop reconnects, but only if
 * something had already started, and it finally reports either failed or stopped.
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
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioHunt extends AudioStub 
{
	static final String TAG = AudioHunt.class.getPackage().getName();

	/**
	 * These codes are compared with the integer parsed from the camera's "Audio_Type=" value; 0
	 * means the codec is not known yet.
	 */
	static final int MIME_TYPE_UNKNOWN = 0x00;
	static final int MIME_TYPE_G711_ULAW = 0x02;
	static final int MIME_TYPE_G726_24K = 0x07;
	static final int MIME_TYPE_G726_32K = 0x08;

	/**
	 * Kept across reconnect attempts, so the settings page is fetched only while this is still
	 * unknown.
	 */
	int mimeType = MIME_TYPE_UNKNOWN;

	String _strUrlRoot, _strUrlPlayback, _strUrlRecord;
	String _strUsername, _strPassword;

	// -----------------------------------------------------------------------
	public AudioHunt(final String strUrlRoot, final String strUsername, final String strPassword)
	{
		_strUrlRoot = strUrlRoot;
		// Both endpoint URLs are fixed here from the root; later they are only read.
		_strUrlPlayback = _strUrlRoot + "/GetStream.cgi?Audio=0";
		_strUrlRecord = _strUrlRoot + "/Chatting.cgi?Chatting=1";
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	
	// ------------------------------------------------------------------------
	short[] _playback_out_buf;
	/**
	 * Sized when an AudioTrack or AudioRecord is created and reused for every later packet or
	 * block.
	 */
	byte[] _playback_in_buf;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	
	// ------------------------------------------------------------------------
	// headers sent on the record socket: once when the chat starts, then before each audio block
	static final byte[] RECORD_START_HEADER;
	static final byte[] RECORD_AUDIO_HEADER;
	static 
	{
		// Indices skipped by the i += steps stay zero, so only the explicitly assigned bytes are
		// non-zero.
		byte[] startHeader = new byte[23];
		int i = 0;
		startHeader[i++] = 0x33;
		startHeader[i++] = 0x32;
		startHeader[i++] = 0x39;
		startHeader[i++] = 0x37;
		startHeader[i++] = 0x14;
		startHeader[i++] = 0x0b;
		i += 6;
		startHeader[i++] = 6;
		i += 7;
		startHeader[i++] = 2;
		startHeader[i++] = 0x41;
		RECORD_START_HEADER = startHeader;

		byte[] audioHeader = new byte[20];
		i = 0;
		audioHeader[i++] = 0x33;
		audioHeader[i++] = 0x32;
		audioHeader[i++] = 0x39;
		audioHeader[i++] = 0x37;
		audioHeader[i++] = 0x14;
		audioHeader[i++] = 0x05;
		i += 7;
		audioHeader[i++] = 0x0a;
		i += 4;
		audioHeader[i++] = 0x02;
		RECORD_AUDIO_HEADER = audioHeader;
	}

	// ------------------------------------------------------------------------
	@Override
	public void run()
	{
		// stays true until playback or recording has been started once
		boolean bError = true;
		// These are declared outside the try so the finally block can release whatever one
		// connection attempt opened.
		WebCamUtils.CreateSocketResponse playbackSr = null;
		InputStream playbackInputStream = null;
		AudioTrack trk = null;
		Socket recordSock = null;
		OutputStream recordOutputStream = null;
		AudioRecord rec = null;
		
		Thread currThread = Thread.currentThread();
		do
		{
			try
			{
				NativeLib nl = NativeLib.getNativeLib();
				int iRecordMinSize = 0;
				if (mimeType == MIME_TYPE_UNKNOWN)
				{
					// If the page can't be loaded or has no Audio_Type field, µ-law is assumed.
					mimeType = MIME_TYPE_G711_ULAW;
					String strTypeUrl = _strUrlRoot + "/GetMultimedia.cgi";
					String strHtml = WebCamUtils.loadWebCamTextManual(strTypeUrl, _strUsername, _strPassword, 15000);
					if (strHtml != null)
					{
						int iStart = StringUtils.indexOf(strHtml, "Audio_Type=", 0, true);
						if (iStart > 0)
						{
							// The value runs up to the next '<'; if parsing gives
							// MIME_TYPE_UNKNOWN, the check below ends run with bError still true.
							int iEnd = strHtml.indexOf("<", iStart);
							strHtml = strHtml.substring(iStart, iEnd);
							mimeType = StringUtils.toint(strHtml, 0);
						}
					}
				}
				
				// This break leaves the outer do-while, so the finally block runs and both failure
				// notifications fire.
				if (mimeType == MIME_TYPE_UNKNOWN)
					break;
				
				ThreadLocalVariables.getPtrInteger();
				audioLoop:
				while (true)
				{
					// An interrupt exits audioLoop, and the outer loop condition also rejects an
					// interrupted thread.
					if (currThread.isInterrupted())
						break;

					if (!_bIsRecordOn || _bFullDuplex)
					{
						// In half duplex the record socket is dropped once recording is off, but
						// the AudioRecord stays open for reuse.
						if (recordSock != null && !_bFullDuplex)
						{
							CloseUtils.close(recordOutputStream);
							recordOutputStream = null;
							CloseUtils.close(recordSock);
							recordSock = null;
						}

						if (_bIsPlaybackOn && playbackSr == null)
						{
							if (trk == null)
							{
								switch(mimeType)
								{
									case MIME_TYPE_G711_ULAW:
									{
										int iMin = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMin, AudioTrack.MODE_STREAM);
										trk.play();

										// A µ-law byte decodes to exactly one sample, so playback
										// buffers are only raised to a floor of 2048.
										iMin = Math.max(iMin, 2048);
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMin);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMin);
										break;
									}
									
									case MIME_TYPE_G726_24K:
									{
										int iMin = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMin, AudioTrack.MODE_STREAM);
										trk.play();

										// 24 kbit/s G.726 packs 3 bits per sample
										int iPlayMinSize = (iMin + 7) / 8 * 8;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlayMinSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlayMinSize / 3);
		
										// The decoder state lives in a static NativeLib field and
										// is re-initialised each time a track is built.
										NativeLib._g726DecoderState = nl.g726_init(NativeLib._g726DecoderState, 24000, 0, 2);
										break;
									}
									
									case MIME_TYPE_G726_32K:
									{
										int iMin = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
										trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMin, AudioTrack.MODE_STREAM);
										trk.play();

										// 32 kbit/s G.726 packs 4 bits per sample
										int iPlayMinSize = (iMin + 1) / 2 * 2;
										_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iPlayMinSize);
										_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iPlayMinSize / 2);
		
										NativeLib._g726DecoderState = nl.g726_init(NativeLib._g726DecoderState, 32000, 0, 2);
										break;
									}

									default:
										// An unsupported codec leaves audioLoop without clearing
										// bError.
										break audioLoop;
								}
							}
							
							playbackSr = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							playbackInputStream = playbackSr.getInputStream();

							// stream header
							int iReadLen = ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf, 0, 41);
							if (iReadLen < 41)
								break;
							if (_playback_in_buf[0] != 0x33)
								break;
							// Once any stream has started, later breaks and exceptions lead to a
							// reconnect instead of a failure report.
							bError = false;
						}
					
						if (playbackSr != null)
						{
							// packet header followed by a fixed size payload
							int iReadLen = ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf, 0, 20);
							if (iReadLen < 20 || _playback_in_buf[0] != 0x33)
								break;
							
							// The 20-byte header is overwritten by the 320-byte payload, since
							// only the payload is decoded.
							iReadLen = ResourceUtils.readIntoBuffer(playbackInputStream, _playback_in_buf, 0, 320);
							if (iReadLen < 320)
								break;

							switch(mimeType)
							{
								case MIME_TYPE_G711_ULAW:
								{
									// µ-law gives one sample per byte, so 320 bytes give 320
									// samples, or 40 ms at 8 kHz.
									nl.g711_ulaw2linearBlock(_playback_in_buf, iReadLen, _playback_out_buf);
									trk.write(_playback_out_buf, 0, iReadLen);
									break;
								}
									
								case MIME_TYPE_G726_24K:
								case MIME_TYPE_G726_32K:
								{
									// The decoder returns its sample count; at 32 kbit/s, 320
									// bytes hold 640 four-bit samples.
									int iSamples = nl.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, _playback_in_buf, iReadLen);
									trk.write(_playback_out_buf, 0, iSamples);
									break;
								}

								default:
									break;
							}
						}
					}
					
					// With recording off, the loop keeps serving playback only.
					if (!_bIsRecordOn)
						continue;

					if (!_bFullDuplex)
					{
						// Closing the playback connection forces a fresh connection and
						// stream-header check when recording turns off again.
						CloseUtils.close(playbackInputStream);
						playbackInputStream = null;
						
						WebCamUtils.close(playbackSr);
						playbackSr = null;
					}
					
					if (recordSock == null)
					{
						if (rec == null)
						{
							iRecordMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
							// At least 1280 samples per block, which is 160 ms at 8 kHz; the
							// output buffer gets four times that.
							iRecordMinSize = Math.max(1280, iRecordMinSize);
							_record_in_buf = AudioUtils.getRecordInputBuffer(iRecordMinSize);
							_record_out_buf = AudioUtils.getRecordOutputBuffer(iRecordMinSize * 4);
							
							rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iRecordMinSize);
							rec.startRecording();
							// If the recorder failed to initialise, audioLoop is left before any
							// socket is opened.
							if (rec.getState() != AudioRecord.STATE_INITIALIZED)
								break;
						}

						// open the chat connection and send the start header
						URL url = new URL(_strUrlRecord);
						// The chat endpoint is driven over a raw socket, so host, port and path
						// are taken apart by hand, with the port defaulting to 443 or 80.
						boolean bUseSsl = url.getProtocol().startsWith("https");
						String strIp = url.getHost();
						int iPort = url.getPort();
						if (iPort < 0)
						{
							if (bUseSsl)
								iPort = 443;
							else
								iPort = 80;
						}
						
						String strQuery = url.getQuery();
						if (strQuery != null)
							strQuery = '?' + strQuery;
						else
							strQuery = "";
						
						String strPath = url.getPath() + strQuery;
						recordSock = WebCamUtils.createSocketAndConnect(strIp, iPort, bUseSsl, WebCamUtils.CONN_TIMEOUT, 15000);
						InputStream postInputStream = recordSock.getInputStream();
						recordOutputStream = recordSock.getOutputStream();

						StringBuilder sb = new StringBuilder();
						// A minimal request is written by hand, adding Basic auth only when
						// credentials produce a string.
						sb.append("GET " + strPath + " HTTP/1.1\r\n");
						String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
						if (strAuth != null)
							sb.append("Authorization: Basic ").append(strAuth).append("\r\n");
						sb.append("\r\n");
						recordOutputStream.write(sb.toString().getBytes());
						
						byte[] buf = ResourceUtils.getReadBuf();
						// The reply is read once and discarded without being checked; then the
						// start header opens the audio stream.
						postInputStream.read(buf);
						
						recordOutputStream.write(RECORD_START_HEADER);
						bError = false;
					}

					// read microphone samples, encode to G.711 ulaw and send
					int iSamples = 0;
					// The buffer is filled until it is full or both modes have been switched off,
					// so a partial block can still be sent.
					do
					{
						int iRead = rec.read(_record_in_buf, iSamples, iRecordMinSize - iSamples);
						// A negative read is an AudioRecord error code and ends the whole audio
						// loop.
						if (iRead < 0)
						{
							Log.e(TAG, "not enough audiorecord samples!");
							break audioLoop;
						}
						iSamples += iRead;
					}
					while (iSamples < iRecordMinSize && (_bIsPlaybackOn || _bIsRecordOn));

					if (iSamples > 0)
					{
						// µ-law uses one byte per sample, so iSamples bytes follow each 20-byte
						// audio header.
						nl.g711_linear2ulawBlock(_record_in_buf, iSamples, _record_out_buf);
						recordOutputStream.write(RECORD_AUDIO_HEADER);
						recordOutputStream.write(_record_out_buf, 0, iSamples);
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions are only logged; the finally block releases everything and the outer
				// loop decides whether to reconnect.
				Log.e(TAG, "exception", e);
			}
			finally
			{
				// This runs after every attempt, so each reconnect builds a new track, recorder
				// and both connections from scratch.
				CloseUtils.close(playbackInputStream);
				playbackInputStream = null;
				
				WebCamUtils.close(playbackSr);
				playbackSr = null;

				if (trk != null)
				{
					try
					{
						trk.stop();
						trk.release();
					}
					catch (Exception e) { }
					trk = null;
				}

				if (rec != null)
				{
					try
					{
						rec.stop();
						rec.release();
					}
					catch (Exception e) { }
					rec = null;
				}
				
				CloseUtils.close(recordOutputStream);
				recordOutputStream = null;
				
				CloseUtils.close(recordSock);
				recordSock = null;
			}
		} while (!bError && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());

		// bError is still true only if neither playback nor recording ever got past its start
		// header.
		if (bError)
		{
			notifyPlaybackFailed();
			notifyRecordFailed();
		}
		else
		{
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
