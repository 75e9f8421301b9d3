/*
 * Streams raw 16-bit mono PCM from a URL fetched with the stored credentials and plays it through
 * an AudioTrack at SOURCE_SAMPLE_RATE. run reads blocks and writes them while playback is on,
 * reconnecting after the stream ends or fails as long as the first connection succeeded and
 * playback or record is on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioRawPcm extends AudioStub {
	/**
	 * Shared by all instances and read each time run creates a track.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;
	
    static final String TAG = AudioRawPcm.class.getPackage().getName();
	String _strUrl, _strUsername, _strPassword;	
	
	byte[] _in_buf;
	
	public AudioRawPcm(String strUrl,
			String strUsername, String strPassword) {
		super();
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	public void run() {
		boolean bInitialPlayFailed = true;
		WebCamUtils.CreateSocketResponse playbackSocket = null;
        AudioTrack track = null;
    	Thread currThread = Thread.currentThread();
		do {
	        try {
				playbackSocket = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);

				InputStream stream = playbackSocket.getInputStream();
				// Success is counted once the stream is open, before the track exists, so a later
				// track error leads to reconnects rather than failure notices.
				bInitialPlayFailed = false;
				
	            int minBufferSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
	            		AudioFormat.ENCODING_PCM_16BIT);
	            track = new AudioTrack(AudioManager.STREAM_MUSIC,
	            		SOURCE_SAMPLE_RATE,
	                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
	                    AudioTrack.MODE_STREAM);
	            track.play();
	            
	            _in_buf = AudioUtils.getMicrophoneInputBuffer(minBufferSize);
	            
	    		while (!currThread.isInterrupted()) {
					// Reads at most minBufferSize bytes; a length of zero or less means end of
					// stream and closes this connection.
					int iLen = ResourceUtils.readIntoBuffer(stream, _in_buf, 0, minBufferSize);
					if (iLen <= 0) {
					    break;
					}
					// With playback off, data is still read and then dropped, so the stream keeps
					// draining.
					if (_bIsPlaybackOn) {
				        track.write(_in_buf, 0, iLen);
					}
				}
				
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				WebCamUtils.close(playbackSocket);
				playbackSocket = null;
				if (track != null) {
		            try {
						track.stop();
						track.release();
					} catch (Exception e1) {
					}
				}
				track = null;
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
		
    	if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
    	}
    	else {
    		notifyPlaybackStopped();
			notifyRecordStopped();
    	}
	}
}
