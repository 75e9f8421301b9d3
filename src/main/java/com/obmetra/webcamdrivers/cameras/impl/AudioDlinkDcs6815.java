/*
 * Runs two-way audio with a network camera on a worker thread. run() reads boundary-delimited
 * G.726 blocks over HTTP, decodes them natively to 16-bit PCM and plays them on an AudioTrack.
 * When recording is on, it reads the microphone, encodes 2000-sample chunks to G.726 and writes
 * each one, behind a fixed header, down a raw POST socket. The playback, record and full-duplex
 * flags inherited from AudioStub steer each loop pass; unless full duplex is set, switching
 * direction closes the other direction's socket. Any exception or end of stream tears everything
 * down, and an outer loop rebuilds it until both flags are off, the thread is interrupted, or
 * bInitialPlayFailed stays set, which also picks failure over stop notifications.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioDlinkDcs6815 extends AudioStub
{
	static final String TAG=AudioDlinkDcs6815.class.getPackage().getName();
	/**
	 * Playback decoder settings: 8000 Hz times 4 gives the 32000 bit/s G.726 rate passed to
	 * g726_init. Recording hard-codes its own 8000 Hz, so changing these affects only playback.
	 */
	public static int SOURCE_SAMPLE_RATE=8000;
	public static int SOURCE_DEC_BITS=4;

	byte[] _in_buf=null;
	short[] _out_buf=null;
	short[] _record_in_buf=null;
	byte[] _record_out_buf=null;
	String _strUrl=null;
	String _strUrlRecord=null;
	String _strUsername=null;
	String _strPassword=null;

	public AudioDlinkDcs6815(String strUrlRoot, String strPath, String strUrlRecord, String strUsername, String strPassword)
	{
		// The playback URL is root plus path, while the record URL is used whole and parsed later
		// into host, port and path.
		_strUrl=strUrlRoot+strPath;
		_strUrlRecord=strUrlRecord;
		_strUsername=strUsername;
		_strPassword=strPassword;
	}

	static final byte[] AUDIO_RECORD_HEADER={0x01,0,0,0,0x02,0x01,(byte)0x40,0x1f,(byte)0xe8,0x03,0x10,0,0,0,0,0,0,0,0,0,0x01,0,0,0,0,0,0,0};
	@Override
	public void run()
	{
		StringBuilder bufHeader=new StringBuilder();
		Ptr<Integer> resultLength;
		// Starts true so that a session which never opens a socket, or whose recorder fails to
		// initialise, ends with failure notifications; it is cleared once a play or record
		// connection is made.
		boolean bInitialPlayFailed=true;
		AudioRecord audiorecord=null;
		AudioTrack audiotrack=null;
		Socket socket_record=null;
		OutputStream os_record=null;
		WebCamUtils.CreateSocketResponse socket_play=null;
		Thread thisThread=Thread.currentThread();
		do
		{
			try
			{
				int iMinBufferSize=AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
				audiotrack=new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize, AudioTrack.MODE_STREAM);
				audiotrack.play();
				_out_buf=AudioUtils.getMicrophoneOutputBuffer(iMinBufferSize*2);
				final NativeLib nativeLib=NativeLib.getNativeLib();
				// Decoder state lives in a static NativeLib field and is re-initialised on every
				// outer pass, so each reconnect starts decoding fresh.
				NativeLib._g726DecoderState=nativeLib.g726_init(NativeLib._g726DecoderState, SOURCE_SAMPLE_RATE*SOURCE_DEC_BITS, 0, 2);

				if(SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE))
				{
					int iMinBufferSize2=AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
					// Raising the size to at least 2000 leaves room in the input buffer for the
					// 2000 samples the read loop collects per chunk.
					iMinBufferSize2=Math.max(2000,iMinBufferSize2);
					_record_in_buf=AudioUtils.getRecordInputBuffer(iMinBufferSize2);
					_record_out_buf=AudioUtils.getRecordOutputBuffer(iMinBufferSize2/2);
					audiorecord=new AudioRecord(AudioSource.MIC,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,iMinBufferSize2);
					audiorecord.startRecording();
					// A value of 1 is AudioRecord.STATE_INITIALIZED. This break leaves the outer
					// do-while with bInitialPlayFailed still true, so failure is reported.
					if(audiorecord.getState()!=1)
						break;
					// 64000/2 is 32000 bit/s, the same G.726 rate the decoder uses.
					NativeLib._g726EncoderState=nativeLib.g726_init(NativeLib._g726EncoderState, 64000/2, 0, 2);
				}

				mainLoop:
				while(!thisThread.isInterrupted())
				{
					// Playback runs when record is off, or alongside record in full duplex. In
					// half duplex, turning record off first drops the record socket.
					if(!_bIsRecordOn || _bFullDuplex)
					{
						if(socket_record!=null && !_bFullDuplex)
						{
							CloseUtils.close(os_record);
							os_record=null;
							CloseUtils.close(socket_record);
							socket_record=null;
						}

						if(socket_play==null)
						{
							// Reaching this call clears the initial-failure flag, so later drops
							// lead to reconnects rather than failure reports.
							socket_play=WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
							bInitialPlayFailed=false;
						}
						if(socket_play!=null)
						{
							InputStream is=socket_play.getInputStream();
							// The one request above streams the audio; each pass reads the next
							// boundary block.

							resultLength=ThreadLocalVariables.getPtrInteger();
							_in_buf=AudioUtils.getNextBoundaryBlock(is, 0, resultLength, bufHeader);
							// The camera ended the stream: the outer loop reconnects.
							if(_in_buf==null)
								break;
							if(bufHeader!=null)
							{
								// only the first block's header is checked; a mu-law stream can't be decoded as G.726
								if(bufHeader.toString().contains("x-mulaw"))
								{
									bInitialPlayFailed=true;
									// Leaves the loop with the failure flag set, so the outer loop
									// does not retry.
									break;
								}
								bufHeader=null;
							}

							if(_bIsPlaybackOn)
							{
								int iSamples=nativeLib.g726_decode(NativeLib._g726DecoderState, _out_buf, _in_buf, resultLength.get());
								audiotrack.write(_out_buf, 0, iSamples);//write the decoded samples to the track
							}
						}
					}

					if(_bIsRecordOn && audiorecord!=null)
					{
						if(socket_play!=null && !_bFullDuplex)
						{
							WebCamUtils.close(socket_play);
							socket_play=null;
						}
						if(socket_record==null)
						{
							URL url=new URL(_strUrlRecord);
							// With no explicit port in the URL, the default is chosen from the
							// scheme: 443 for https, otherwise 80.
							boolean bSsl=url.getProtocol().startsWith("https");
							String strIp=url.getHost();
							int iPort=url.getPort();
							if(iPort<0)
								iPort=bSsl?443:80;
							String strPath=url.getPath();

							socket_record=WebCamUtils.createSocketAndConnect(strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000);
							os_record=socket_record.getOutputStream();

							StringBuilder s=new StringBuilder();
							// The request declares a zero-length body and keep-alive, and raw
							// encoded audio then follows on the same stream; no response is read.
							s.append("POST "+strPath+" HTTP/1.1\r\n");
							s.append("User-Agent: InetURL/1.0\r\n");
							s.append("Host: "+strIp+":"+iPort+"\r\n");
							s.append("Content-Length: 0\r\n");
							s.append("Connection: Keep-Alive\r\n");
							s.append("Cache-Control: no-cache\r\n");
							String strAuth=WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if(strAuth!=null)
								s.append("Authorization: Basic "+strAuth+"\r\n");
							s.append("\r\n");
							os_record.write(s.toString().getBytes());
							bInitialPlayFailed=false;
						}
						if(socket_record!=null)
						{
							// 2000 samples at 8000 Hz is a quarter second of audio per encoded
							// chunk. read() may return fewer, so offset and remainder are advanced
							// until the chunk is full.
							int iLeft=2000;
							int iOffset=0;
							while(true)
							{
								int iSamples=audiorecord.read(_record_in_buf, iOffset, iLeft);

								// A zero or negative read ends the whole inner loop; the finally
								// block then releases everything and the outer loop may rebuild.
								if(iSamples<=0)
									break mainLoop;

								iLeft-=iSamples;
								iOffset+=iSamples;

								if(iLeft<=0)
								{
									try
									{
										int iBytes=nativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, 2000);
										os_record.write(AUDIO_RECORD_HEADER);
										os_record.write(_record_out_buf, 0, iBytes);
									}
									catch(Exception e)
									{
										// A failed send only notifies; the socket is kept and the
										// loop goes on reading the microphone.
										notifyRecordFailed();
									}
									break;
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				// Everything is released on every outer pass, so the next pass recreates the
				// track, recorder, sockets and codec state from scratch.
				WebCamUtils.close(socket_play);
				socket_play=null;

				if(audiotrack!=null)
				{
					try
					{
						audiotrack.stop();
						audiotrack.release();
					}
					catch(Exception e){}
					audiotrack=null;
				}
				if(audiorecord!=null)
				{
					try
					{
						audiorecord.stop();
						audiorecord.release();
					}
					catch(Exception e){}
					audiorecord=null;
				}
				CloseUtils.close(os_record);
				os_record=null;
				CloseUtils.close(socket_record);
				socket_record=null;
			}
		}
		while(!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !thisThread.isInterrupted());

		if(bInitialPlayFailed)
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
