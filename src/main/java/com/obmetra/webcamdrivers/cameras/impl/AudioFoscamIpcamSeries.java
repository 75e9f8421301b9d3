/*
 * Streams two-way audio with a network camera over a binary protocol. run() logs in on a control
 * socket, opens a separate data socket, then loops: it decodes received 4-bit audio into an
 * AudioTrack and encodes microphone samples into outgoing packets. Each packet read starts with a
 * 23-byte header whose byte 4 is an opcode and whose bytes 15 to 18 hold a little-endian body
 * length; readResponse and readAudioResponse parse that header. One array, _playback_in_buf,
 * serves in turn as outgoing packet scratch, reply buffer and audio payload buffer, so each step
 * reads what the previous one left there.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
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
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AudioFoscamIpcamSeries extends AudioStub {
	static final String TAG = AudioFoscamIpcamSeries.class.getPackage()
			.getName();

	public static int SOURCE_SAMPLE_RATE = 8000;
	/**
	 * Bits per encoded sample; run() derives samples per encoded byte as 8 / 4 = 2.
	 */
	public static int SOURCE_DEC_BITS = 4;

	String _strUrlRoot;
	String _strUsername;
	String _strPassword;
    /**
     * True between sending START_TALK on the control socket and sending STOP_TALK; reset at the
     * start of each session.
     */
    protected boolean _bIsCameraRecordOn;
    /**
     * Scratch for outgoing control packets and the destination of every header and body read, so
     * each read overwrites what was built or read before.
     */
    byte[] _playback_in_buf;
    short[] _playback_out_buf;
    short[] _record_in_buf;
    /**
     * Holds TALK_HEADER at the front, copied once, followed by encoded microphone bytes; per
     * packet only bytes 23 to 26 of the header change.
     */
    byte[] _record_out_buf;

    /**
     * Fixed packets: the 'M','O','_','O' prefix is used for packets on the control socket and
     * 'M','O','_','V' for those on the data socket, with the opcode at byte 4.
     */
    final static byte STOP_PLAYBACK[] = { 'M', 'O', '_', 'O', 0xa, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
    final static byte START_TALK[] = { 'M', 'O', '_', 'O', 0xb, 0,0,0, 0,0,0,0, 0,0,0,1, 0,0,0,1, 0,0,0,1 };
    final static byte STOP_TALK[] = { 'M', 'O', '_', 'O', 0xd, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
    final static byte TALK_HEADER[] = { 'M', 'O', '_', 'V', 3, 0,0,0, 0,0,0,0, 0,0,0,(byte)0xb1, 0,0,0,(byte)0xb1, 0,0,0,0, 0,0,0,0, 0,0,0,1, 0,0,0,0, (byte)0xa0,0,0,0 };
    final static byte KEEP_ALIVE[] = { 'M', 'O', '_', 'O', (byte)0xff, 0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0 };

	public AudioFoscamIpcamSeries(String strUrlRoot, String strUsername,
			String strPassword) {
		_strUrlRoot = strUrlRoot;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

    /**
     * Reads a 23-byte header, then its body, into _playback_in_buf from index 0, replacing the
     * header. Returns the body length when byte 4 matches opCode. Returns -1 on a mismatch, a
     * short body or a length larger than the buffer (that body is skipped). Returns -2 when fewer
     * than 23 header bytes arrive. A zero-length body leaves the header bytes in place.
     */
    int readResponse(InputStream is, byte opCode) throws IOException {
    	int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 23);
    	int iReturnValue;

    	// A short header means the connection ended; -2 sets it apart from other failures.
    	if (iRead < 23)
    		iReturnValue = -2;
    	else {
    		byte code =  _playback_in_buf[4];
    		// Little-endian: bytes 0x10,0x00,0x00,0x00 give 16.
    		int iLength = (_playback_in_buf[15] & 0xFF)        | ((_playback_in_buf[16] << 8)  & 0xFF00) |
                    ((_playback_in_buf[17] << 16) & 0xFF0000)  | ((_playback_in_buf[18] << 24) & 0xFF000000);
    		
    		if (iLength > _playback_in_buf.length) {
    			is.skip(iLength);
    			iReturnValue = -1;
    		}
    		else if (iLength > 0) {
    			int iCurr;
    			
    			// iCurr advances by each chunk read until the whole body is in.
    			for (iCurr = 0; iCurr < iLength; iCurr+=iRead) {
    				iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, iCurr, iLength - iCurr);

    				if (iRead < 0) {
    					iReturnValue = -1;
    					break;
    				}
    			}

    			if (iCurr < iLength)
    				iReturnValue = -1;
    			else if (code != opCode)
    				iReturnValue = -1;
    			else
    				iReturnValue = iLength;
    		}
    		else if (code != opCode)
    			iReturnValue = -1;
    		else
    			iReturnValue = iLength;
    	}

    	return iReturnValue;
    }
    
    /**
     * Reads one data packet and leaves only its audio payload at the start of _playback_in_buf.
     * The body opens with 17 bytes that are read and then overwritten, so a 177-byte body returns
     * 160. A wrong opcode, a body of 17 bytes or less, or a payload larger than the buffer skips
     * the body and returns -1. A short header also gives -1, not -2.
     */
    int readAudioResponse(InputStream is, byte opCode) throws IOException {
    	int iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 23);
    	int iReturnValue;

    	if (iRead < 23)
    		iReturnValue = -1;
    	else {
    		byte code =  _playback_in_buf[4];
    		int iLength = (_playback_in_buf[15] & 0xFF)        | ((_playback_in_buf[16] << 8)  & 0xFF00) |
                    ((_playback_in_buf[17] << 16) & 0xFF0000)  | ((_playback_in_buf[18] << 24) & 0xFF000000);

    		if (code != opCode || iLength <= 17 || iLength - 17 > _playback_in_buf.length) {
    			is.skip(iLength);
    			iReturnValue = -1;
    		}
    		else if ((iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, 17)) < 0)
    			iReturnValue = -1;
    		else if ((iRead = ResourceUtils.readIntoBuffer(is, _playback_in_buf, 0, iLength - 17)) < 0)
    			iReturnValue = -1;
    		else
    			iReturnValue = iLength - 17;
    	}

    	return iReturnValue;
    }
    
	/**
	 * Owns the AudioTrack, the AudioRecord and both sockets, and closes them all before sending
	 * the final notifications.
	 */
	public void run() {
		// Stays true until a session has sent its data-port request; it decides both whether
		// sessions retry and which notifications fire.
		boolean bInitialPlayFailed = true;

		Socket conn = null, connData = null;
		AudioTrack track = null;
		AudioRecord record = null;

		try {
			int iMinBuffer = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					SOURCE_SAMPLE_RATE,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, iMinBuffer,
					AudioTrack.MODE_STREAM);
			track.play();

			/*
			 * round up to a multiple of the samples per source byte
			 */
			int iSamplesPerByte = 8 / SOURCE_DEC_BITS;
			// Example: a minimum of 1201 becomes (1201 + 1) / 2 * 2 = 1202.
			iMinBuffer = (iMinBuffer + iSamplesPerByte - 1);
			iMinBuffer = iMinBuffer / iSamplesPerByte * iSamplesPerByte;

			_playback_out_buf = AudioUtils
					.getMicrophoneOutputBuffer(iMinBuffer);

			/* the input buffer holds the encoded bytes for those samples */
			_playback_in_buf = AudioUtils.getMicrophoneInputBuffer((iMinBuffer) / iSamplesPerByte);
			
			NativeLib lib = NativeLib.getNativeLib();

        	/*
        	 * initialize microphone to talk
        	 */
            if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE)) {
            	int iMic = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

            	_record_in_buf = AudioUtils.getRecordInputBuffer(iMic);
            	// The encoder writes after TALK_HEADER.length, so the header only needs copying in
            	// once here.
            	_record_out_buf = AudioUtils.getRecordOutputBuffer(TALK_HEADER.length + iMic / 2);
            	System.arraycopy(TALK_HEADER, 0, _record_out_buf, 0, TALK_HEADER.length);
            	
            	record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                		AudioFormat.ENCODING_PCM_16BIT, iMic);
            	
            	record.startRecording();
            	
            	// Thrown before any socket opens, so it reaches the outer catch and both failure
            	// notifications fire.
            	if (record.getState() != AudioRecord.STATE_INITIALIZED)
            		throw new Exception("audio record failed to initialize");
            }

            Thread currThread = Thread.currentThread();
            
			// Sessions repeat only after one has reached streaming, and only while playback or
			// record is still requested and the thread is not interrupted.
			do {
				int iSamples, iPlayback;
				InputStream is;
				OutputStream os;
				InputStream isData;
				OutputStream osData;
				
				try {
					NativeLib._voxDecoderState = lib.vox_init(NativeLib._voxDecoderState);
					_bIsCameraRecordOn = false;
					
					_playback_in_buf = AudioUtils
							.getMicrophoneInputBuffer(2048);
					// Builds two control packets side by side. The first is 23 bytes with opcode 0
					// at index 0. The second is 49 bytes with opcode 2 at index 100, carrying the
					// username at its offset 23 and the password at its offset 36.
					java.util.Arrays.fill(_playback_in_buf, 0, 49, (byte)0);
					_playback_in_buf[0] = 'M';
					_playback_in_buf[1] = 'O';
					_playback_in_buf[2] = '_';
					_playback_in_buf[3] = 'O';
					_playback_in_buf[4] = 0;

					java.util.Arrays.fill(_playback_in_buf, 100, 149, (byte)0);
					_playback_in_buf[100] = 'M';
					_playback_in_buf[101] = 'O';
					_playback_in_buf[102] = '_';
					_playback_in_buf[103] = 'O';
					_playback_in_buf[104] = 2;
					
					_playback_in_buf[115] = 0x1A;
					_playback_in_buf[119] = 0x1A;
					
					byte[] bytes = _strUsername.getBytes();
					System.arraycopy(bytes, 0, _playback_in_buf, 123, bytes.length);
					bytes = _strPassword.getBytes();
					System.arraycopy(bytes, 0, _playback_in_buf, 136, bytes.length);
					
					conn = WebCamUtils.createSocketAndConnect(_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					is = conn.getInputStream();
					os = conn.getOutputStream();
					
					os.write(_playback_in_buf, 0, 0x17);
					int iRead = readResponse(is, (byte)1);
					
					// In a do-while, continue jumps to the loop condition, so before any session
					// has streamed this ends run() rather than retrying. A zero-length reply also
					// fails here, because byte 0 still holds 'M' from the header.
					if (iRead < 0 || _playback_in_buf[0] != 0)
						continue;
					
					os.write(_playback_in_buf, 100, 0x31);
					iRead = readResponse(is, (byte)3);
					
					if (iRead < 0)
						continue;
					// A nonzero first body byte in the login reply leaves the session loop
					// outright, with no retry.
					if (_playback_in_buf[0] != 0)
						break;
					
					java.util.Arrays.fill(_playback_in_buf, 0, 0x18, (byte)0);
					_playback_in_buf[0] = 'M';
					_playback_in_buf[1] = 'O';
					_playback_in_buf[2] = '_';
					_playback_in_buf[3] = 'O';
					_playback_in_buf[4] = 8;
					// Bytes 15 to 18 give length 1, so the packet is the 23-byte header plus body
					// byte 23: 24 bytes (0x18) in all.
					_playback_in_buf[15] = _playback_in_buf[19] = 1;
					_playback_in_buf[23] = 2;
					
					os.write(_playback_in_buf, 0, 0x18);
					
					// Other replies and empty ones are discarded; interruption or a closed
					// connection ends this wait.
					int iResp;
					while (!currThread.isInterrupted() && (iResp = readResponse(is, (byte)9)) <= 0) {
						if (iResp == -2)
							throw new IOException("control connection closed");
					}
					
					// An interruption during the wait ends the loop before any data connection
					// opens.
					if (currThread.isInterrupted())
						break;
					
					/*
					 * open data port
					 */
					connData = WebCamUtils.createSocketAndConnect(-1, _strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000, false);
					isData = connData.getInputStream();
					osData = connData.getOutputStream();
					
					// Moves bytes 2 to 5 of the opcode 9 reply body into the new packet's body at
					// 23 to 26. This must happen before the header rewrite below overwrites
					// indices 2 to 5; in the other order the header bytes would be sent instead.
					_playback_in_buf[7 + 16] = _playback_in_buf[2]; _playback_in_buf[7 + 17] = _playback_in_buf[3]; 
					_playback_in_buf[7 + 18] = _playback_in_buf[4]; _playback_in_buf[7 + 19] = _playback_in_buf[5];
					_playback_in_buf[0] = 'M';
					_playback_in_buf[1] = 'O';
					_playback_in_buf[2] = '_';
					_playback_in_buf[3] = 'V';
					_playback_in_buf[4] = 0;
					_playback_in_buf[5] = _playback_in_buf[6] = _playback_in_buf[7] = _playback_in_buf[8] = _playback_in_buf[9] = _playback_in_buf[10]
							= _playback_in_buf[11] = _playback_in_buf[12] = _playback_in_buf[13] = _playback_in_buf[14] = 0;
					// Length 4 gives 23 + 4 = 27 (0x1b) bytes.
					_playback_in_buf[15] = 4;
					_playback_in_buf[16] = _playback_in_buf[17] = _playback_in_buf[18] = 0;
					_playback_in_buf[19] = 4;
					_playback_in_buf[20] = _playback_in_buf[21] = _playback_in_buf[22] = 0;
					
					osData.write(_playback_in_buf, 0, 0x1b);
					
					// From here on a failure ends only this session; the outer loop may start
					// another.
					bInitialPlayFailed = false;
					
					iPlayback = 0;
					while ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) {
    					// While talking in half-duplex, data is still read on the first three
    					// passes, on every 20th pass, or when over 200 bytes are waiting. This
    					// drains incoming audio without playing it.
    					if (!_bIsRecordOn || _bFullDuplex || iPlayback <= 2 || ((iPlayback % 20) == 0) || (isData.available() > 200)) {
    						iRead = readAudioResponse(isData, (byte)2);
    						
    						if (iRead <= 0)
    							break;
    						
    						// Audio is decoded and played only when playback is on and half-duplex
    						// talk is not active.
    						if (_bIsPlaybackOn && (!_bIsRecordOn || _bFullDuplex)) {
    							iSamples = lib.vox_adpcm2linear(NativeLib._voxDecoderState, _playback_in_buf, iRead, _playback_out_buf);
    							track.write(_playback_out_buf, 0, iSamples);
    						}
    					}
    					
    					iPlayback++;
    					
    					// iPlayback is incremented first, so talk starts on the third pass, when
    					// iPlayback reaches 3.
    					if (iPlayback > 2 && _bIsRecordOn && record != null) {
    						if (!_bIsCameraRecordOn) {
    							NativeLib._voxEncoderState = lib.vox_init(NativeLib._voxEncoderState);
    							os.write(START_TALK);
    							_bIsCameraRecordOn = true;
    						}
    						// Each packet carries exactly 320 samples; a short read ends the
    						// session.
    						iSamples = record.read(_record_in_buf, 0, 320);	    						
    						
    						if (iSamples != 320) {
    							Log.e(TAG, "insufficient audiorecord samples!");
    							break;
    						}
    						
    						iRead = lib.vox_linear2adpcm(NativeLib._voxEncoderState, _record_in_buf, 0, iSamples, _record_out_buf, TALK_HEADER.length);
    						
    						long time = System.currentTimeMillis();
    						
    						// The low 32 bits of the current time in milliseconds go into header
    						// bytes 23 to 26, little-endian.
    						_record_out_buf[23] = (byte)((time & 0xFF));
    						_record_out_buf[24] = (byte)((time >> 8) & 0xFF);
    						_record_out_buf[25] = (byte)((time >> 16) & 0xFF);
    						_record_out_buf[26] = (byte)((time >> 24) & 0xFF);
    						
    						osData.write(_record_out_buf, 0, TALK_HEADER.length + iRead);
    					}
    					else if (_bIsCameraRecordOn) {
    						// Talk has stopped locally while the camera still has it on, so
    						// STOP_TALK is sent once.
    						os.write(STOP_TALK);
    						_bIsCameraRecordOn = false;
    					}
    					
    					// A keep-alive goes out on the control socket every 2000 passes.
    					if ((iPlayback % 2000) == 0)
    						os.write(KEEP_ALIVE);
    				}
				}
				catch (Exception e) {
					Log.e(TAG, "exception", e);
				}
				finally {
					// Errors from STOP_PLAYBACK are ignored so that both sockets still close.
					try {
						if (conn != null)
							conn.getOutputStream().write(STOP_PLAYBACK);
				    }
				    catch (Exception x) {
				    }
					finally {
						// Nulled so that if the next session's connect throws, its finally does
						// not write to this closed socket.
						CloseUtils.close(conn); conn = null;
						CloseUtils.close(connData); connData = null;
					}
				}
			} while (!bInitialPlayFailed && ((_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()));
		}
		catch (Exception e) {
			Log.e(TAG, "exception", e);
        }
		finally {
			// Runs after both a normal exit and a setup failure.
			CloseUtils.close(track);
			CloseUtils.close(record);
		}

		// Failure is reported when no session reached the data port, including setup errors;
		// otherwise a stop is reported.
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
