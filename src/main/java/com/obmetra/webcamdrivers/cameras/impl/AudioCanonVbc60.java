/*
 * Streams a camera's G.711 µ-law audio over HTTP and plays it through an AudioTrack on a worker
 * thread. run() opens the playback URL once _bIsPlaybackOn is set and picks the codec from
 * Content-Type. It skips the stream header, then loops reading fixed chunks, decoding them with
 * NativeLib and writing the samples to the track. The outer loop tears down the socket and track
 * and reconnects for as long as a connection has succeeded, playback stays on and the thread is
 * not interrupted. It ends by reporting either failure or a normal stop to the base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioCanonVbc60 extends AudioStub 
{
	static final String TAG = AudioCanonVbc60.class.getPackage().getName();
		
	String _strUrlPlayback;
	String _strUsername;
	String _strPassword;
	
	/**
	 * Raw µ-law bytes read from the socket; sized from the AudioTrack minimum buffer when the
	 * track is created.
	 */
	byte[] _playback_in_buf;
	/**
	 * Decoded 16-bit PCM samples for AudioTrack; one µ-law byte becomes one short.
	 */
	short[] _playback_out_buf;
	
	static final int MIME_TYPE_UNKNOWN = 0;
	static final int MIME_TYPE_G711_ULAW = 1;

	public AudioCanonVbc60(String strUrlPlayback, String strUsername, String strPassword) 
	{
		_strUrlPlayback = strUrlPlayback;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
			
	@Override
	public void run() 
	{		
		WebCamUtils.CreateSocketResponse response = null;
		InputStream is = null;
		AudioTrack audioTrack = null;
		// Stays true until a connection gets through header parsing; it both ends the retry loop
		// and selects notifyPlaybackFailed over notifyPlaybackStopped.
		boolean bFailure = true;
		
		final Thread thisThread = Thread.currentThread();

		do
		{
			try
			{
				int iReadAmt;
				int iTotalRead;
				int c;
				int cLast;
				
				NativeLib nativeLib = NativeLib.getNativeLib();
				
				int iFormat = MIME_TYPE_UNKNOWN;
				ThreadLocalVariables.getPtrInteger();
				
				readLoop:
				while(true)
				{				
					if(thisThread.isInterrupted() == true)
					{
						break;
					}
										
					// Connects lazily, only when playback is requested and no response is open, so
					// each pass of the outer loop makes one connection.
					if((_bIsPlaybackOn == true) && (response == null))
					{
						response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, 
								null, WebCamUtils.READ_TIMEOUT, null, false);
						is = response.getInputStream();
						String strMimeType = WebCamUtils.getHeaderValue(response.getResponseHeadersMap(), "Content-Type");
						// Only this content type is decoded; any other leaves iFormat unknown and
						// ends the read loop through the default branch below.
						if("application/x-wva-100".equalsIgnoreCase(strMimeType) == true)
						{
							iFormat = MIME_TYPE_G711_ULAW;
						}
						
						// The track is created once per connection, and both buffers are sized
						// from the same minimum so that a chunk always fits in them.
						if(audioTrack == null)
						{
							switch(iFormat)
							{
							case MIME_TYPE_G711_ULAW:
								//------------- format size in ulaw
								// sample rate, bitsize, + numchannels == bits per sample
								// samplerate=8000 * 8bits * 1channel == 64kbits/sec == 8000 bytes/sec
								
								//------------- format size in linear
								// samplerate of 8000 * 2bytes/sample * 1 channel == 16000 bytes/sec. 
		
						        int iMinBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
						        		AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize, AudioTrack.MODE_STREAM);
						        
						        audioTrack.play();
						        
								_playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iMinBufferSize);
								_playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinBufferSize);
						        
						        break;
						        
							default:
								Log.e(TAG, "audio format " + strMimeType + " not supported yet.");
								break readLoop;
							}
						}
						
						if(audioTrack != null)
						{
							cLast = 0;
							
							// Skip to the end of the header, marked by the bytes '5' '6'
							while(true)
							{
								c = is.read();
								if(c < 0)
								{
									break readLoop;
								}
								
								// After the two marker bytes, 8 more bytes are discarded so that
								// reading starts at audio data; end of stream here ends the
								// connection.
								if((c == 0x36) && (cLast == 0x35))
								{
									is.skip(8);
									break;
								}
								
								cLast = c;
							}
						}
						
						bFailure = false;
					}
				
					if(response != null)
					{
						// Collects exactly 80 bytes, because a single read may return less. At
						// 8000 one-byte samples per second that is 80 samples, or 10 ms of audio
						// per write.
						for(iTotalRead= 0; iTotalRead < 80;)
						{
							iReadAmt = ResourceUtils.readIntoBuffer(is, _playback_in_buf, iTotalRead, 80 - iTotalRead);
							if(iReadAmt <= 0)
							{
								break readLoop;
							}
							
							if(thisThread.isInterrupted() == true)
							{
								break readLoop;
							}
							
							iTotalRead += iReadAmt;
						}
						
						switch(iFormat)
						{
						case MIME_TYPE_G711_ULAW:
							nativeLib.g711_ulaw2linearBlock(_playback_in_buf, iTotalRead, _playback_out_buf);					
							
							// iTotalRead counts bytes in and shorts out alike, because µ-law
							// decodes one to one.
							audioTrack.write(_playback_out_buf, 0, iTotalRead);
							break;
							
						default:
							break;
						}
						
						// Discards 12 bytes that follow each 80-byte audio chunk in this stream.
						is.skip(12);
						continue;
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "exception", e);
			}
			finally
			{
				// Release any references we have to objects
				
				CloseUtils.close(is);
				is = null;
		
				// The finally block runs on every exit from the read loop, normal or by exception,
				// so the next outer pass starts with no socket and no track.
				WebCamUtils.close(response);
				response = null;
	
				if(audioTrack != null)
				{
					try
					{
						audioTrack.stop();
						audioTrack.release();
					}
					catch(Exception ignored)
					{					
					}
					
					audioTrack = null;
				}
			}
		}
		while((bFailure == false) && (_bIsPlaybackOn == true) && (thisThread.isInterrupted() == false));
		
		if(bFailure)
		{
			notifyPlaybackFailed();
		}
		else
		{
			notifyPlaybackStopped();
		}
	}

}
