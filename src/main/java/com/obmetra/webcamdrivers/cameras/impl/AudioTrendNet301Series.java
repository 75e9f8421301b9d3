/*
 * Plays camera audio on the calling thread. It connects a socket, then, in a loop, sends a fixed
 * GET line and the auth bytes for each block and reads the next boundary-delimited block. Each
 * payload is either written straight to an AudioTrack or decoded first with the native vox ADPCM
 * decoder. On any exception the socket and track are released and the outer loop reconnects. It
 * stops when the first connection never succeeded, when both AudioStub playback and record flags
 * are off, or when the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioTrendNet301Series extends AudioStub
{
	static final String TAG=AudioTrendNet301Series.class.getPackage().getName();

	/**
	 * Rate for both the AudioTrack and the decoded PCM; it is public and mutable, so a change only
	 * affects tracks created afterwards.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;

	String _strUrl, _strUsername, _strPassword;
	byte[] _bytesGet;
	byte[] _bytesAuth;
	byte[] _in_buf;
	short[] _out_buf;

	public AudioTrendNet301Series(String strUrl, String strUsername, String strPassword, byte[] bytesAuth) {
		_strUrl=strUrl;
		_strUsername=strUsername;
		_strPassword=strPassword;
		_bytesGet="GET /goform/audio2 HTTP/1.0\r\n".getBytes();
		_bytesAuth=bytesAuth;
	}

	@Override
	public void run() {
		// Cleared only after a socket and both streams are obtained, so failing on the very first
		// attempt reports failure and ends the loop instead of retrying forever.
		boolean bInitialPlayFailed=true;
		Socket conn=null;
		AudioTrack track=null;

		Thread currThread=Thread.currentThread();
		while(true) {
			try {
				conn=WebCamUtils.createSocketManual(_strUrl, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null);
				InputStream is=conn.getInputStream();
				OutputStream os=conn.getOutputStream();
				bInitialPlayFailed=false;

				int minSize=AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				track=new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minSize, AudioTrack.MODE_STREAM);  
				track.play();

				_out_buf=AudioUtils.getMicrophoneOutputBuffer(10000);

				NativeLib nativeLib=NativeLib.getNativeLib();
				// The decoder state lives in a static on NativeLib; the previous state is passed
				// in and the returned one stored again on every reconnect.
				NativeLib._voxDecoderState=nativeLib.vox_init(NativeLib._voxDecoderState);
				while(true) {
					// Make sure we're supposed to still be playing
					if(currThread.isInterrupted()) {break;}

					os.write(_bytesGet);
					os.write(_bytesAuth);

					// Thread-local holder that receives the byte length of the block read next.
					Ptr<Integer> resultLength=ThreadLocalVariables.getPtrInteger();
					_in_buf=AudioUtils.getNextBoundaryBlock(is, resultLength);

					if(_bIsPlaybackOn){
						// Byte 2 of the 16-byte block header selects the payload format; a
						// 336-byte block with byte 2 equal to 0 plays 320 bytes from offset 16.
						if(_in_buf[2]==0) {
							track.write(_in_buf, 16, resultLength.get()-16);
						} else if(_in_buf[2]==1) {
							// ADPCM block: decode to linear PCM before playing
							int iAdpcmBytes=resultLength.get()-16;
							// The decoder takes the array without an offset, so the payload is
							// moved to the front first.
							System.arraycopy(_in_buf, 16, _in_buf, 0, iAdpcmBytes);
							// each ADPCM byte holds two 4-bit samples
							if(_out_buf==null || _out_buf.length<iAdpcmBytes*2) {
								// For example, 160 ADPCM bytes need room for 320 shorts.
								_out_buf=new short[iAdpcmBytes*2];
							}
							int iSamples=nativeLib.vox_adpcm2linear(NativeLib._voxDecoderState,_in_buf,iAdpcmBytes,_out_buf);
							track.write(_out_buf, 0, iSamples);
						}
					}

				}
			} catch(Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {

				if(conn!=null) {
					CloseUtils.close(conn);
				}
				conn=null;
				if(track!=null) {
					try {
						track.stop();
						track.release();
					} catch(Exception ex) {}
					track=null;
				}
			}
			if(bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				if(bInitialPlayFailed) {
					notifyPlaybackFailed();
					notifyRecordFailed();
				} else {
					notifyPlaybackStopped();
					notifyRecordStopped();
				}
				break;
			}
		}
	}
}
