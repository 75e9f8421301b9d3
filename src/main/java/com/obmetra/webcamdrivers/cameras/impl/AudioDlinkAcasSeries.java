/*
 * Streams two-way audio with an ACAS-style camera endpoint: PCM blocks from an HTTP stream are
 * played through an AudioTrack, and microphone PCM is sent in framed 1024-byte blocks over a raw
 * HTTP POST socket. run() keeps the whole session: an outer loop builds the audio objects and
 * connections, and an inner loop switches between playback and recording on the inherited
 * _bIsRecordOn and _bFullDuplex flags. When a session ends, everything is released and the session
 * is rebuilt until playback and recording are both off or the thread is interrupted.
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
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioDlinkAcasSeries extends AudioStub {
	/**
	 * Log tag built from the package name, so every class in the package shares it.
	 */
	static final String TAG = AudioDlinkAcasSeries.class.getPackage().getName();
	
	String _strUrlPlayback;
	String _strUrlRecord;
	String _strUsername;
	String _strPassword;

	/**
	 * Used only for the AudioTrack; the AudioRecord setup passes its own literal 8000.
	 */
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;
	
	// ACAS frame header placed in front of every recorded audio block
	static final byte[] AUDIO_RECORD_HEADER = {
			0, 0, 1, (byte) 0xf6, 40, 0, 0, 0,
			0, 4, 0, 0, 31, 0, 0, 0,
			'X', 0, 'K', 'M', 'x', 'c', 1, 0,
			0, 0, 0, 0, 0x10, 0, 1, 0,
			0x40, 0x1f, 0x10, 0, 0, 0, 0, 0 };
	
	/**
	 * Reused for each block: first the 8-byte frame start, then the payload header, then the PCM
	 * data, each read written over offset 0.
	 */
	byte _in_buf[];
	/**
	 * Layout is AUDIO_RECORD_HEADER (40 bytes) followed by the PCM being collected, so a full
	 * block can be sent with one write.
	 */
	byte _out_buf[];
	
	public AudioDlinkAcasSeries(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
		_strUrlPlayback = strUrlPlayback;
		_strUrlRecord = strUrlRecord;
		_strUsername = strUsername;
		_strPassword = strPassword;		
	}

	@Override
	public void run() {
        WebCamUtils.CreateSocketResponse conn = null;
        InputStream is = null;
        
        AudioTrack track = null;
        
        AudioRecord record = null;
        Socket recordSocket = null;
        OutputStream recordOutputStream = null;
        int iRecordCurrIndex = 0;
        
        // Starts true and is cleared once any playback or record connection succeeds; it is never
        // set back, so after one success later errors only cause a reconnect.
        boolean bPlaybackFailed = true;
        
        Thread currThread = Thread.currentThread();
        do {
	        try {
	        	int iMinBufferSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	            track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize, AudioTrack.MODE_STREAM);
	            track.play();
	            
	            int iSourceMinBufferSize = iMinBufferSize;
	            // At least 2048 bytes so the payload header and a typical data block fit; larger
	            // frames fail the size checks below.
	            _in_buf = AudioUtils.getMicrophoneInputBuffer(Math.max(2048, iSourceMinBufferSize));
	            
	            // Set up recording as well using a similar config
	            if (SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE)) {
	                iMinBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	                // Sized for the 40-byte header plus one 1024-byte block, or the recorder's
	                // minimum buffer if that is larger.
	                _out_buf = AudioUtils.getRecordOutputBuffer(Math.max(iMinBufferSize, AUDIO_RECORD_HEADER.length + 1024));
	                System.arraycopy(AUDIO_RECORD_HEADER, 0, _out_buf, 0, AUDIO_RECORD_HEADER.length);
	                
	        		record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufferSize);
	        		record.startRecording();
	        		// This break leaves the outer do loop, and since bPlaybackFailed is still
	        		// true, both failure callbacks fire.
	        		if (record.getState() != AudioRecord.STATE_INITIALIZED)
	        			break;
	            }
	            
        		boolean bFirstTime = true;
        		while (!currThread.isInterrupted()) {
        			////////////////////////////////////////////////////////////
        			// Playback                                               //
        			////////////////////////////////////////////////////////////
        			boolean bDoPlayback = !_bIsRecordOn || _bFullDuplex;
        			if (bDoPlayback) {
        				// In half duplex the upload socket is dropped, so the next record turn
        				// opens a fresh POST.
        				if (recordSocket != null && !_bFullDuplex) {
        					CloseUtils.close(recordOutputStream);
        					recordOutputStream = null;
        					CloseUtils.close(recordSocket);
        					recordSocket = null;
        				}
        				 
	                	// Initial connect
	        			if (conn == null) {
	                        conn = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, null, false);
	                        is = conn.getInputStream();          
		        			bPlaybackFailed = false;
	                    }
			                
		                if (conn != null) {
		                	// Each frame starts with 8 bytes: the 00 00 01 f6 marker and a
		                	// little-endian total frame length.
		                	int iReadTotal = ResourceUtils.readIntoBuffer(is, _in_buf, 0, 8);
		                	if (iReadTotal < 8) {
		                		break;
		                	}
		                	// 00 00 01 f6
		                	if (_in_buf[0] != 0 || _in_buf[1] != 0 || _in_buf[2] != 1 || _in_buf[3] != (byte)0xf6) {
		                		break;
		                	}

		                	// Read full info
		                	int iResponsePayloadSize = (_in_buf[4] & 0xFF) | ((_in_buf[5] << 8) & 0xFF00) | ((_in_buf[6] << 16) & 0xFF0000) | ((_in_buf[7] << 24) & 0xFF000000);
		                	iResponsePayloadSize -= 8;
		                	if (iResponsePayloadSize < 0 || iResponsePayloadSize > _in_buf.length) {
		                		break;
		                	}
		                	iReadTotal = ResourceUtils.readIntoBuffer(is, _in_buf, 0, iResponsePayloadSize);
		                	if (iReadTotal < iResponsePayloadSize) {
		                		break;
		                	}
		                	int iDataSize = (_in_buf[0] & 0xFF) | ((_in_buf[1] << 8) & 0xFF00) | ((_in_buf[2] << 16) & 0xFF0000) | ((_in_buf[3] << 24) & 0xFF000000);
		                	if (iDataSize < 0 || iDataSize > _in_buf.length) {
		                		break;
		                	}
		                	// Payload offsets 20 to 27 hold format, channels, sample rate and bits
		                	// as 16-bit little-endian values; only the format is checked on every
		                	// frame.
		                	int audioFormat = (_in_buf[20] & 0xFF) | ((_in_buf[21] << 8) & 0xFF00);
		                	if (audioFormat != 16) {
		                		break;
		                	}
	                		// The stream layout is checked once, against the mono 8000 Hz 16-bit
	                		// AudioTrack made above.
	                		if (bFirstTime) {
				                int iChannels = (_in_buf[22] & 0xFF) | ((_in_buf[23] << 8) & 0xFF00);
				                if (iChannels != 1) {
				                	break;
				                }

				                int iSampleRate = (_in_buf[24] & 0xFF) | ((_in_buf[25] << 8) & 0xFF00);
		                		if (iSampleRate != 8000) {
				                	break;
		                		}

		                		int iSampleBits = (_in_buf[26] & 0xFF) | ((_in_buf[27] << 8) & 0xFF00);
		                		if (iSampleBits != 16) {
				                	break;
		                		}
	                		}
	                		bFirstTime = false;
	                		
		        			int iCurr = 0;
		        			// Each break in this loop body ends the inner loop, which drops into
		        			// finally and may reconnect through the outer loop.
		        			while (iCurr < iDataSize) {
		        				int iReadAmt = ResourceUtils.readIntoBuffer(is, _in_buf, iCurr, iDataSize - iCurr);
		        				if (iReadAmt < 0) {
		        					break;
		        				}
		        				iCurr += iReadAmt;
		        			}
		        			// Stream ended before the full data block arrived
		        			if (iCurr < iDataSize) {
		        				break;
		        			}
		        			
		        			// The data was read over the header at offset 0, so the first
		        			// iDataSize bytes are pure PCM.
		        			track.write(_in_buf, 0, iDataSize);
		                }
        			}

        			////////////////////////////////////////////////////////////
        			// Record                                                 //
        			////////////////////////////////////////////////////////////
        			if (_bIsRecordOn) {
        				if (record != null) {
    		        		// Close the playback connection unless running full duplex
        					if (conn != null && !_bFullDuplex) {
        						WebCamUtils.close(conn);
        						conn = null;
        					}
        					
        					if (record != null) {
	        					if (recordSocket == null) {
	        						URL url = new URL(_strUrlRecord);
	        						boolean bSecure = url.getProtocol().startsWith("https");
	        						String strHost = url.getHost();
	        						int iPort = url.getPort();
	        						if (iPort < 0) {
	        							// With no port in the URL, the default follows the scheme:
	        							// 443 for https, otherwise 80.
	        							iPort = bSecure ? 443 : 80;
	        						}
	        						String strPathQuery = url.getPath();
	
	        						recordSocket = WebCamUtils.createSocketAndConnect(strHost, iPort, bSecure, WebCamUtils.CONN_TIMEOUT, 15000);
	        						recordOutputStream = recordSocket.getOutputStream();

	        						StringBuilder sbRequest = new StringBuilder();
	        						sbRequest.append("POST " + strPathQuery + " HTTP/1.1\r\n");
	        						sbRequest.append("Accept: */*\r\n");
	        						sbRequest.append("Host: " + strHost + ":" + iPort + "\r\n");
	        						sbRequest.append("User-Agent: IP Camera Viewer\r\n");
	        						sbRequest.append("Content-Type: audio/ACAS\r\n");
	        						// The declared length matches only the 4 bytes written after
	        						// the headers; the audio blocks then go out on the same
	        						// connection.
	        						sbRequest.append("Content-Length:4\r\n");
	        						sbRequest.append("Connection: Keep-Alive\r\n");
	        						String strBasicAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
	        						if (strBasicAuth != null)
	        							sbRequest.append("Authorization: Basic " + strBasicAuth + "\r\n");
	        						sbRequest.append("\r\n");
	        						recordOutputStream.write(sbRequest.toString().getBytes());
	        						recordOutputStream.write(AUDIO_RECORD_HEADER, AUDIO_RECORD_HEADER.length - 4, 4);
	        						recordOutputStream.flush();
	        						iRecordCurrIndex = 0;
		        					bPlaybackFailed = false;
	        					}
					        	
	        					// Fills the block in steps up to the recorder's minimum buffer
	        					// size; for example with 640 it reads 640 and then 384 bytes,
	        					// reaching 1024.
	        					int iReadAmt = Math.min(1024 - iRecordCurrIndex, iMinBufferSize);
					        	int len = record.read(_out_buf, AUDIO_RECORD_HEADER.length + iRecordCurrIndex, iReadAmt);
					        	iRecordCurrIndex += len;
					        	if (len < 0) {
					        		notifyRecordFailed();
					        	}
					        	else {
						        	// A full block is sent as header plus 1024 PCM bytes (1064 in
						        	// all), then filling restarts after the header.
						        	if (recordSocket != null && iRecordCurrIndex >= 1024) {
						        		try {
						        			recordOutputStream.write(_out_buf, 0, AUDIO_RECORD_HEADER.length + 1024);
						        		}
						        		catch (Exception e) {
						        			notifyRecordFailed();
						        		}
						        		iRecordCurrIndex = 0;
						        	}
					        	}
        					}
        				}
        			} // Recording
        		} // End isInterrupted
	        }
	        catch (Exception e) {
	        	Log.e(TAG, "exception", e);
	        }
	        finally {
	            // Runs on every way out of the try, so both devices and sockets are released
	            // before any reconnect.
	            WebCamUtils.close(conn);
	            conn = null;
	            if (track != null) {
	                try {
	                	track.stop();
	                	track.release();
	                }
	                catch (Exception e) { }
	            }
	            track = null;
	
	            if (record != null) {
	                try {
	                	record.stop();
	                	record.release();
	                }
	                catch (Exception e) { }
	            }
	            record = null;
	
	            CloseUtils.close(recordOutputStream);
	            recordOutputStream = null;
	            CloseUtils.close(recordSocket);
	            recordSocket = null;
	        }
        }
        while (!bPlaybackFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted()) ;
        // Both callbacks fire together because the session shares one failure flag for both
        // directions.
        if (bPlaybackFailed) {
        	notifyPlaybackFailed();
        	notifyRecordFailed();
        }
        else {
        	notifyPlaybackStopped();
        	notifyRecordStopped();
        }
    }

}
