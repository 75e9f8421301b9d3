/*
 * Plays WAV-framed audio from a camera. run connects to one URL and pulls boundary-delimited
 * blocks. It checks each block for a RIFF header, reads its sample rate and PCM payload, and
 * writes the payload to a 16-bit mono AudioTrack. The track is built from the first block's sample
 * rate and reused for all later blocks and reconnects. setExtraSkip and setIgnoreWaveLength adjust
 * where the payload starts and how its length is found.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioToshibaIkWb15 extends AudioStub {
	final static String TAG = AudioToshibaIkWb15.class.getPackage().getName();
	String _strUsername;
	String _strPassword;
	String _strUrl;
	int _iExtraSkip;
	boolean _bIgnoreWaveLength = true;
	
	public AudioToshibaIkWb15(String strUrl, String strUsername, String strPassword) {
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}
	
	public void setExtraSkip(int iExtraSkip) {
		_iExtraSkip = iExtraSkip;
	}
	
	public void setIgnoreWaveLength(boolean bIgnoreWaveLength) {
		_bIgnoreWaveLength = bIgnoreWaveLength;
	}
	
	public void run() {
		boolean bInitialPlayFailed = true;
		AudioTrack track = null;
		WebCamUtils.CreateSocketResponse playbackSocket = null;
		Thread currThread = Thread.currentThread();
		Ptr<Integer> resultLength = new Ptr<Integer>();
		try {
			while(true) {
				try {
					playbackSocket = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
					InputStream is = playbackSocket.getInputStream();
					while(_bIsPlaybackOn || _bIsRecordOn) {
						if(currThread.isInterrupted()) {
							break;
						}
						byte[] buf = AudioUtils.getNextBoundaryBlock(is, resultLength);
						if(buf==null && resultLength.get()<=100) {
							break;
						}
						if(buf[0]!='R' || buf[1]!='I' || buf[2]!='F' || buf[3]!='F') {
							break;
						}
						int iOffset = 12;
						// The sample rate is little-endian at bytes 24–25 of the block.
						int iSampleRate = ((buf[12+iOffset] & 0xff)) | ((buf[13+iOffset] & 0xff) << 8);
						// The payload starts at 44 plus the extra skip, e.g. 44 with no skip; the
						// four bytes before it hold the WAV data length, little-endian.
						iOffset += _iExtraSkip + 32;
						int iLength;
						if(_bIgnoreWaveLength) {
							// Example: a 1068-byte block with no skip gives 1068 − 44 = 1024
							// payload bytes.
							iLength = resultLength.get() - iOffset;
						} else {
							iLength = ((buf[iOffset - 4] & 0xff)) | ((buf[iOffset - 3] & 0xff) << 8) | ((buf[iOffset - 2] & 0xff) << 16) | ((buf[iOffset - 1] & 0xff) << 24);
						}
						long lLength = iLength;
						if(track==null) {
							int minSize =  AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
							track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM );
							track.play();
							bInitialPlayFailed = false;
						}
						// With only recording on, blocks are still read but not played.
						if(_bIsPlaybackOn) {
							track.write(buf, iOffset, (int)lLength);
						}
					}
				} catch(Exception e) {
					Log.e(TAG, "exception", e);
				} finally {
					WebCamUtils.close(playbackSocket);
					playbackSocket = null;
				}
				// A failure before the first track is built stops run; after that, dropped
				// connections reconnect until both flags clear or the thread is interrupted.
				if(bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
					break;
				}
			}
		} finally {
			// the track is kept across reconnects and released only once playback ends
			if(track!=null) {
				try {
					track.stop();
					track.release();
				} catch(Exception e) {
				}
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
